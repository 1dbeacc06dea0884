/*
 * Exercises DeviceManager, PowerManager and SystemConfigManager under Robolectric against the
 * OSCommonService that SerialNumberLauncher.installOSService binds to the service action. setUp
 * clears every SDK singleton and installs a fresh service, so recorded parameters and counters
 * start empty in each test. Managers come from created, which calls a create method and then idles
 * the main looper, since readiness is only delivered there. Synchronous calls are checked by their
 * return values or by reading back, through mService.getParams, what the service recorded.
 * Asynchronous calls gather their Bundles through collect and must leave OSSDKManager's callback
 * map empty afterwards.
 */
package com.honeywell.osservice.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.honeywell.osservice.OSCommonService;
import com.honeywell.osservice.data.ErrorCode;
import com.honeywell.serialnumber.SerialNumberLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

    private Application mApplication;
    /**
     * Kept so tests can read the parameters of the last call of each module.method, as recorded by
     * the service's execute.
     */
    private OSCommonService mService;

    /**
     * Robolectric keeps the SDK's singletons from one test to the next: drop them
     */
    public static void resetSingletons() throws ReflectiveOperationException {
        // Each of these classes must declare a static sInstance field, or getDeclaredField throws
        // and setUp fails before any test runs.
        for (Class<?> type : new Class<?>[] {OSSDKManager.class, DeviceManager.class, PowerManager.class, SystemConfigManager.class}) {
            Field field = type.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Runs before the service is installed, so this test's managers are built anew and bind to
        // the service below rather than being reused from an earlier test.
        resetSingletons();
        mApplication = RuntimeEnvironment.getApplication();
        mService = SerialNumberLauncher.installOSService(mApplication);
    }

    /**
     * Records whichever create callback fired; both fields stay null until the main looper has
     * been idled.
     */
    private static class Listener<T> implements CreateListener<T> {
        T mCreated;
        String mError;

        @Override
        public void onCreate(T createdObject) {
            mCreated = createdObject;
        }

        @Override
        public void onError(String errorMessage) {
            mError = errorMessage;
        }
    }

    /**
     * Calls a manager's create and runs the main looper, where the connection is delivered
     */
    private <T> Listener<T> created(BiConsumer<Context, CreateListener<T>> create) {
        Listener<T> listener = new Listener<>();
        create.accept(mApplication, listener);
        // Without this idle neither onCreate nor onError would have run, and mCreated would still
        // be null.
        shadowOf(getMainLooper()).idle();
        return listener;
    }

    private SystemConfigManager systemConfig() {
        return created(SystemConfigManager::create).mCreated;
    }

    /**
     * Fails the test unless the call throws HonOSException, then gives its code, e.g. 10001 when
     * the service is not connected.
     */
    private static int errorCode(ThrowingRunnable call) {
        return assertThrows(HonOSException.class, call).getErrorCode();
    }

    private OSSDKCallback collect(List<Bundle> results) {
        return result -> {
            // OSSDKCallback promises delivery on the main thread; this check fails for a result
            // delivered on any other looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(result);
        };
    }

    @Test
    public void deviceManagerAnswersTheDevicesSerialNumberAndImei() throws HonOSException {
        // The service answers getSerialNumber from Build.getSerial and getIMEI from
        // TelephonyManager.getImei, so these shadowed values must come back unchanged.
        ShadowBuild.setSerial("21345B0123");
        shadowOf(mApplication.getSystemService(TelephonyManager.class)).setImei("356938035643809");
        DeviceManager device = created(DeviceManager::create).mCreated;

        assertEquals("21345B0123", device.getSerialNumber());
        assertEquals("356938035643809", device.getIMEI());
    }

    @Test
    public void createHandsTheInstanceOnceConnected() {
        Listener<PowerManager> listener = new Listener<>();
        PowerManager.create(mApplication, listener);
        // Still null right after create, which shows the instance is handed over only when the
        // main looper runs.
        assertNull(listener.mCreated);

        shadowOf(getMainLooper()).idle();
        assertSame(PowerManager.getInstance(mApplication), listener.mCreated);
        // Checks that close ends the readiness the connection gave.
        assertTrue(listener.mCreated.isReady());
        listener.mCreated.close();
        assertFalse(listener.mCreated.isReady());
    }

    @Test
    public void powerCallsReachTheService() throws HonOSException {
        PowerManager power = created(PowerManager::create).mCreated;
        power.goToSleep();
        power.reboot();
        power.wakeUp();

        // The counters come through a second manager on the same service; with a null id the
        // service copies all its counters, and each POWER call made once above counts 1.
        Bundle counters = systemConfig().getCounters(null);
        for (String method : new String[] {"POWER.goToSleep", "POWER.reboot", "POWER.wakeUp"}) {
            assertEquals(method, 1, counters.getInt(method));
        }
    }

    @Test
    public void systemPropertyIsSetThenGot() throws HonOSException {
        SystemConfigManager config = systemConfig();
        config.setSystemProperty("persist.sys.scanner", "on");

        assertEquals("on", config.getSystemProperty("persist.sys.scanner"));
        // A key never set has no entry in the service's properties, so null is expected.
        assertNull(config.getSystemProperty("persist.sys.unset"));
    }

    @Test
    public void settingsReachTheServiceWithTheirParameters() throws HonOSException {
        SystemConfigManager config = systemConfig();
        config.enableNITZ();
        config.disableNITZ();
        config.setBluetoothEnable(true);
        config.setNFCEnable(false);
        config.setLocationEnable(true);
        config.setLanguages(new String[] {"en-US", "de-DE"});
        config.setWifiAPConfiguration("CT40-AP", "secret12", "WPA2_PSK");

        assertNotNull(mService.getParams("SYSTEMCONFIG.enableNITZ"));
        assertNotNull(mService.getParams("SYSTEMCONFIG.disableNITZ"));
        assertTrue(mService.getParams("SYSTEMCONFIG.setBluetoothEnable").getBoolean("bluetoothEnable"));
        // The default of true makes the assertion fail when the key is missing, so only an
        // explicit false passes.
        assertFalse(mService.getParams("SYSTEMCONFIG.setNFCEnable").getBoolean("nfcEnable", true));
        assertTrue(mService.getParams("SYSTEMCONFIG.setLocationEnable").getBoolean("locationEnable"));
        assertArrayEquals(new String[] {"en-US", "de-DE"}, mService.getParams("SYSTEMCONFIG.setLanguages").getStringArray("languages"));
        Bundle wifiAP = mService.getParams("SYSTEMCONFIG.setWifiAPConfiguration");
        assertEquals("CT40-AP", wifiAP.getString("wifiAPNetworkName"));
        assertEquals("secret12", wifiAP.getString("wifiAPPassword"));
        assertEquals("WPA2_PSK", wifiAP.getString("wifiAPSecurity"));
    }

    @Test
    public void configIsAppliedByFileAndByExm() throws Exception {
        SystemConfigManager config = systemConfig();
        // The service refuses a configPath that is not an existing file with -32602, hence a real
        // temporary file.
        File file = File.createTempFile("config", ".exm");
        config.applyConfigByFile(file.getPath());
        config.applyConfigByEXM("<exm/>");

        assertEquals(file.getPath(), mService.getParams("SYSTEMCONFIG.applyConfigByFile").getString("configPath"));
        assertEquals("<exm/>", mService.getParams("SYSTEMCONFIG.applyConfigByEXM").getString("configEXM"));
    }

    @Test
    public void countersAreAnsweredAllOrOne() throws HonOSException {
        SystemConfigManager config = systemConfig();
        config.clearRecentApps();
        config.clearRecentApps();

        // Two calls give a count of 2; asking for that one id must then give a Bundle holding only
        // that key.
        assertEquals(2, config.getCounters(null).getInt("SYSTEMCONFIG.clearRecentApps"));
        Bundle one = config.getCounters("SYSTEMCONFIG.clearRecentApps");
        assertEquals(1, one.size());
        assertEquals(2, one.getInt("SYSTEMCONFIG.clearRecentApps"));
    }

    @Test
    public void asyncCallsHearProgressThenTheFinalResultOnTheMainThread() throws Throwable {
        SystemConfigManager config = systemConfig();
        String file = File.createTempFile("package", ".apk").getPath();
        List<Bundle> results = new ArrayList<>();
        OSSDKCallback callback = collect(results);
        // All four methods are asynchronous in the service, which sends a progress of 50 before
        // the success response, so each call must deliver exactly two results.
        for (ThrowingRunnable call : List.<ThrowingRunnable>of(
                () -> config.setWifiAPEnable(true, callback),
                () -> config.downloadFileToExternalStorage("http://localhost/a.apk", "ab12", "/sdcard", "a.apk", callback),
                () -> config.installPackage(file, "ab12", callback),
                () -> config.installOTA(file, "ab12", callback))) {
            // Cleared for each call so the size check counts only that call's results.
            results.clear();
            call.run();
            shadowOf(getMainLooper()).idle();
            assertEquals(2, results.size());
            assertEquals("inProgress", results.get(0).getString("status"));
            assertEquals(50, results.get(0).getInt("progress"));
            assertEquals("success", results.get(1).getString("status"));
        }
        // Once every final result has arrived, no callback may stay registered in the manager.
        assertTrue(callbacks().isEmpty());
    }

    private Map<?, ?> callbacks() throws ReflectiveOperationException {
        // The callback map is private to OSSDKManager, so it is read through reflection from the
        // shared instance.
        Field field = OSSDKManager.class.getDeclaredField("mOSSDKCallbackMap");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(OSSDKManager.getInstance(mApplication));
    }

    @Test
    public void defaultLauncherAndBrowserAreSetThenGot() throws HonOSException {
        SystemConfigManager config = systemConfig();
        config.setDefaultLauncher("com.example.launcher", "com.example.launcher.Home");
        config.setDefaultBrowser("com.example.browser");

        Bundle launcher = config.getDefaultLauncher();
        assertEquals("com.example.launcher", launcher.getString("packageName"));
        assertEquals("com.example.launcher.Home", launcher.getString("className"));
        assertEquals("com.example.browser", config.getDefaultBrowser().getString("packageName"));
    }

    @Test
    public void packageIsForceStoppedAndRecentAppsCleared() throws HonOSException {
        SystemConfigManager config = systemConfig();
        config.forceStopPackage("com.example.app");
        config.clearRecentApps();

        assertEquals("com.example.app", mService.getParams("SYSTEMCONFIG.forceStopPackage").getString("packageName"));
        assertNotNull(mService.getParams("SYSTEMCONFIG.clearRecentApps"));
    }

    @Test
    public void osExtensionSdkVersionIsTheInstalledServicesVersionName() throws HonOSException {
        SystemConfigManager config = systemConfig();
        // "1.0" is the versionName that installOSService gives the service's package.
        assertEquals("1.0", config.getOSExtensionSDKVersion());

        // With the package gone the same call fails with 10001, the not-connected code.
        shadowOf(mApplication.getPackageManager()).removePackage("com.honeywell.osservice");
        assertEquals(10001, errorCode(config::getOSExtensionSDKVersion));
    }

    @Test
    public void withoutTheServiceCreateHearsAnErrorAndCallsAreRefused() {
        // Makes binding to the service action fail, so create must report onError and never
        // onCreate.
        shadowOf(mApplication).declareActionUnbindable("com.honeywell.osservice.HOS");
        Listener<SystemConfigManager> listener = created(SystemConfigManager::create);
        assertNull(listener.mCreated);
        assertNotNull(listener.mError);

        // getInstance still gives a manager, but its calls are refused with 10001.
        assertEquals(10001, errorCode(SystemConfigManager.getInstance(mApplication)::enableNITZ));
    }

    @Test
    public void exmOfAMillionBytesIsRefusedBeforeTheService() {
        SystemConfigManager config = systemConfig();
        // "é" takes two bytes in UTF-8, so 500,000 characters make 1,000,000 bytes; the refusal
        // depends on byte size, not on character count.
        String exm = "é".repeat(500000);

        assertEquals(10002, errorCode(() -> config.applyConfigByEXM(exm)));
        // Null shows the request never reached the service: it was refused with 10002 beforehand.
        assertNull(mService.getParams("SYSTEMCONFIG.applyConfigByEXM"));
    }

    @Test
    public void serviceErrorsCarryTheServicesCodeAndMessage() throws Exception {
        SystemConfigManager config = systemConfig();
        // The service's own code -32602 and message must reach the caller unchanged, not be
        // replaced by an SDK default.
        HonOSException file = assertThrows(HonOSException.class, () -> config.applyConfigByFile("/no/such.exm"));
        assertEquals(-32602, file.getErrorCode());
        assertEquals("No such file: /no/such.exm", file.getMessage());
        // The service refuses a counter id it has never counted with -32602.
        assertEquals(-32602, errorCode(() -> config.getCounters("SYSTEMCONFIG.never")));

        List<Bundle> install = new ArrayList<>();
        // The service checks the file before sending progress, so the callback hears only one
        // error Bundle carrying the service's code and message.
        config.installOTA("/no/such.zip", "ab12", collect(install));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, install.size());
        assertEquals("error", install.get(0).getString("status"));
        assertEquals(-32602, install.get(0).getInt("errorCode"));
        assertEquals("No such file: /no/such.zip", install.get(0).getString("message"));
        assertTrue(callbacks().isEmpty());
    }

    @Test
    public void unknownMethodsAreRefusedWithTheServicesReturnCode() {
        systemConfig();
        OSSDKManager manager = OSSDKManager.getInstance(mApplication);

        // The service returns 10002 for an unknown method without calling back, and the SDK must
        // raise that code with ErrorCode's default message, in both the synchronous and the
        // asynchronous path.
        HonOSException sync = assertThrows(HonOSException.class, () -> manager.executeMethod("DEVICE", "selfTest", null, 1));
        assertEquals(10002, sync.getErrorCode());
        assertEquals(ErrorCode.gerDefaultErrorMessage(10002), sync.getMessage());
        assertEquals(10002, errorCode(() -> manager.executeMethodForAsyncResult("DEVICE", "selfTest", null, 1, null)));
    }
}
