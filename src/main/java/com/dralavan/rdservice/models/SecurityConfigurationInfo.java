/*
 * Holds service settings read from an XML document whose root element is RDService: base URLs, a
 * mode value, endpoint paths, four pattern lists, tenant key values, an API key and six pin
 * strings. Simple XML annotations map each of these to a child element of the same name. A reader
 * can create the object with the no-argument constructor and fill the annotated fields, or code
 * can build it directly with the full constructor. There are no setters. Three certificate strings
 * are fixed in the class and are never read from the XML.
 */
package com.dralavan.rdservice.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The root element must be named RDService for a document to map onto this class; the Java class
 * name plays no part in the mapping.
 */
@Root(name = "RDService")
public class SecurityConfigurationInfo {
	@Element(name = "defaultBaseUrl")
	private String defaultBaseUrl;
	@Element(name = "defaultRDMode")
	private String defaultRDMode;
	@Element(name = "deviceIntegrityPath")
	private String deviceIntegrityPath;
	@Element(name = "registrationPath")
	private String registrationPath;
	@Element(name = "rotationPath")
	private String rotationPath;
	/**
	 * Marked optional, so when the element is absent the field stays null and callers of
	 * getRotationV3Path must allow for that.
	 */
	@Element(name = "rotationV3Path", required = false)
	private String rotationV3Path;
	@Element(name = "telemetryPath")
	private String telemetryPath;
	/**
	 * The four list-valued settings are held as String arrays and stored as given; nothing here
	 * checks their length or content.
	 */
	@Element(name = "logPatternAlgo")
	private String[] logPatternAlgo;
	@Element(name = "ppPatternAlgo")
	private String[] ppPatternAlgo;
	@Element(name = "pPatternAlgo")
	private String[] pPatternAlgo;
	@Element(name = "sPatternAlgo")
	private String[] sPatternAlgo;
	@Element(name = "pBaseUrl")
	private String pBaseUrl;
	@Element(name = "ppBaseUrl")
	private String ppBaseUrl;
	@Element(name = "sBaseUrl")
	private String sBaseUrl;
	/**
	 * Two key and identifier pairs are kept side by side: tenantPublicKey1 with
	 * tenantPublicKeyId1, and tenantPublicKey with tenantPublicKeyId. Nothing in this class checks
	 * that an identifier belongs to its key.
	 */
	@Element(name = "tenantPublicKey1")
	private String tenantPublicKey1;
	@Element(name = "tenantPublicKeyId1")
	private String tenantPublicKeyId1;
	@Element(name = "tenantLK")
	private String tenantLK;
	@Element(name = "tenantLKHash")
	private String tenantLKHash;
	@Element(name = "tenantPublicKey")
	private String tenantPublicKey;
	@Element(name = "tenantPublicKeyId")
	private String tenantPublicKeyId;
	@Element(name = "apiKey")
	private String apiKey;
	/**
	 * The six pin strings are separate required fields rather than one list, so a document must
	 * supply all six elements, and each has its own getter.
	 */
	@Element(name = "sslPinP1")
	private String sslPinP1;
	@Element(name = "sslPinP2")
	private String sslPinP2;
	@Element(name = "sslPinP3")
	private String sslPinP3;
	@Element(name = "sslPinP4")
	private String sslPinP4;
	@Element(name = "sslPinP5")
	private String sslPinP5;
	@Element(name = "sslPinP6")
	private String sslPinP6;

