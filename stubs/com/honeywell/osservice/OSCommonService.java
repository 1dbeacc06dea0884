/*
 * Stand-in for the device's OS service (package com.honeywell.osservice): the service is a part of
 * the device, which is not rebuilt here. It answers the SDK's JSON-RPC requests from the device's
 * state under Robolectric and is compiled with the tests and the start only, never with the app.
 */
package com.honeywell.osservice;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.honeywell.osservice.utils.JsonRpcUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OSCommonService extends IOSCommonService.Stub {

    private static final List<String> METHODS = Arrays.asList("POWER.goToSleep", "POWER.reboot",
            "POWER.wakeUp", "SYSTEMCONFIG.getSystemProperties", "SYSTEMCONFIG.setSystemProperties",
            "SYSTEMCONFIG.enableNITZ", "SYSTEMCONFIG.disableNITZ", "SYSTEMCONFIG.applyConfigByEXM",
            "SYSTEMCONFIG.getCounters", "SYSTEMCONFIG.setWifiAPConfiguration", "SYSTEMCONFIG.setLanguages",
            "SYSTEMCONFIG.setBluetoothEnable", "SYSTEMCONFIG.setNFCEnable", "SYSTEMCONFIG.setLocationEnable",
            "SYSTEMCONFIG.forceStopPackage", "SYSTEMCONFIG.setDefaultLauncher", "SYSTEMCONFIG.getDefaultLauncher",
            "SYSTEMCONFIG.setDefaultBrowser", "SYSTEMCONFIG.getDefaultBrowser", "SYSTEMCONFIG.clearRecentApps",
            "SYSTEMCONFIG.applyConfigByFile", "SYSTEMCONFIG.setWifiAPEnable", "SYSTEMCONFIG.downloadFileToExternalStorage",
            "SYSTEMCONFIG.installPackage", "SYSTEMCONFIG.installOTA");
    private static final List<String> ASYNC_METHODS = Arrays.asList("SYSTEMCONFIG.setWifiAPEnable",
            "SYSTEMCONFIG.downloadFileToExternalStorage", "SYSTEMCONFIG.installPackage", "SYSTEMCONFIG.installOTA");
    private static final Map<String, String> PATH_KEYS = Map.of("SYSTEMCONFIG.applyConfigByFile", "configPath",
            "SYSTEMCONFIG.installPackage", "filePath", "SYSTEMCONFIG.installOTA", "otaPath");

    private final Context mContext;
    private final Map<String, Bundle> mParams = new HashMap<>();
    private final Bundle mCounters = new Bundle();
    private final Bundle mSystemProperties = new Bundle();

    public OSCommonService(Context context) {
        mContext = context;
    }

    /**
     * The parameters of the last call of a method
     * @param method module.method
     * @return the parameters, empty when it had none, null when it was never called.
     */
    public Bundle getParams(String method) {
        return mParams.get(method);
    }

    @Override
    public int execute(String jsonRPCRequest, IOSCallback callback) throws RemoteException {
        JsonRpcUtil request = JsonRpcUtil.parseRequestJsonRPC(jsonRPCRequest);
        String method = request.getModule() + "." + request.getMethod();
        int id = request.getMethodID();
        Bundle params = request.getParams() == null ? new Bundle() : request.getParams();
        Bundle result = new Bundle();
        result.putString("status", "success");
        if (method.equals("DEVICE.getSerialNumber")) {
            result.putString("serialNumber", Build.getSerial());
        } else if (method.equals("DEVICE.getIMEI")) {
            result.putString("imei", mContext.getSystemService(TelephonyManager.class).getImei());
        } else if (!METHODS.contains(method)) {
            return 10002;
        } else {
            mParams.put(method, params);
            mCounters.putInt(method, mCounters.getInt(method) + 1);
            String pathKey = PATH_KEYS.get(method);
            String counterId = params.getString("counterId");
            if (pathKey != null && !new File(params.getString(pathKey, "")).isFile()) {
                return answer(callback, JsonRpcUtil.formatJsonRpcErrorResponse(-32602, "No such file: " + params.getString(pathKey), id));
            } else if (method.equals("SYSTEMCONFIG.getCounters") && counterId != null && !mCounters.containsKey(counterId)) {
                return answer(callback, JsonRpcUtil.formatJsonRpcErrorResponse(-32602, "No such counter: " + counterId, id));
            } else if (method.equals("SYSTEMCONFIG.getCounters") && counterId == null) {
                result.putAll(mCounters);
            } else if (method.equals("SYSTEMCONFIG.getCounters")) {
                result.putInt(counterId, mCounters.getInt(counterId));
            } else if (method.equals("SYSTEMCONFIG.setSystemProperties")) {
                mSystemProperties.putString(params.getString("systemPropertiesKey"), params.getString("systemPropertiesValue"));
            } else if (method.equals("SYSTEMCONFIG.getSystemProperties")) {
                result.putString("systemProperties", mSystemProperties.getString(params.getString("systemPropertiesKey")));
            } else if (method.startsWith("SYSTEMCONFIG.getDefault") && mParams.containsKey(method.replace(".get", ".set"))) {
                result.putAll(mParams.get(method.replace(".get", ".set")));
            }
            if (ASYNC_METHODS.contains(method)) {
                callback.onResult(JsonRpcUtil.formatJsonRpcProgressResponse(50, id));
            }
        }
        return answer(callback, JsonRpcUtil.formatJsonRpcSuccessResponse(result, id));
    }

    private static int answer(IOSCallback callback, String jsonRPCResponse) throws RemoteException {
        callback.onResult(jsonRPCResponse);
        return 0;
    }
}
