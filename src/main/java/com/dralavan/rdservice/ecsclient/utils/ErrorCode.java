/*
 * Holds string error codes as public static fields and, through one lazily created instance, maps
 * each code to its message text. Callers pass a code string to getErrorMessageFromCode and get the
 * message back, or null for a code the map lacks.
 */
package com.dralavan.rdservice.ecsclient.utils;

import java.util.HashMap;

public class ErrorCode {

    //PID options related error codes
    public static String Invalid_PidOptions_Input = "100";
    public static String Invalid_value_for_fType = "110";
    public static String Invalid_value_for_fCount = "120";
    public static String Invalid_value_for_iType = "130";
    public static String Invalid_value_for_iCount = "140";
    public static String Invalid_value_for_pidVer = "150";
    public static String Invalid_value_for_posh = "170";
    public static String Face_matching_is_not_supported = "180";
    public static String Invalid_value_for_format = "190";
    public static String Invalid_Demo_structure = "200";
    public static String Protobuf_format_not_supported = "210";

    //capture  related error codes
    public static String Capture_timed_out = "700";
    public static String Being_used_by_another_application = "710";
    public static String Device_not_ready = "720";
    public static String Capture_Failed = "730";
    public static String Device_needs_to_be_re_initialized = "740";
    public static String RD_Service_does_not_support_fingerprints = "750";
    public static String RD_Service_does_not_support_Iris = "760";
    /**
     * Its value, 160, falls in the options range, and the message map lists it between 150 and
     * 170.
     */
    public static String Invalid_value_for_timeout = "160";
    public static String Invalid_URL = "770";
    public static String Internal_error = "999";

    private static ErrorCode instance = null;
    private HashMap<String, String> errorCodeMessageList;

    private ErrorCode() {
    }

    /**
     * Creates the instance on the first call, then rebuilds the message map on every call, so each
     * caller sees the full table.
     */
    public static ErrorCode getInstance() {
        if (instance == null) {
            instance = new ErrorCode();
        }
        instance.initializeMessageList();
        return instance;
    }

    /**
     * Keys here are literals that repeat the constant values above; changing a constant without
     * changing its key here makes its lookup return null.
     */
    private void initializeMessageList() {
        errorCodeMessageList = new HashMap<>();
        errorCodeMessageList.put("100", "Invalid PidOptions input. XML should strictly adhere to spec.");
        errorCodeMessageList.put("110", "Invalid value for fType");
        errorCodeMessageList.put("120", "Invalid value for fCount");
        errorCodeMessageList.put("130", "Invalid value for iType");
        errorCodeMessageList.put("140", "Invalid value for iCount");
        errorCodeMessageList.put("150", "Invalid value for pidVer");
        errorCodeMessageList.put("160", "Invalid value for timeout");

        errorCodeMessageList.put("170", "Invalid value for posh");

        errorCodeMessageList.put("180", "Face matching is not supported");
        errorCodeMessageList.put("190", "Invalid value for format");
        errorCodeMessageList.put("200", "Invalid Demo structure");
        errorCodeMessageList.put("210", "Protobuf format not supported");

        errorCodeMessageList.put("700", "Capture timed out");
        errorCodeMessageList.put("710", "Being used by another application");
        errorCodeMessageList.put("720", "Device not ready");
        errorCodeMessageList.put("730", "Capture Failed");
        errorCodeMessageList.put("740", "Device needs to be re-initialized");
        errorCodeMessageList.put("750", "RD Service does not support fingerprints");
        errorCodeMessageList.put("760", "RD Service does not support Iris");

        errorCodeMessageList.put("770", "Invalid URL");
        errorCodeMessageList.put("999", "Internal error");
    }

    /**
     * For example, passing Capture_timed_out looks up 700 and returns Capture timed out, while an
     * unlisted code such as 300 returns null. The null check fills the map if this instance's map
     * was never built.
     */
    public String getErrorMessageFromCode(String code) {
        if (errorCodeMessageList == null) {
            initializeMessageList();
        }
        return errorCodeMessageList.get(code);
    }

}
