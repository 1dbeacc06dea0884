/*
 * Answers the ordered broadcast "com.honeywell.serialnumber.getSerialNumber" by putting the device
 * serial in the result extras. getSerialNumber(Context) is the calling side: it sends that
 * broadcast to this receiver and waits for the reply. For models whose name contains "CT", "CN" or
 * "CK", a worker thread creates a DeviceManager and polls for up to about a second until onCreate
 * reports the serial through fields shared with that thread. Other models answer at once from
 * Build fields.
 */
package com.honeywell.serialnumber;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.Log;

import com.honeywell.osservice.sdk.CreateListener;
import com.honeywell.osservice.sdk.DeviceManager;

public class getInfo extends BroadcastReceiver implements CreateListener<DeviceManager> {
    Context gContext;	// Must save the Context first, it is needed to create the DeviceManager.
    Handler handler = new Handler();
    /**
     * Starts as "", so getSerialNumber() returns "" if onCreate never stores a value.
     */
    private String strSerialNumber = "";
    private String strIMIE = "";
    /**
     * Volatile so that the polling loop in init, running on the worker thread, sees a write made
     * by whichever thread delivers onCreate.
     */
    private volatile boolean initSuccess = false;
    /**
     * BroadcastReceiver function to receive different intents, then run task
     * accordingly.
     *
     * @param context
     *            Application context
     * @param intent
     *            Intent to indicate receiving different intent
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        gContext = context;	// Just for create DeviceManager
        String action = intent.getAction();

        if (action.equals("com.honeywell.serialnumber.getSerialNumber")) {
            Log.i("create","com.honeywell.serialnumber.getSerialNumber");
            if (Build.MODEL.contains("CT") || Build.MODEL.contains("CN") || Build.MODEL.contains("CK")) {
                // goAsync keeps the broadcast open after onReceive returns, so the worker can set
                // the result and finish it later.
                final BroadcastReceiver.PendingResult result = goAsync();
                new Thread() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        boolean success = init();
                        bundle.putString("SerialNumber", getSerialNumber());
                        result.setResultExtras(bundle);
                        // Code 1 means onCreate arrived in time. Code 0 means init timed out, and
                        // the serial may then be "".
                        result.setResultCode(success ? 1 : 0);
                        result.finish();
                    }
                }.start();
            }
            else {
                // This branch fills the result synchronously and also adds ModelNumber and Host,
                // which the DeviceManager branch does not send.
                BroadcastReceiver.PendingResult result = goAsync();
                Bundle bundle = new Bundle();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    bundle.putString("SerialNumber", Build.getSerial());
                } else {
                    bundle.putString("SerialNumber", Build.SERIAL);
                }
                bundle.putString("ModelNumber", Build.MODEL);
                bundle.putString("Host", Build.HOST);
                result.setResultExtras(bundle);
                result.setResultCode(1);
                result.finish();
            }
        }
    }

    /**
     * Addresses the broadcast to this receiver's own component. The reply receiver copies
     * SerialNumber and opens cond, while block waits up to 1000 ms; on a timeout the method
     * returns null.
     */
    String getSerialNumber(Context context)
    {
        ConditionVariable cond = new ConditionVariable();
        Bundle bundle = new Bundle();
        Intent intent = new Intent("com.honeywell.serialnumber.getSerialNumber");
        ComponentName cn = new ComponentName("com.honeywell.serialnumber", "com.honeywell.serialnumber.getInfo");
        intent.setComponent(cn);
        context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle result = getResultExtras(true);
                bundle.putString("SerialNumber", result.getString("SerialNumber"));
                cond.open();
            }
        }, null, 0, null, null);

        cond.block(1000);
        return bundle.getString("SerialNumber", null);
    }

    /**
     * Polls 100 times at 10 ms, roughly one second in all. An interrupt is only printed and the
     * loop carries on.
     */
    boolean init() {
        DeviceManager.create(gContext, this);
        // wait for onCreate
        for (int i=0;i<100;i++) {
            if (initSuccess) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return initSuccess;
    }



    public String getSerialNumber() {
        return strSerialNumber;
    }

    public String getIMIE() {
        return strIMIE;
    }

    @Override
    public void onCreate(DeviceManager createdObject) {
        try {
            strSerialNumber = createdObject.getSerialNumber();
            // The flag is set after the serial is read but before the IMEI. A failing getIMEI
            // still counts as success, while a failing getSerialNumber leaves init to time out.
            initSuccess = true;
            strIMIE = createdObject.getIMEI();
        } catch (Exception e) {

        }
        Log.i("create","SN " + strSerialNumber);
    }

    /**
     * Only logs the error, so init waits out its full timeout and returns false.
     */
    @Override
    public void onError(String error) {
        Log.i("create","Error " + error);
    }


}
