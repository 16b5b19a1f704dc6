package com.dralavan.rdservice.ecsclient.fpmorpho;

/**
 * What the sensor reports through MorphoSmartLiteCallback.
 */
public class MorphoSmartErrors {

    /**
     * MSODevice passes USB_PERMISSION_REQUIRED to onPermissionRequired.
     */
    public enum Errors {
        USB_PERMISSION_REQUIRED,
        COMMUNICATION_ERROR
    }

    public enum Response {
    }

    public enum Messages {
    }
}