	/**
	 * The three certificate fields carry no annotation, so Simple XML neither reads nor writes
	 * them. Their values come only from these initializers, and neither constructor replaces them.
	 */
	private String productionUidaiCertificate = "MIIGLjCCBRagAwIBAgIEAV5TQjANBgkqhkiG9w0BAQsFADB+MQswCQYDVQQGEwJJTjEYMBYGA1UEChMPZU11ZGhyYSBMaW1pdGVkMR0wGwYDVQQLExRDZXJ0aWZ5aW5nIEF1dGhvcml0eTE2MDQGA1UEAxMtZS1NdWRocmEgU3ViIENBIGZvciBDbGFzcyAzIE9yZ2FuaXNhdGlvbiAyMDIyMB4XDTIyMDkyNDEzMjk0OVoXDTI1MDkyMzEzMjk0OVowggEGMQswCQYDVQQGEwJJTjEOMAwGA1UEChMFVUlEQUkxDjAMBgNVBAsTBVVJREFJMUkwRwYDVQQUE0A2Y2EyZTY4ZWE1NThlN2IzZjQ3YTFkYmI3MDAzMDc2MTcyOWFkZDM5ZTRkM2QzNmNkMzJiOGRlOWNmNWNlMzQ3MQ8wDQYDVQQREwY1NjAwOTIxEjAQBgNVBAgTCUtBUk5BVEFLQTFJMEcGA1UEBRNAYjk5YzAwMWVmNWI2NzlmYTk2NzBmNmU4NWY2MGIwODM2NzA0YmIyNDdjZGQ5MzNjOWRhZmQ3MzkxZmNjNWI3ZTEcMBoGA1UEAxMTS0lSQU4gS1VNQVIgR1VNTUFESTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJ3W6Ku2SLnljjZPaO0Ey+C4a7FctrKhTE/IMkPwr4GB2KtXmDfwXGt2nYKyIsngyfS76F7gr+8a8+Uzjp3cBkUQUyT9QHpfvdfEWUAvGrVy0tVprDzJc5XdzqTlEUTrZZGcpXKAb5K5Y4C3CF5sfq2fqD2rCX9C0Guha8bxmCSS/0Oo5M5aK0OOkp05t26XMPJuQRBjOwhgWL9elvcTkFZpymdVxt4citSvdOMuKs35M6etF/hEd7Bb6BOTla0Jqwnyv7koqqHnDAth0Smn5cqt7RmlJgety2IMfXE6IjIaoEEZvZS2ZP4XDCpENUWvMogtbnIn3E5h/VtSNXhsoekCAwEAAaOCAigwggIkMCEGA1UdEQQaMBiBFmFkYXV0aC50Y0B1aWRhaS5uZXQuaW4wHwYDVR0jBBgwFoAUsg3QU6M3o65VgkuZPUYoHIlWS6wwHQYDVR0OBBYEFAUqbf5BnvHGGCe1lFSeRFoZu2t5MAwGA1UdEwEB/wQCMAAwDgYDVR0PAQH/BAQDAgUgMBkGA1UdJQEB/wQPMA0GCysGAQQBgjcKAwQBMIG7BgNVHSAEgbMwgbAwLQYGYIJkZAIDMCMwIQYIKwYBBQUHAgIwFRoTQ2xhc3MgMyBDZXJ0aWZpY2F0ZTAtBgZggmRkAgIwIzAhBggrBgEFBQcCAjAVGhNDbGFzcyAyIENlcnRpZmljYXRlMFAGB2CCZGQBCAIwRTBDBggrBgEFBQcCARY3aHR0cDovL3d3dy5lLW11ZGhyYS5jb20vcmVwb3NpdG9yeS9jcHMvZS1NdWRocmFfQ1BTLnBkZjB9BggrBgEFBQcBAQRxMG8wJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmUtbXVkaHJhLmNvbTBHBggrBgEFBQcwAoY7aHR0cDovL3d3dy5lLW11ZGhyYS5jb20vcmVwb3NpdG9yeS9jYWNlcnRzL2VtY2wzb3JnMjAyMi5jcnQwSQYDVR0fBEIwQDA+oDygOoY4aHR0cDovL3d3dy5lLW11ZGhyYS5jb20vcmVwb3NpdG9yeS9jcmxzL2VtY2wzb3JnMjAyMi5jcmwwDQYJKoZIhvcNAQELBQADggEBALRdPJI4eISa/DH6KkSwJDg0pewnHp/JfNh5U+1406e18+3XfCgeKnmYFKw/LjGlvN+5/l4R7McoBWELCysko4ZgImCKjzcWdowaqsW1yCjWmnvAmF9/L31LQoo/mQM0djYyq3hFMEvT7cRf+GI1nBM10Suu2YClY7wLR1avCDpskZttzTPgQWV7eEFcdDM4RQVGwbEwOsyecg9q3JiJ2Yh9wC1gSBHsWFpy1rqDWXcOsG7J0te++y2GpZRMp+sbtcOkksLAhsNkELR8eqGyCt/Vjqs4gL5+a85R2mNWsfAER8y1NgTkYfosHFY5OkC62zEJP0CuWI4S4BCtcWtEojA=";
	private String preProductionUidaiCertificate = "MIIGLjCCBRagAwIBAgIEAV9PejANBgkqhkiG9w0BAQsFADB+MQswCQYDVQQGEwJJTjEYMBYGA1UEChMPZU11ZGhyYSBMaW1pdGVkMR0wGwYDVQQLExRDZXJ0aWZ5aW5nIEF1dGhvcml0eTE2MDQGA1UEAxMtZS1NdWRocmEgU3ViIENBIGZvciBDbGFzcyAzIE9yZ2FuaXNhdGlvbiAyMDIyMB4XDTIyMDkzMDA2MjQ1NloXDTI1MDkyOTA2MjQ1NlowggEGMQswCQYDVQQGEwJJTjEOMAwGA1UEChMFVUlEQUkxDjAMBgNVBAsTBVVJREFJMUkwRwYDVQQUE0A2Y2EyZTY4ZWE1NThlN2IzZjQ3YTFkYmI3MDAzMDc2MTcyOWFkZDM5ZTRkM2QzNmNkMzJiOGRlOWNmNWNlMzQ3MQ8wDQYDVQQREwY1NjAwOTIxEjAQBgNVBAgTCUtBUk5BVEFLQTFJMEcGA1UEBRNAYjk5YzAwMWVmNWI2NzlmYTk2NzBmNmU4NWY2MGIwODM2NzA0YmIyNDdjZGQ5MzNjOWRhZmQ3MzkxZmNjNWI3ZTEcMBoGA1UEAxMTS2lyYW4gS3VtYXIgR3VtbWFkaTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANISHbd5GCG06iKXnehsryFReEnIyGCwGaGdAKmM4ci0cZ2d4JDSiFKP1n4JFicQek42hoYUZAqukCpawsZvR8prbELXtmJzt+B75cVTIorTg3b19c/Kf6OvwgkKACmFqL8IAsjVdDZ4ldCcGzMgA8HKDp7D5nSlGpvOJJoCH+XeVYdR44phBmlRsVeGd9vJRGVRSQEewzGWVY0PeHithNjIqHBz66+9ao+2GvnjD1nBQOpC0N2S6mOFGLzu4DR4yT0J0dXhQbv6gaRMeaFaJCeifd0JE1M5B5JCZgIcWG+RGyhfmA48VyGgEIAqx5OGKx2cgweXOdpuWyjA1BAkUFsCAwEAAaOCAigwggIkMCEGA1UdEQQaMBiBFmFkYXV0aC50Y0B1aWRhaS5uZXQuaW4wHwYDVR0jBBgwFoAUsg3QU6M3o65VgkuZPUYoHIlWS6wwHQYDVR0OBBYEFImhRhDyUvR8C55Hkt5VpEZ7RpnyMAwGA1UdEwEB/wQCMAAwDgYDVR0PAQH/BAQDAgUgMBkGA1UdJQEB/wQPMA0GCysGAQQBgjcKAwQBMIG7BgNVHSAEgbMwgbAwLQYGYIJkZAIDMCMwIQYIKwYBBQUHAgIwFRoTQ2xhc3MgMyBDZXJ0aWZpY2F0ZTAtBgZggmRkAgIwIzAhBggrBgEFBQcCAjAVGhNDbGFzcyAyIENlcnRpZmljYXRlMFAGB2CCZGQBCAIwRTBDBggrBgEFBQcCARY3aHR0cDovL3d3dy5lLW11ZGhyYS5jb20vcmVwb3NpdG9yeS9jcHMvZS1NdWRocmFfQ1BTLnBkZjB9BggrBgEFBQcBAQRxMG8wJAYIKwYBBQUHMAGGGGh0dHA6Ly9vY3NwLmUtbXVkaHJhLmNvbTBHBggrBgEFBQcwAoY7aHR0cDovL3d3dy5lLW11ZGhyYS5jb20vcmVwb3NpdG9yeS9jYWNlcnRzL2VtY2wzb3JnMjAyMi5jcnQwSQYDVR0fBEIwQDA+oDygOoY4aHR0cDovL3d3dy5lLW11ZGhyYS5jb20vcmVwb3NpdG9yeS9jcmxzL2VtY2wzb3JnMjAyMi5jcmwwDQYJKoZIhvcNAQELBQADggEBAAJfBBLIWOlSRoVOoXS6mT80Y/9+O2OUJ5/nnjf4RMXOUEaUr3n1yIPkFPVcQAfFPieNPmYcmJe8ZW2ZS9LOgXhFzeRp+Lt4mdZ682tjAftgOseytLoLxWLxwY1IKz+dpqvxsiYz92WbuEpYxHI2kmNj1wIFrz4lI1H9Rm0LCshEziTBfWAWUlWIiyBgRqiWKEr59J0NkBftF3YQbbP3XI0jxEd+aPuKReLRp4Xh3r7TfjrU6QUztGeUWX6QT+8WjG8Q2Ndyw2D1ShuSX/IPq/Rm8Mtt/lBBJTeNfbK0oqwcbH1Q9/UyIBPilG9dzA5V4hWUYtA6DFiCsWTgwoDAibY=";
	private String stagingUidaiCertificate = "MIID5DCCAsygAwIBAgIEATMzfzANBgkqhkiG9w0BAQsFADCBqTELMAkGA1UEBhMCSU4xEjAQBgNVBAgTCUthcm5hdGFrYTESMBAGA1UEBxMJQmFuZ2Fsb3JlMQ4wDAYDVQQKEwVVSURBSTEcMBoGA1UECxMTQXV0aFN0YWdpbmcyNTA4MjAyNTEcMBoGA1UEAxMTQXV0aFN0YWdpbmcyNTA4MjAyNTEmMCQGCSqGSIb3DQEJARYXYW51cC5rdW1hckB1aWRhaS5uZXQuaW4wHhcNMjAwODI1MDAwMDAwWhcNMjUwODI1MDAwMDAwWjCBqTELMAkGA1UEBhMCSU4xEjAQBgNVBAgTCUthcm5hdGFrYTESMBAGA1UEBxMJQmFuZ2Fsb3JlMQ4wDAYDVQQKEwVVSURBSTEcMBoGA1UECxMTQXV0aFN0YWdpbmcyNTA4MjAyNTEcMBoGA1UEAxMTQXV0aFN0YWdpbmcyNTA4MjAyNTEmMCQGCSqGSIb3DQEJARYXYW51cC5rdW1hckB1aWRhaS5uZXQuaW4wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCtnXWu8+uja+Us3z+TWjY1yV5KZq8I4CT9oHVk0hOMOhZz5Vash4mvj4mHa8u9y2/qZXIdIB8s006k2jz0dvnpBiMFzoJoQ5TSPwJl13gGKu/NTProBIELiDnOESfOFevQas48hMbHxvRIIrTUIZ+wL017uXCF/UIamdwRZ8SSoN897tWwrRmSutpsgDCE/F4k88XzfOyx2UyG+kJJZOYIWeYWMhLRH4ascP/OE1/9BtJ31wZEZFEUp0Saat5KNWLlDhKF4R8mwJc7+OMIOw5YPyjY/iW/OyoEwgxvjgqCizlWZnv+oRq8yBxtBkfwkakwxYv1rOamNbHpET30EB2TAgMBAAGjEjAQMA4GA1UdDwEB/wQEAwIF4DANBgkqhkiG9w0BAQsFAAOCAQEAVGhmm2h3d8aOBhoZonAN6C5W1NY0hsuKP7xZ3ZyVeEhs1/DIavaPmrNx3LISEJZ9UDwGJdP/6+1M86DXUK5dvyjpfQOESxnXFNqvbuQkh2C/IxawCWjQCjWgUm+yyRXnpvcgLGNYGhKxnmuZVJwJOlScc/6wjqvONscPV+neHwerrbFBq8DwXGgqiJU2dijRFpChhN09PSbkQ/y2ACOBOS87XJrcxBP+AyBSTdQNG+q94Ww/PKBDgIvnR2JzpYA+eHqu45CJDy5zA1oHT1N7JZlm5GPe798g5GMrBfd/CZ5GTeGRS+MNSAGmD3BjankxWFWMVdNiXjLs400EZdKQGg==";

