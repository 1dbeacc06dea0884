/*
 * The start: stands in for the host, Android on the device, by running the app under Robolectric.
 * It sets the device's model and serial number, installs the OS-service stand-in and asks the app
 * for the serial number the way a client in the app's package does, then prints the answer.
 * Run: mvn -q test-compile exec:java -Ddevice="MODEL SERIAL"
 */
package com.honeywell.serialnumber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.honeywell.osservice.OSCommonService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.function.BooleanSupplier;

public class SerialNumberLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's main thread is no daemon: the JVM would not end by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {

        @Test
        public void start() throws InterruptedException {
            String[] device = System.getProperty("device").split(" ");
            ShadowBuild.setModel(device[0]);
            ShadowBuild.setSerial(device[1]);
            Application application = RuntimeEnvironment.getApplication();
            installOSService(application);
            System.out.println("SerialNumber: " + askSerialNumber(application));
        }
    }

    /**
     * Installs the OS service's package and binds the stand-in to its action and package
     * @param application the app
     * @return the stand-in.
     */
    public static OSCommonService installOSService(Application application) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.honeywell.osservice";
        info.versionName = "1.0";
        shadowOf(application.getPackageManager()).installPackage(info);
        OSCommonService service = new OSCommonService(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.honeywell.osservice.HOS").setPackage("com.honeywell.osservice"),
                new ComponentName("com.honeywell.osservice", OSCommonService.class.getName()), service);
        return service;
    }

    /**
     * Asks through getInfo.getSerialNumber on a worker thread while the main looper runs
     * @param context the client's context
     * @return the serial number.
     */
    public static String askSerialNumber(Context context) throws InterruptedException {
        getInfo receiver = new getInfo();
        String[] serialNumber = new String[1];
        Thread client = new Thread(() -> serialNumber[0] = receiver.getSerialNumber(context));
        client.start();
        idleMainLooperWhile(client::isAlive);
        return serialNumber[0];
    }

    /**
     * Runs the main looper, where the connection, the broadcast and the callbacks are delivered,
     * for at most 2 s while the condition holds
     * @param waiting the condition
     */
    public static void idleMainLooperWhile(BooleanSupplier waiting) throws InterruptedException {
        for (int i = 0; i < 400 && waiting.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
