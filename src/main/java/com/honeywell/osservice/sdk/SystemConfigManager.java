package com.honeywell.osservice.sdk;

import android.content.Context;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;

/**
 * Facade for system configuration calls; like PowerManager, it shares one service connection
 * through OSSDKManager.
 */
public class SystemConfigManager {

    @SuppressWarnings({"unused", "RedundantSuppression"})
    private static final String TAG = "SystemConfigManager";

    private OSSDKManager mOSSDKManager;

    private static SystemConfigManager sInstance;

    /**
     * Binds without a listener, so check isReady before calling methods or use create.
     */
    public static synchronized SystemConfigManager getInstance(Context context) throws IllegalArgumentException {
        return SystemConfigManager.getInstance(context, null);
    }

    /**
     * NOT Public
     * @param context context
     * @param listener StatusListener
     * @return return SystemConfigManager instance.
     * @throws IllegalArgumentException When context is null
     */
    private static synchronized SystemConfigManager getInstance(Context context, StatusListener listener) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        if (sInstance == null) {
            sInstance = new SystemConfigManager(context);
        }
        sInstance.bind(listener);
        return sInstance;
    }

    /**
     * Singleton; the listener receives the instance once the service is ready
     * @param context context
     * @param listener CreateListener
     * @throws IllegalArgumentException When context or listener is null
     */
    public static synchronized void create(Context context, final CreateListener<SystemConfigManager> listener) throws IllegalArgumentException {
        if (context == null || listener == null) {
            throw new IllegalArgumentException("context and listener should not be null");
        }
        if (sInstance == null) {
            sInstance = new SystemConfigManager(context);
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

    private SystemConfigManager(Context context) {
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
        mOSSDKManager.unbindOSService();
    }

    /**
     * Get the value of the system property
     *
     * @param propertiesKey key of system property
     * @return value of the system property
     * @throws HonOSException exceptions;
     */
    public synchronized String getSystemProperty(String propertiesKey) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("systemPropertiesKey", propertiesKey);
        // The cast fails with ClassCastException if the service returns a non-string value, and
        // the result is null when the key is missing.
        return (String) mOSSDKManager.executeMethodForSingleResult("SYSTEMCONFIG", "getSystemProperties", params, 7002, "systemProperties");
    }

    /**
     * Enable NITZ time
     *
     * @throws HonOSException exceptions;
     */
    public synchronized void enableNITZ() throws HonOSException {
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "enableNITZ", null, 7000);
    }

    /**
     * Disable NITZ time
     *
     * @throws HonOSException exceptions;
     */
    public synchronized void disableNITZ() throws HonOSException {
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "disableNITZ", null, 7001);
    }

    /**
     * Apply configs by a file path.
     *
     * @param configPath config file path.
     * @throws HonOSException exceptions;
     */
    public synchronized void applyConfigByFile(String configPath) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("configPath", configPath);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "applyConfigByFile", params, 7003);
    }

    /**
     * Apply configs by EXM string.
     *
     * @param configEXM EXM content, must be smaller than 1000000 bytes in UTF-8
     * @throws HonOSException exceptions;
     */
    public synchronized void applyConfigByEXM(String configEXM) throws HonOSException {
        try {
            // The limit is in UTF-8 bytes, not characters: 400000 three-byte characters is 1200000
            // bytes and is rejected. A null string throws NullPointerException here.
            if (configEXM.getBytes("UTF-8").length >= 1000000) {
                throw new HonOSException(10002, "EXM content too large.");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Bundle params = new Bundle();
        params.putString("configEXM", configEXM);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "applyConfigByEXM", params, 7004);
    }

    /**
     * Get all or specific counters value
     *
     * @param id counter id.
     * @return A bundle containing the counter results.
     * @throws HonOSException exceptions;
     */
    public synchronized Bundle getCounters(String id) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("counterId", id);
        // Returns the result bundle without its "status" entry; its other keys are defined by the
        // service.
        return mOSSDKManager.executeMethod("SYSTEMCONFIG", "getCounters", params, 7005);
    }

    /**
     * Configure WiFi AP and security
     *
     * @param networkName networkName
     * @param password        password
     * @param security        security type
     * @throws HonOSException exceptions;
     */
    public synchronized void setWifiAPConfiguration(String networkName, String password, String security) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("wifiAPNetworkName", networkName);
        params.putString("wifiAPPassword", password);
        params.putString("wifiAPSecurity", security);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "setWifiAPConfiguration", params, 7006);
    }

    /**
     * Enable or Disable WiFi AP
     *
     * @param enable  enable or disable WiFi AP
     * @param callback receives the status updates via onResult()
     * @throws HonOSException exceptions;
     */
    public synchronized void setWifiAPEnable(boolean enable, OSSDKCallback callback) throws HonOSException {
        Bundle params = new Bundle();
        params.putBoolean("wifiAPEnable", enable);
        // Asynchronous: updates with status "inProgress" keep the callback registered, and the
        // final result removes it.
        mOSSDKManager.executeMethodForAsyncResult("SYSTEMCONFIG", "setWifiAPEnable", params, 7007, callback);
    }

    /**
     * Downloads asynchronously; progress and the final outcome arrive through the callback on the
     * main thread.
     */
    public synchronized void downloadFileToExternalStorage(String downloadUrl, String downloadFileHash, String downloadFilePath, String downloadFileName, OSSDKCallback callback) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("downloadUrl", downloadUrl);
        params.putString("downloadFileHash", downloadFileHash);
        params.putString("downloadFilePath", downloadFilePath);
        params.putString("downloadFileName", downloadFileName);
        mOSSDKManager.executeMethodForAsyncResult("SYSTEMCONFIG", "downloadFileToExternalStorage", params, 7008, callback);
    }

    /**
     * Set system languages
     *
     * @param languages languages
     * @throws HonOSException exceptions;
     */
    public synchronized void setLanguages(String[] languages) throws HonOSException {
        Bundle params = new Bundle();
        // A null array is stored as a null entry in the bundle; no check is made here.
        params.putStringArray("languages", languages);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "setLanguages", params, 7009);
    }

    /**
     * Enable or disable Bluetooth
     *
     * @param bluetoothEnable bluetoothEnable
     * @throws HonOSException exceptions;
     */
    public synchronized void setBluetoothEnable(boolean bluetoothEnable) throws HonOSException {
        Bundle params = new Bundle();
        params.putBoolean("bluetoothEnable", bluetoothEnable);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "setBluetoothEnable", params, 7010);
    }

    /**
     * Enable or disable NFC
     *
     * @param nfcEnable NFC Enable
     * @throws HonOSException exceptions;
     */
    public synchronized void setNFCEnable(boolean nfcEnable) throws HonOSException {
        Bundle params = new Bundle();
        params.putBoolean("nfcEnable", nfcEnable);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "setNFCEnable", params, 7011);
    }

    /**
     * Enable or disable Location
     *
     * @param locationEnable locationEnable
     * @throws HonOSException exceptions;
     */
    public synchronized void setLocationEnable(boolean locationEnable) throws HonOSException {
        Bundle params = new Bundle();
        params.putBoolean("locationEnable", locationEnable);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "setLocationEnable", params, 7012);
    }

    /**
     * Install packages. The result is delivered asynchronously via the callback.
     *
     * @param filePath The path of the apk file in device.
     * @param fileHash Hash value of apk file.
     * @param callback  receives the status updates via onResult()
     * @throws HonOSException exceptions;
     */
    public synchronized void installPackage(String filePath, String fileHash, OSSDKCallback callback) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("filePath", filePath);
        params.putString("fileHash", fileHash);
        // Returns once the service accepts the request; install progress arrives through the
        // callback.
        mOSSDKManager.executeMethodForAsyncResult("SYSTEMCONFIG", "installPackage", params, 7013, callback);
    }

    /**
     * Force stop the packages of the specified apk
     *
     * @param packageName Package name of the App that needs to be force stopped
     * @throws HonOSException exceptions;
     */
    public synchronized void forceStopPackage(String packageName) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("packageName", packageName);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "forceStopPackage", params, 7014);
    }

    /**
     * Set system property
     *
     * @param propertiesKey   key
     * @param propertiesValue value
     * @throws HonOSException exceptions;
     */
    public synchronized void setSystemProperty(String propertiesKey, String propertiesValue) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("systemPropertiesKey", propertiesKey);
        params.putString("systemPropertiesValue", propertiesValue);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "setSystemProperties", params, 7015);
    }

    /**
     * Set default launcher
     *
     * @param packageName packageName
     * @param className   className
     * @throws HonOSException exceptions;
     */
    public synchronized void setDefaultLauncher(String packageName, String className) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("packageName", packageName);
        params.putString("className", className);
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "setDefaultLauncher", params, 7016);
    }

    /**
     * Get default launcher
     *
     * @return bundle describing the default launcher
     */
    public synchronized Bundle getDefaultLauncher() throws HonOSException {
        return mOSSDKManager.executeMethod("SYSTEMCONFIG", "getDefaultLauncher", null, 7017);
    }

    /**
     * Set default Browser
     *
     * @param packageName packageName
     * @throws HonOSException exceptions;
     */
    public synchronized void setDefaultBrowser(String packageName) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("packageName", packageName);
        // Message ids are not in method order here; each id is paired with its method name and
        // must stay so.
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "setDefaultBrowser", params, 7019);
    }

    /**
     * Get default Browser
     *
     * @return bundle describing the default browser
     */
    public synchronized Bundle getDefaultBrowser() throws HonOSException {
        return mOSSDKManager.executeMethod("SYSTEMCONFIG", "getDefaultBrowser", null, 7020);
    }

    /**
     * Get the OS Extension SDK Version
     *
     * @throws HonOSException exceptions;
     */
    public synchronized String getOSExtensionSDKVersion() throws HonOSException {
        // Reads local package info only and does not need the service binding.
        return mOSSDKManager.getOSExtensionSDKVersion();
    }

    /**
     * Clear all recent apps
     *
     * @throws HonOSException exceptions;
     */
    public synchronized void clearRecentApps() throws HonOSException {
        mOSSDKManager.executeMethod("SYSTEMCONFIG", "clearRecentApps", null, 7018);
    }

    /**
     * Install OTA package
     *
     * @param otaPkgPath The path of the OTA file in device.
     * @param otaFileHash Hash value of OTA file.
     * @param callback  receives the status updates via onResult()
     * @throws HonOSException exceptions;
     */
    public synchronized void installOTA(String otaPkgPath, String otaFileHash, OSSDKCallback callback) throws HonOSException {
        Bundle params = new Bundle();
        params.putString("otaPath", otaPkgPath);
        params.putString("otaHash", otaFileHash);
        // The callback is tracked by its hashCode, so reusing one callback object for concurrent
        // calls makes them share one registration.
        mOSSDKManager.executeMethodForAsyncResult("SYSTEMCONFIG", "installOTA", params, 7021, callback);
    }
}
