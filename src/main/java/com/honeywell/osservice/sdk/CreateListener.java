package com.honeywell.osservice.sdk;

/**
 * Receives a manager from its create method once the service is ready, on the main thread.
 */
public interface CreateListener<T> {

    void onCreate(T createdObject);

    /**
     * Called instead of onCreate when the service cannot be bound.
     */
    void onError(String errorMessage);
}
