package com.honeywell.osservice.sdk;

import android.content.Context;

/**
 * Facade for device information calls; like PowerManager, it shares one service connection
 * through OSSDKManager.
 */
public class DeviceManager {

    @SuppressWarnings({"unused", "RedundantSuppression"})
    private static final String TAG = "DeviceManager";

    private OSSDKManager mOSSDKManager;

    private static DeviceManager sInstance;

    /**
     * Singleton; the listener receives the instance once the service is ready
     * @param context context
     * @param listener CreateListener
     * @throws IllegalArgumentException When context or listener is null
     */
    public static synchronized void create(Context context, final CreateListener<DeviceManager> listener) throws IllegalArgumentException {
        // Checked before the singleton is built, so a rejected call leaves no instance behind.
        if (context == null || listener == null) {
            throw new IllegalArgumentException("context and listener should not be null");
        }
        // Built once; each later create binds again with its own listener on the same
        // OSSDKManager.
        if (sInstance == null) {
            sInstance = new DeviceManager(context);
        }
        sInstance.bind(new StatusListener() {
            @Override
            public void onReady() {
                listener.onCreate(sInstance);
            }

            @Override
            public void onError(String errorMessage) {
                listener.onError(errorMessage);
            }
        });
    }

    private DeviceManager(Context context) {
        mOSSDKManager = OSSDKManager.getInstance(context);
    }

    private void bind(StatusListener listener) {
        mOSSDKManager.bindOSService(listener);
    }

    /**
     * Get the serial number of the device
     *
     * @return the serial number.
     * @throws HonOSException exceptions;
     */
    public synchronized String getSerialNumber() throws HonOSException {
        // 1000 is sent as the request id and "serialNumber" names the result key; its value is
        // cast to String, so a non-string value throws ClassCastException.
        return (String) mOSSDKManager.executeMethodForSingleResult("DEVICE", "getSerialNumber", null, 1000, "serialNumber");
    }

    /**
     * Get the IMEI of the device
     *
     * @return the IMEI.
     * @throws HonOSException exceptions;
     */
    public synchronized String getIMEI() throws HonOSException {
        // Same pattern with id 1001 and result key "imei".
        return (String) mOSSDKManager.executeMethodForSingleResult("DEVICE", "getIMEI", null, 1001, "imei");
    }
}
