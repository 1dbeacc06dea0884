package com.honeywell.osservice.sdk;

import java.util.concurrent.TimeUnit;

/**
 * The pending result of one request to the service.
 */
public interface OSSDKFuture<T> {

    T getResult() throws HonOSException;

    T getResult(long timeout, TimeUnit unit) throws HonOSException;

    boolean cancel();

    boolean isCanceled();
}
