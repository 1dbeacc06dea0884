package com.honeywell.osservice.data;

/**
 * Default messages for the error codes of the SDK and the service.
 */
public class ErrorCode {

    /**
     * Get the default message of an error code
     * @param errorCode error code
     * @return the message.
     */
    public static String gerDefaultErrorMessage(int errorCode) {
        // Any other code, such as 10003 or -32602, gives "Unknown error " with the number
        // appended, never null.
        switch (errorCode) {
            case 10001:
                return "HoneywellOSService not connected";
            case 10002:
                return "Invalid request parameter";
            case 10004:
                return "Response format error";
            default:
                return "Unknown error " + errorCode;
        }
    }
}
