/*
 * Connects to the OS service by binding with a fixed action and package, then sends each SDK call
 * as a JSON-RPC request string through the bound interface. Synchronous calls block on a
 * FutureTask that the service's callback completes. Asynchronous calls post each parsed result to
 * a registered callback on the main thread. Connection state is written by the ServiceConnection
 * callbacks and by unbindOSService, and both execute methods check it. A call made before
 * onServiceConnected has run fails with code 10001. Status listeners and result callbacks sit in
 * maps keyed by their hash code string and are removed after their final delivery.
 */
package com.honeywell.osservice.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.honeywell.osservice.IOSCallback;
import com.honeywell.osservice.IOSCommonService;
import com.honeywell.osservice.data.ErrorCode;
import com.honeywell.osservice.utils.JsonRpcUtil;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

class OSSDKManager {

    private static final String TAG = OSSDKManager.class.getSimpleName();

    private static final String PACKAGE_NAME_OS_SERVICE = "com.honeywell.osservice";
    private static final String ACTION_OS_SERVICE = "com.honeywell.osservice.HOS";

    /**
     * Keys are String.valueOf(hashCode()), so two listeners with equal hash codes share one slot
     * and the later put replaces the earlier one.
     */
    private HashMap<String, StatusListener> mStatusListenerMap = new HashMap<>();
    private static final int MSG_TYPE_READY = 0;
    private static final int MSG_TYPE_ERROR = 1;
    private static final String KEY_MESSAGE = "keyMessage";
    private static final String KEY_LISTENER = "keyListener";
    private IOSCommonService mOSCommonService;
    /**
     * True only from onServiceConnected until a disconnect or unbindOSService; isBound holds the
     * last bindService return value and gates unbindOSService.
     */
    private boolean isConnected;
    private boolean isBound;
    private Context mContext;
    private ServiceConnection mServiceConnection;
    private static OSSDKManager sInstance;

    /**
     * Packs the listener key and message into a Bundle carried as the message obj, so the
     * main-thread handler can find the listener again; errorMessage is null for READY.
     */
    private void sendHandlerMessage(int what, String listenerKey, String errorMessage) {
        Message handlerMsg = mHandler.obtainMessage(what);
        Bundle data = new Bundle();
        data.putString(KEY_LISTENER, listenerKey);
        data.putString(KEY_MESSAGE, errorMessage);
        handlerMsg.obj = data;
        mHandler.sendMessage(handlerMsg);
    }

