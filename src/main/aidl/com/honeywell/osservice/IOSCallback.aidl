package com.honeywell.osservice;

interface IOSCallback {
    void onResult(String jsonRPCResponse);
}
