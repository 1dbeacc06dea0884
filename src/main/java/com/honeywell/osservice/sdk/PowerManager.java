package com.honeywell.osservice.sdk;

import android.content.Context;

/**
 * Thin facade over the shared OSSDKManager; its methods are synchronized, so calls through one
 * instance run one at a time.
 */
public class PowerManager {

    @SuppressWarnings({"unused", "RedundantSuppression"})
    private static final String TAG = "PowerManager";

    private OSSDKManager mOSSDKManager;

    private static PowerManager sInstance;

    /**
     * Triggers a bind with no listener, so isReady may stay false right after this returns until
     * the service connects.
     */
    public static synchronized PowerManager getInstance(Context context) throws IllegalArgumentException {
        return PowerManager.getInstance(context, null);
    }

    /**
     * NOT Public
     * @param context context
     * @param listener StatusListener
     * @return return PowerManager instance.
     * @throws IllegalArgumentException When context is null
     */
    private static synchronized PowerManager getInstance(Context context, StatusListener listener) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        if (sInstance == null) {
            sInstance = new PowerManager(context);
        }
        // Binds on every call; this is harmless when already connected because only the listener
        // is notified.
        sInstance.bind(listener);
        return sInstance;
    }

    /**
     * Singleton; the listener receives the instance once the service is ready
     * @param context context
     * @param listener CreateListener
     * @throws IllegalArgumentException When context or listener is null
     */
    public static synchronized void create(Context context, final CreateListener<PowerManager> listener) throws IllegalArgumentException {
        // Both arguments are required because the instance is delivered only through the listener.
        if (context == null || listener == null) {
            throw new IllegalArgumentException("context and listener should not be null");
        }
        if (sInstance == null) {
            sInstance = new PowerManager(context);
        }
        sInstance.bind(new StatusListener() {
            @Override
            public void onReady() {
                // Reads the field at callback time; because it is a singleton, it refers to the
                // same instance created above.
                listener.onCreate(sInstance);
            }

            @Override
            public void onError(String errorMessage) {
                listener.onError(errorMessage);
            }
        });
    }


    private PowerManager(Context context) {
        mOSSDKManager = OSSDKManager.getInstance(context);
    }

    private void bind(StatusListener listener) {
        mOSSDKManager.bindOSService(listener);
    }

    /**
     * Determine whether the module is ready for use
     * @return True or False.
     */
    public boolean isReady() {
        return mOSSDKManager.isConnected();
    }

    /**
     * Disconnect the HoneywellOSService
     */
    public void close() {
        // Unbinds the shared connection, which also disconnects every other manager using the
        // service.
        mOSSDKManager.unbindOSService();
    }

    /**
     * put the device into sleep.
     *
     * @throws HonOSException exceptions;
     */
    public synchronized void goToSleep() throws HonOSException {
        // The number is the JSON-RPC message id sent with the request; each method uses its own
        // id.
        mOSSDKManager.executeMethod("POWER", "goToSleep", null, 3000);
    }

    /**
     * Reboot device.
     *
     * @throws HonOSException exceptions;
     */
    public synchronized void reboot() throws HonOSException {
        mOSSDKManager.executeMethod("POWER", "reboot", null, 3001);
    }

    /**
     * Wake up the device.
     *
     * @throws HonOSException exceptions;
     */
    public synchronized void wakeUp() throws HonOSException {
        mOSSDKManager.executeMethod("POWER", "wakeUp", null, 3002);
    }
}
