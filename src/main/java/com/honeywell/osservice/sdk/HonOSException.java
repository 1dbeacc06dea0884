package com.honeywell.osservice.sdk;

/**
 * Thrown by the SDK when a request fails; the code is the SDK's own (see ErrorCode) or the one
 * the service answered.
 */
public class HonOSException extends Exception {

    /**
     * Either an SDK code such as 10001 or a code the service answered, such as -32602.
     */
    private final int mErrorCode;

    public HonOSException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    /**
     * Get the error code
     * @return the error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