	/**
	 * Gives the XML reader an empty instance whose annotated fields it then sets. Until that
	 * happens, every annotated field is null.
	 */
	public SecurityConfigurationInfo() {
	}

	/**
	 * Copies each argument into the matching field in parameter order, without validation. Most
	 * parameters are Strings, so the compiler cannot catch two swapped arguments. The arrays are
	 * stored as the same references, so later changes to the caller's arrays show through the
	 * getters. The certificate fields keep their initializer values.
	 */
	public SecurityConfigurationInfo(String defaultBaseUrl, String defaultRDMode, String deviceIntegrityPath,
			String registrationPath, String rotationPath, String rotationV3Path, String telemetryPath,
			String[] logPatternAlgo, String[] ppPatternAlgo, String[] pPatternAlgo, String[] sPatternAlgo,
			String pBaseUrl, String ppBaseUrl, String sBaseUrl, String tenantPublicKey1, String tenantPublicKeyId1,
			String tenantLK, String tenantLKHash, String tenantPublicKey, String tenantPublicKeyId, String apiKey,
			String sslPinP1, String sslPinP2, String sslPinP3, String sslPinP4, String sslPinP5, String sslPinP6) {
		super();
		this.defaultBaseUrl = defaultBaseUrl;
		this.defaultRDMode = defaultRDMode;
		this.deviceIntegrityPath = deviceIntegrityPath;
		this.registrationPath = registrationPath;
		this.rotationPath = rotationPath;
		this.rotationV3Path = rotationV3Path;
		this.telemetryPath = telemetryPath;
		this.logPatternAlgo = logPatternAlgo;
		this.ppPatternAlgo = ppPatternAlgo;
		this.pPatternAlgo = pPatternAlgo;
		this.sPatternAlgo = sPatternAlgo;
		this.pBaseUrl = pBaseUrl;
		this.ppBaseUrl = ppBaseUrl;
		this.sBaseUrl = sBaseUrl;
		this.tenantPublicKey1 = tenantPublicKey1;
		this.tenantPublicKeyId1 = tenantPublicKeyId1;
		this.tenantLK = tenantLK;
		this.tenantLKHash = tenantLKHash;
		this.tenantPublicKey = tenantPublicKey;
		this.tenantPublicKeyId = tenantPublicKeyId;
		this.apiKey = apiKey;
		this.sslPinP1 = sslPinP1;
		this.sslPinP2 = sslPinP2;
		this.sslPinP3 = sslPinP3;
		this.sslPinP4 = sslPinP4;
		this.sslPinP5 = sslPinP5;
		this.sslPinP6 = sslPinP6;
	}