    // Delivers connection status to the registered listener on the main thread, then drops it
    private final Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public synchronized boolean handleMessage(Message message) {
            Bundle data = (Bundle) message.obj;
            String listenerKey = data.getString(KEY_LISTENER);
            String errorMessage = data.getString(KEY_MESSAGE);
            // A listener is removed after its first delivery, so when a disconnect queues ERROR
            // while a READY for the same key is still pending, only the first message to run
            // reaches it and the second returns false.
            StatusListener listener = mStatusListenerMap.get(listenerKey);
            if (listener != null) {
                switch (message.what) {
                    case MSG_TYPE_READY:
                        listener.onReady();
                        break;
                    case MSG_TYPE_ERROR:
                        listener.onError(errorMessage);
                        break;
                    default:
                        break;
                }
                mStatusListenerMap.remove(listenerKey);
                return true;
            }
            return false;
        }
    };
    /**
     * Field initializers run in order, so mCallback is already assigned here; on the main looper
     * every listener callback runs on the main thread, whichever thread posted it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), mCallback);

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static synchronized OSSDKManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OSSDKManager(context);
        }
        return sInstance;
    }

    private OSSDKManager(Context context) {
        // The application context outlives any Activity, and bindService and unbindService are
        // both called on this same object.
        mContext = context.getApplicationContext();
    }

    /**
     * The listener is stored before binding, so a bind already in flight will also send it READY
     * from onServiceConnected.
     */
    public synchronized void bindOSService(StatusListener listener) {
        if (listener != null) {
            mStatusListenerMap.put(String.valueOf(listener.hashCode()), listener);
        }
        // Built once and reused, because unbindService must receive the same connection object
        // that was passed to bindService.
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d("OSSDK_" + TAG, "os service disconnected");
                    mOSCommonService = null;
                    isConnected = false;
                    // Every registered listener gets one ERROR, which the handler then removes, so
                    // a listener hears of a disconnect only if it was still waiting.
                    for (String listenerKey : mStatusListenerMap.keySet()) {
                        sendHandlerMessage(MSG_TYPE_ERROR, listenerKey, "HoneywellOSService disconnected");
                    }
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d("OSSDK_" + TAG, "os service connected");
                    mOSCommonService = IOSCommonService.Stub.asInterface(service);
                    isConnected = true;
                    for (String listenerKey : mStatusListenerMap.keySet()) {
                        sendHandlerMessage(MSG_TYPE_READY, listenerKey, null);
                    }
                }
            };
        }
        // While not connected, each call issues bindService again, even if an earlier bind is
        // still pending; once connected, READY is posted straight away without binding.
        if (!isConnected) {
            Intent it = new Intent(ACTION_OS_SERVICE);
            it.setPackage(PACKAGE_NAME_OS_SERVICE);
            isBound = mContext.bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
            // On a failed bind the connection is still released, and only this call's listener
            // gets the error; other listeners that are still waiting stay registered.
            if (!isBound) {
                mContext.unbindService(mServiceConnection);
                if (listener != null) {
                    sendHandlerMessage(MSG_TYPE_ERROR, String.valueOf(listener.hashCode()), "HoneywellOSService not connected");
                }
            }
        } else {
            if (listener != null) {
                sendHandlerMessage(MSG_TYPE_READY, String.valueOf(listener.hashCode()), null);
            }
        }
    }

    public void unbindOSService() {
        // Releases a bind that is pending, connected or disconnected; calling it twice or before
        // binding has no effect.
        if (mServiceConnection != null && isBound) {
            Log.d("OSSDK_" + TAG, "unbindOSService");
            mContext.unbindService(mServiceConnection);
            mOSCommonService = null;
            isConnected = false;
            isBound = false;
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Returns whatever the result bundle holds under resultKey, or null if absent; callers cast
     * it, for example to String for "systemProperties".
     */
    public Object executeMethodForSingleResult(String moduleName, String methodName, Bundle params,
                                               int msgID, String resultKey) throws HonOSException {
        Bundle resultBundle = executeMethod(moduleName, methodName, params, msgID);
        return resultBundle.get(resultKey);
    }

    /**
     * Blocks the caller with no timeout until the service answers. A non-zero returnValue becomes
     * that code with its default message. A JSON-RPC error carrying both code and message is
     * thrown as is. An empty response, a missing result, or an incomplete error becomes 10004. The
     * "status" entry is stripped before the result is returned.
     */
    public Bundle executeMethod(String moduleName, String methodName, Bundle params, int msgID) throws HonOSException {
        if (!isConnected || mOSCommonService == null) {
            throw new HonOSException(10001, "HoneywellOSService not connected");
        }
        String jsonRPCRequest = JsonRpcUtil.formatJsonRpcRequest(moduleName, methodName, params, msgID);
        Bundle sdkResultBundle = execute(jsonRPCRequest);
        int errorCode = sdkResultBundle.getInt("returnValue");
        if (errorCode != 0) {
            String errorMsg = ErrorCode.gerDefaultErrorMessage(errorCode);
            throw new HonOSException(errorCode, errorMsg);
        }
        String jsonRPCResponse = sdkResultBundle.getString("jsonRPCResponse");
        if (!TextUtils.isEmpty(jsonRPCResponse)) {
            JsonRpcUtil jsonRpcUtil = JsonRpcUtil.parseRespJsonRPC(jsonRPCResponse);
            if (jsonRpcUtil.isRespSuccess()) {
                Bundle result = jsonRpcUtil.getResult();
                if (result != null) {
                    result.remove("status");
                    return result;
                } else {
                    throw new HonOSException(10004, "Response format error");
                }
            } else {
                Bundle error = jsonRpcUtil.getError();
                if (error != null && error.containsKey("code") && error.containsKey("message")) {
                    throw new HonOSException(error.getInt("code"), error.getString("message"));
                } else {
                    throw new HonOSException(10004, "Response format error");
                }
            }
        } else {
            throw new HonOSException(10004, "Response format error");
        }
    }

    /**
     * Each call builds a fresh task: start runs the remote execute on the calling thread, and
     * getResult waits until either dowork or the callback calls set.
     */
    private Bundle execute(String aInputStr) throws HonOSException {
        Log.d("OSSDK_" + TAG, "execute");
        OSSDKTask task = new OSSDKTask(mOSCommonService) {

            @Override
            protected void dowork() throws HonOSException {
                try {
                    int result = mInterface.execute(aInputStr, callback);
                    Log.d("OSSDK_" + TAG, "get execute result: " + result);
                    // A non-zero return means the callback will not fire, so complete the task now
                    if (result != 0){
                        Bundle bundle = new Bundle();
                        bundle.putInt("returnValue", result);
                        set(bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure of the remote call, a RemoteException included, becomes code
                    // 10001 with the exception's message.
                    throw new HonOSException(10001, e.getMessage());
                }

            }
        };
        return task.start().getResult();
    }


    // Future that is completed by the service callback instead of running its Callable
    private abstract class OSSDKTask extends FutureTask<Bundle> implements OSSDKFuture<Bundle> {

        protected IOSCommonService mInterface;
        protected IOSCallback callback = new OSCallbackImpl();

        OSSDKTask(final IOSCommonService service) {
            super(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    throw new IllegalStateException("this should never be called");
                }
            });
            mInterface = service;
        }

        public OSSDKFuture<Bundle> start() throws HonOSException {
            dowork();
            return this;
        }

        protected abstract void dowork() throws HonOSException;

        @Override
        public Bundle getResult() throws HonOSException {
            return internalGetResult(null, null);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws HonOSException {
            return internalGetResult(timeout, unit);

        }

        /**
         * A null unit means an unbounded wait. Interruption, timeout, and execution failures all
         * become 10001. In the finally block, cancel(true) does nothing on a finished task, but
         * after a timeout it cancels the task, so a late set from the callback is ignored.
         */
        private Bundle internalGetResult(Long timeout, TimeUnit unit) throws HonOSException {
            try {
                if (unit == null) {
                    return get();
                } else {
                    return get(timeout, unit);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new HonOSException(10001, e.getMessage());
            } finally {
                cancel(true);
            }
        }

        /**
         * These OSSDKFuture methods always return false; they are separate from FutureTask's
         * cancel(boolean), which internalGetResult uses.
         */
        @Override
        public boolean cancel() {
            return false;
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        /**
         * Completes the future with returnValue 0 and the raw response text; executeMethod parses
         * it afterwards.
         */
        private class OSCallbackImpl extends IOSCallback.Stub {

            @Override
            public void onResult(String jsonRPCResponse) throws RemoteException {
                Bundle bundle = new Bundle();
                bundle.putInt("returnValue", 0);
                bundle.putString("jsonRPCResponse", jsonRPCResponse);
                set(bundle);
            }
        }
    }

    private final static String KEY_OSSDK_CALLBACK = "keyOSSDKCallback";
    private HashMap<String, OSSDKCallback> mOSSDKCallbackMap = new HashMap<>();
    // Dispatches async results on the main thread; the callback stays registered while "inProgress"
    private final Handler mOSSDKCallbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = (Bundle) msg.obj;
            String callbackKey = data.getString(KEY_OSSDK_CALLBACK);
            // The routing key is removed before the callback sees the bundle, so the callback
            // receives only the service's own fields.
            data.remove(KEY_OSSDK_CALLBACK);
            OSSDKCallback callback = mOSSDKCallbackMap.get(callbackKey);
            if (callback != null) {
                Log.d("OSSDK_" + TAG, "handleMessage callback: " + data.getString("status"));
                callback.onResult(data);
                // Any status other than "inProgress", including none, ends the registration. For
                // example, two "inProgress" results followed by a final one give three onResult
                // calls, with removal after the third.
                if(!"inProgress".equals(data.getString("status"))) {
                    mOSSDKCallbackMap.remove(callbackKey);
                }
                return true;
            }
            return false;
        }
    });

    /**
     * Returns once the service accepts the request, and results arrive later on the main thread.
     * With a null callback nothing is stored, the key is null, and posted results find no
     * callback.
     */
    public void executeMethodForAsyncResult(String moduleName, String methodName, Bundle params,
                                            int msgID, OSSDKCallback callback) throws HonOSException {
        if (!isConnected || mOSCommonService == null) {
            throw new HonOSException(10001, "HoneywellOSService not connected");
        }
        String callbackKey = null;
        if (callback != null) {
            callbackKey = String.valueOf(callback.hashCode());
        }
        if (callback != null) {
            mOSSDKCallbackMap.put(callbackKey, callback);
        }
        String jsonRPCRequest = JsonRpcUtil.formatJsonRpcRequest(moduleName, methodName, params, msgID);
        try {
            String callbackHashCode = callbackKey;
            int result = mOSCommonService.execute(jsonRPCRequest, new IOSCallback.Stub() {
                @Override
                public void onResult(String jsonRPCResponse) throws RemoteException {
                    // Runs on a binder thread and only posts to the main handler. An error is
                    // reshaped so that "code" becomes "errorCode" and status becomes "error",
                    // which ends the registration; a success bundle keeps the service's own
                    // status.
                    JsonRpcUtil jsonRpcUtil = JsonRpcUtil.parseRespJsonRPC(jsonRPCResponse);
                    Bundle bundle;
                    if (!jsonRpcUtil.isRespSuccess()) {
                        bundle = jsonRpcUtil.getError();
                        bundle.putInt("errorCode", bundle.getInt("code"));
                        bundle.remove("code");
                        bundle.putString("status", "error");
                    } else {
                        bundle = jsonRpcUtil.getResult();
                    }
                    if (mOSSDKCallbackHandler != null) {
                        Message msg = mOSSDKCallbackHandler.obtainMessage();
                        bundle.putString(KEY_OSSDK_CALLBACK, callbackHashCode);
                        msg.obj = bundle;
                        mOSSDKCallbackHandler.sendMessage(msg);
                    }
                }
            });
            Log.d("OSSDK_" + TAG, "get execute result: " + result);
            // A non-zero return means no result will arrive, so the callback is dropped here.
            if (result != 0) {
                mOSSDKCallbackMap.remove(callbackKey);
                String errorMsg = ErrorCode.gerDefaultErrorMessage(result);
                throw new HonOSException(result, errorMsg);
            }
        } catch (HonOSException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            mOSSDKCallbackMap.remove(callbackKey);
            throw new HonOSException(10001, e.getMessage());
        }
    }

    /**
     * Reads the installed service package's versionName from PackageManager, with no binding
     * needed; if the package is absent, the call throws 10001.
     */
    public String getOSExtensionSDKVersion() throws HonOSException {
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(PACKAGE_NAME_OS_SERVICE, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new HonOSException(10001, "HoneywellOSService not installed");
        }
    }

}
