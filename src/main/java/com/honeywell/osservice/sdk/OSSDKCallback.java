package com.honeywell.osservice.sdk;

import android.os.Bundle;

/**
 * Receives the updates of an asynchronous request on the main thread: "status" is "inProgress"
 * until the final result, or "error" with "errorCode" and "message".
 */
public interface OSSDKCallback {

    /**
     * May be called more than once per request; the last call has "success" or "error".
     */
    void onResult(Bundle result);
}