	/**
	 * Returns the value exactly as it was loaded or passed in; it is null if the object came from
	 * the empty constructor and was never filled.
	 */
	public String getApiKey() {
		return apiKey;
	}

	public String getDefaultBaseUrl() {
		return defaultBaseUrl;
	}

	public String getDefaultRDMode() {
		return defaultRDMode;
	}

	public String getDeviceIntegrityPath() {
		return deviceIntegrityPath;
	}

	/**
	 * The three base URL getters each return only their own field; choosing between them is left
	 * to the caller.
	 */
	public String getPpBaseUrl() {
		return ppBaseUrl;
	}

	/**
	 * Returns the stored array itself, not a copy, so writing into the result changes this
	 * object's setting as well.
	 */
	public String[] getPpPatternAlgo() {
		return ppPatternAlgo;
	}

	/**
	 * Returns the fixed string from the field initializer, which is the same for every instance
	 * whatever the XML contained.
	 */
	public String getPreProductionUidaiCertificate() {
		return preProductionUidaiCertificate;
	}

	public String getProductionUidaiCertificate() {
		return productionUidaiCertificate;
	}

	public String getRegistrationPath() {
		return registrationPath;
	}

	public String getRotationPath() {
		return rotationPath;
	}

	/**
	 * Null whenever the loaded document omitted rotationV3Path, because it is the only optional
	 * element.
	 */
	public String getRotationV3Path() {
		return rotationV3Path;
	}

