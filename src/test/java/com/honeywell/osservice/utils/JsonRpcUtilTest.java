/*
 * Round-trips JSON-RPC requests and responses through JsonRpcUtil's format and parse methods and
 * checks that everything parses back as it went in. The request test carries one value of each
 * supported Bundle type, singly and in arrays; the response test covers success, error and
 * progress responses and an empty array inside a result.
 */
package com.honeywell.osservice.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonRpcUtilTest {

    @Test
    public void requestParsesBackToItsModuleMethodIdAndParams() {
        // 1L << 40 is 1,099,511,627,776, beyond the int range, so it only parses back if the value
        // is kept as a long.
        Bundle params = new Bundle();
        params.putInt("int", 7);
        params.putLong("long", 1L << 40);
        params.putDouble("double", 1.5);
        params.putString("string", "CT40");
        params.putBoolean("boolean", true);
        params.putIntArray("ints", new int[] {1, 2});
        params.putLongArray("longs", new long[] {1L << 40, 1L << 41});
        params.putDoubleArray("doubles", new double[] {0.5, 2.5});
        params.putStringArray("strings", new String[] {"en-US", "de-DE"});
        params.putBooleanArray("booleans", new boolean[] {true, false});

        // The id 7009 must come back as the method ID beside the module and method names.
        JsonRpcUtil request = JsonRpcUtil.parseRequestJsonRPC(JsonRpcUtil.formatJsonRpcRequest("SYSTEMCONFIG", "setLanguages", params, 7009));
        assertEquals("SYSTEMCONFIG", request.getModule());
        assertEquals("setLanguages", request.getMethod());
        assertEquals(7009, request.getMethodID());
        Bundle parsed = request.getParams();
        assertEquals(7, parsed.getInt("int"));
        assertEquals(1L << 40, parsed.getLong("long"));
        // A delta of 0 demands exact equality, which 1.5, 0.5 and 2.5 allow because they are exact
        // in binary.
        assertEquals(1.5, parsed.getDouble("double"), 0);
        assertEquals("CT40", parsed.getString("string"));
        assertTrue(parsed.getBoolean("boolean"));
        assertArrayEquals(new int[] {1, 2}, parsed.getIntArray("ints"));
        assertArrayEquals(new long[] {1L << 40, 1L << 41}, parsed.getLongArray("longs"));
        assertArrayEquals(new double[] {0.5, 2.5}, parsed.getDoubleArray("doubles"), 0);
        assertArrayEquals(new String[] {"en-US", "de-DE"}, parsed.getStringArray("strings"));
        assertArrayEquals(new boolean[] {true, false}, parsed.getBooleanArray("booleans"));
    }

    @Test
    public void successErrorAndProgressResponsesParseBack() {
        Bundle result = new Bundle();
        result.putString("status", "success");
        JsonRpcUtil success = JsonRpcUtil.parseRespJsonRPC(JsonRpcUtil.formatJsonRpcSuccessResponse(result, 1000));
        assertTrue(success.isRespSuccess());
        assertEquals("success", success.getResult().getString("status"));

        JsonRpcUtil error = JsonRpcUtil.parseRespJsonRPC(JsonRpcUtil.formatJsonRpcErrorResponse(-32602, "No such file", 7003));
        assertFalse(error.isRespSuccess());
        assertEquals(-32602, error.getError().getInt("code"));
        assertEquals("No such file", error.getError().getString("message"));

        JsonRpcUtil progress = JsonRpcUtil.parseRespJsonRPC(JsonRpcUtil.formatJsonRpcProgressResponse(50, 7013));
        assertTrue(progress.isRespSuccess());
        assertEquals("inProgress", progress.getResult().getString("status"));
        assertEquals(50, progress.getResult().getInt("progress"));

        // An empty array gives no element to tell its type, yet it must parse without failing and
        // leave the other result keys readable.
        JsonRpcUtil emptyArray = JsonRpcUtil.parseRespJsonRPC("{\"jsonrpc\":\"2.0\",\"result\":{\"languages\":[],\"status\":\"success\"},\"id\":7010}");
        assertEquals("success", emptyArray.getResult().getString("status"));
    }
}
