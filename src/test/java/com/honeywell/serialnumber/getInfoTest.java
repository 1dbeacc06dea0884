/*
 * Tests the getInfo receiver of com.honeywell.serialnumber under Robolectric, asking it through an
 * ordered broadcast and, in one test, through askSerialNumber on a worker thread. setUp clears the
 * SDK singletons, installs the OS service and sets the model to CT40 and the serial to 22123D8041.
 * A CT model must answer the serial number through the OS service alone; other models answer from
 * Build, adding ModelNumber and Host. Without the service a CT model answers result code 0 and an
 * empty serial number.
 */
package com.honeywell.serialnumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.honeywell.osservice.sdk.ManagersTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class getInfoTest {

    private Application mApplication;

    @Before
    public void setUp() throws ReflectiveOperationException {
        ManagersTest.resetSingletons();
        mApplication = RuntimeEnvironment.getApplication();
        SerialNumberLauncher.installOSService(mApplication);
        ShadowBuild.setModel("CT40");
        ShadowBuild.setSerial("22123D8041");
    }

    /**
     * Sends the ordered broadcast as a client does and waits for the receiver's answer
     */
    private Bundle askReceiver() throws InterruptedException {
        Bundle answer = new Bundle();
        // setPackage restricts delivery to receivers in the app's own package.
        Intent intent = new Intent("com.honeywell.serialnumber.getSerialNumber").setPackage("com.honeywell.serialnumber");
        mApplication.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) gives an empty Bundle when the receiver set no extras, so
                // the result code added next still makes the answer non-empty.
                answer.putAll(getResultExtras(true));
                answer.putInt("resultCode", getResultCode());
            }
        }, null, 0, null, null);
        // Idles the main looper at most 400 times, 5 ms apart, until the final receiver has filled
        // the answer.
        SerialNumberLauncher.idleMainLooperWhile(answer::isEmpty);
        return answer;
    }

    @Test
    public void ctModelAnswersTheSerialNumberFromTheOSService() throws InterruptedException {
        Bundle answer = askReceiver();

        assertEquals(1, answer.getInt("resultCode"));
        assertEquals("22123D8041", answer.getString("SerialNumber"));
        // A CT model answers only the serial number, without the model.
        assertFalse(answer.containsKey("ModelNumber"));
    }

    @Test
    public void otherModelsAnswerFromBuild() throws InterruptedException {
        ShadowBuild.setModel("EDA51");
        Bundle answer = askReceiver();

        assertEquals(1, answer.getInt("resultCode"));
        assertEquals("22123D8041", answer.getString("SerialNumber"));
        assertEquals("EDA51", answer.getString("ModelNumber"));
        assertEquals(Build.HOST, answer.getString("Host"));
    }

    @Test
    public void getSerialNumberFromAWorkerThreadReturnsTheSerialNumber() throws InterruptedException {
        assertEquals("22123D8041", SerialNumberLauncher.askSerialNumber(mApplication));
    }

    @Test
    public void ctModelWithoutTheOSServiceAnswersAnEmptySerialNumber() throws InterruptedException {
        shadowOf(mApplication).declareActionUnbindable("com.honeywell.osservice.HOS");
        Bundle answer = askReceiver();

        // With binding refused the receiver answers result code 0 and an empty serial number, not
        // null.
        assertEquals(0, answer.getInt("resultCode"));
        assertEquals("", answer.getString("SerialNumber"));
    }
}
