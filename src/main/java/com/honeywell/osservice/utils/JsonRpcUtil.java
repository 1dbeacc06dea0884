/*
 * Converts between JSON-RPC 2.0 text and Android Bundles. The two parse factories build an
 * instance that holds the module, method, id and params of a request, or the success flag and
 * result or error Bundle of a response. The format methods go the other way and return a request,
 * success, error or progress string, or null on failure. Both directions share two conventions: a
 * method name is "module.method" joined by one dot, and an id of -1 stands for a JSON null id.
 * parseJsonObjectToBundle does the JSON-to-Bundle mapping and keeps only flat primitive, string
 * and array values.
 */
package com.honeywell.osservice.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonRpcUtil {
    private static final String TAG = JsonRpcUtil.class.getSimpleName();
    public static final String KEY_NAME_JSONRPC = "jsonrpc";
    public static final String KEY_NAME_ID = "id";
    public static final String KEY_NAME_METHOD = "method";
    public static final String KEY_NAME_PARAMS = "params";
    public static final String KEY_NAME_RESULT = "result";
    public static final String KEY_NAME_ERROR = "error";
    public static final String KEY_NAME_CODE = "code";
    public static final String KEY_NAME_MESSAGE = "message";
    public static final String KEY_NAME_PROGRESS = "progress";

    private String module = null;
    /**
     * -1 marks "no id", which matches the value the format methods turn into a JSON null id.
     */
    private int methodID = -1;
    private String method = null;
    private Bundle params = null;

    private Bundle result = null;
    private Bundle error = null;
    private boolean respSuccess = false;

    /**
     * The top-level value must be a JSON object. A JSONException stops parsing where it occurs and
     * returns the instance with whatever fields were set before it.
     */
    public static JsonRpcUtil parseRequestJsonRPC(String jsonStr) {
        JsonRpcUtil util = new JsonRpcUtil();

        try {
            JSONObject json = (JSONObject) new JSONTokener(jsonStr).nextValue();

            // A present id that cannot be read as an int throws here, so method and params are
            // left unset.
            if (!json.isNull(KEY_NAME_ID)) {
                util.setMethodID(json.getInt(KEY_NAME_ID));
            }

            if (!json.isNull(KEY_NAME_METHOD)) {
                // The split is on a literal dot. "device.getInfo" gives module "device" and method
                // "getInfo". "a.b.c" keeps only "a" and "b". A name with no dot, such as "ping",
                // gives one part, so module and method both stay null.
                String[] moduleAndMethod = json.getString(KEY_NAME_METHOD).split("\\.");
                if (moduleAndMethod.length > 1) {
                    util.setModule(moduleAndMethod[0]);
                    util.setMethod(moduleAndMethod[1]);
                }
            }

            // Params must be a JSON object. An array here makes the helper return null, so params
            // ends up null.
            if (!json.isNull(KEY_NAME_PARAMS)) {
                util.setParams(parseJsonObjectToBundle(json, KEY_NAME_PARAMS));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return util;
    }

    /**
     * A non-null "result" alone marks success. When it is absent or null, the "error" object is
     * read instead, and if that is also missing, respSuccess is false and error is null. A scalar
     * result such as 5 still sets respSuccess to true but leaves result null, because the helper
     * cannot read it as an object.
     */
    public static JsonRpcUtil parseRespJsonRPC(String jsonStr) {
        JsonRpcUtil util = new JsonRpcUtil();

        try {
            JSONObject json = (JSONObject) new JSONTokener(jsonStr).nextValue();

            // A progress message from formatJsonRpcProgressResponse also lands here, giving a
            // Bundle with "status" and "progress".
            if (!json.isNull(KEY_NAME_RESULT)) {
                util.setRespSuccess(true);
                util.setResult(parseJsonObjectToBundle(json, KEY_NAME_RESULT));
            } else {
                util.setRespSuccess(false);
                util.setError(parseJsonObjectToBundle(json, KEY_NAME_ERROR));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return util;
    }

    public void setMethodID(int id) {
        methodID = id;
    }

    public int getMethodID() {
        return methodID;
    }

    public void setModule(String m) {
        module = m;
    }

    public String getModule() {
        return module;
    }

    public void setMethod(String m) {
        method = m;
    }

    public String getMethod() {
        return method;
    }

    public void setParams(Bundle param) {
        params = param;
    }

    public Bundle getParams() {
        return params;
    }

    public void setRespSuccess(boolean success) {
        respSuccess = success;
    }

    public boolean isRespSuccess() {
        return respSuccess;
    }

    public void setResult(Bundle ret) {
        result = ret;
    }

    public Bundle getResult() {
        return result;
    }

    public void setError(Bundle exception) {
        error = exception;
    }

    public Bundle getError() {
        return error;
    }

    /**
     * Returns null when json is null, when the key is missing or JSON null, or when the value is
     * not an object. Values that are nested objects, nulls or empty arrays match none of the
     * branches and are silently skipped.
     */
    private static Bundle parseJsonObjectToBundle(JSONObject json, String name) {
        Bundle bundle = null;
        try {
            if (json != null && !json.isNull(name)) {
                JSONObject params = json.getJSONObject(name);
                bundle = new Bundle();

                Iterator<String> it = params.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = params.opt(key);
                    // For arrays, the first element decides the element type; an empty array has
                    // none and is left out
                    Object type = value instanceof JSONArray ? ((JSONArray) value).opt(0) : value;

                    // Integer, Long and Double come from how JSONTokener types numbers: 5 is an
                    // Integer, 5000000000 does not fit an int and becomes a Long, and 1.5 is a
                    // Double.
                    if (type instanceof Integer) {
                        if (value instanceof JSONArray) {
                            int[] numArr = new int[((JSONArray) value).length()];
                            // Later elements are coerced to the first element's type. [1, 2.5]
                            // becomes the int array {1, 2}, and [1, "x"] becomes {1, 0}, because
                            // optInt falls back to 0.
                            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                                numArr[i] = ((JSONArray) value).optInt(i);
                            }
                            bundle.putIntArray(key, numArr);
                        } else {
                            bundle.putInt(key, (Integer) value);
                        }
                    } else if (type instanceof Long) {
                        if (value instanceof JSONArray) {
                            long[] numArr = new long[((JSONArray) value).length()];
                            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                                numArr[i] = ((JSONArray) value).optLong(i);
                            }
                            bundle.putLongArray(key, numArr);
                        } else {
                            bundle.putLong(key, (long) value);
                        }
                    } else if (type instanceof Double) {
                        if (value instanceof JSONArray) {
                            double[] numArr = new double[((JSONArray) value).length()];
                            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                                numArr[i] = ((JSONArray) value).optDouble(i);
                            }
                            bundle.putDoubleArray(key, numArr);
                        } else {
                            bundle.putDouble(key, (double) value);
                        }
                    } else if (type instanceof String) {
                        if (value instanceof JSONArray) {
                            String[] strings = new String[((JSONArray) value).length()];
                            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                                strings[i] = ((JSONArray) value).optString(i);
                            }
                            bundle.putStringArray(key, strings);
                        } else {
                            bundle.putString(key, (String) value);
                        }
                    } else if (type instanceof Boolean) {
                        if (value instanceof JSONArray) {
                            boolean[] booleans = new boolean[((JSONArray) value).length()];
                            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                                booleans[i] = ((JSONArray) value).optBoolean(i);
                            }
                            bundle.putBooleanArray(key, booleans);
                        } else {
                            bundle.putBoolean(key, (Boolean) value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * Unlike the success response, this still returns a request when params is null, empty, or
     * converts to nothing. In those cases "params" is sent as JSON null.
     */
    public static String formatJsonRpcRequest(String module, String method, Bundle params, int id) {
        String ret = null;
        JSONObject json = new JSONObject();
        JSONObject paramsJson = new JSONObject();
        Set<String> keySet = null;
        try {
            json.put(KEY_NAME_JSONRPC, "2.0");
            json.put(KEY_NAME_METHOD, module + "." + method);
            // Without this guard, a null params would fail in keySet() before any JSON was built.
            if (params != null)
                keySet = params.keySet();
            if (keySet != null && keySet.size() > 0) {
                for (String key : keySet) {
                    // Each key has its own try, so one value that put rejects is skipped and the
                    // other keys are still sent.
                    try {
                        // JSONObject.wrap returns null for a value it cannot convert, and put with
                        // null removes the key. This is why paramsJson can stay empty even when
                        // the Bundle is not.
                        paramsJson.put(key, JSONObject.wrap(params.get(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (paramsJson.length() > 0)
                    json.put(KEY_NAME_PARAMS, paramsJson);
                else
                    json.put(KEY_NAME_PARAMS, JSONObject.NULL);
            } else {
                json.put(KEY_NAME_PARAMS, JSONObject.NULL);
            }
            // An id of -1 is written as "id": null rather than omitted, so the key is always
            // present.
            if (id != -1)
                json.put(KEY_NAME_ID, id);
            else
                json.put(KEY_NAME_ID, JSONObject.NULL);

            ret = json.toString();
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return ret;
    }

    /**
     * Returns null, rather than a message without a result, in four cases: result is null or
     * empty, any key is empty, or every value is dropped by wrap.
     */
    public static String formatJsonRpcSuccessResponse(Bundle result, int id) {
        String ret = null;
        JSONObject json = new JSONObject();
        Set<String> keySet = null;
        try {
            json.put(KEY_NAME_JSONRPC, "2.0");
            JSONObject resultJson = new JSONObject();
            if (result != null)
                keySet = result.keySet();
            if (keySet != null && keySet.size() > 0) {
                for (String key : keySet) {
                    if (TextUtils.isEmpty(key)) {
                        // A single empty key aborts the whole response, even if other keys were
                        // already added.
                        return null;
                    }
                    try {
                        resultJson.put(key, JSONObject.wrap(result.get(key)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (resultJson.length() > 0)
                    json.put(KEY_NAME_RESULT, resultJson);
                else {
                    return null;
                }
            } else {
                return null;
            }
            if (id != -1)
                json.put(KEY_NAME_ID, id);
            else
                json.put(KEY_NAME_ID, JSONObject.NULL);

            ret = json.toString();
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return ret;
    }

    /**
     * If message is null, put removes the key, so the error object then carries only "code".
     */
    public static String formatJsonRpcErrorResponse(int code, String message, int id) {
        String ret = null;
        JSONObject json = new JSONObject();
        JSONObject errorJson = new JSONObject();
        try {
            json.put(KEY_NAME_JSONRPC, "2.0");
            errorJson.put(KEY_NAME_CODE, code);
            errorJson.put(KEY_NAME_MESSAGE, message);
            json.put(KEY_NAME_ERROR, errorJson);
            if (id != -1)
                json.put(KEY_NAME_ID, id);
            else
                json.put(KEY_NAME_ID, JSONObject.NULL);

            ret = json.toString();
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return ret;
    }

    /**
     * Progress is sent as a success-shaped "result" holding status "inProgress" and the progress
     * value. A reader using parseRespJsonRPC therefore sees it as a success.
     */
    public static String formatJsonRpcProgressResponse(int progress, int id) {
        String ret = null;
        JSONObject json = new JSONObject();
        JSONObject resultJson = new JSONObject();
        try {
            json.put(KEY_NAME_JSONRPC, "2.0");
            resultJson.put("status", "inProgress");
            resultJson.put(KEY_NAME_PROGRESS, progress);
            json.put(KEY_NAME_RESULT, resultJson);
            if (id != -1)
                json.put(KEY_NAME_ID, id);
            else
                json.put(KEY_NAME_ID, JSONObject.NULL);

            ret = json.toString();
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        return ret;
    }
}