	/**
	 * Each pin getter returns its own field unchanged; nothing here combines the six or checks
	 * their format.
	 */
	public String getSslPinP1() {
		return sslPinP1;
	}

	public String getSslPinP2() {
		return sslPinP2;
	}

	public String getSslPinP3() {
		return sslPinP3;
	}

	public String getSslPinP4() {
		return sslPinP4;
	}

	public String getSslPinP5() {
		return sslPinP5;
	}

	public String getSslPinP6() {
		return sslPinP6;
	}

	/**
	 * Like the other two certificate getters, this one ignores the loaded document and returns the
	 * built-in value.
	 */
	public String getStagingUidaiCertificate() {
		return stagingUidaiCertificate;
	}

	public String getTelemetryPath() {
		return telemetryPath;
	}

	/**
	 * tenantLK and tenantLKHash are stored independently; this class never computes or compares
	 * one against the other.
	 */
	public String getTenantLK() {
		return tenantLK;
	}

	public String getTenantLKHash() {
		return tenantLKHash;
	}

	public String getTenantPublicKey() {
		return tenantPublicKey;
	}

	public String getTenantPublicKey1() {
		return tenantPublicKey1;
	}

	public String getTenantPublicKeyId() {
		return tenantPublicKeyId;
	}

	public String getTenantPublicKeyId1() {
		return tenantPublicKeyId1;
	}

	/**
	 * Returns the stored array reference, or null before the object is filled.
	 */
	public String[] getlogPatternAlgo() {
		return logPatternAlgo;
	}

	/**
	 * Returns the base URL field as loaded, with no trimming or format check.
	 */
	public String getpBaseUrl() {
		return pBaseUrl;
	}

	public String[] getpPatternAlgo() {
		return pPatternAlgo;
	}

	public String getsBaseUrl() {
		return sBaseUrl;
	}

	/**
	 * Like the other array getters, this one hands back the stored array itself.
	 */
	public String[] getsPatternAlgo() {
		return sPatternAlgo;
	}
}
