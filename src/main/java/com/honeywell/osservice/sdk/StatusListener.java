package com.honeywell.osservice.sdk;

/**
 * Hears once, on the main thread, whether the service connection is ready.
 */
public interface StatusListener {

    void onReady();

    /**
     * Carries a message only; no error code reaches the listener.
     */
    void onError(String errorMessage);
}
