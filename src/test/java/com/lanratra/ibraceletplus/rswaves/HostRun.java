/*
 * Sets up a Robolectric process to act as the phone the app runs on, and holds the helpers the
 * tests share. reset() clears static state left in the app's classes and the simulated bracelet.
 * host() calls reset(), then wires the service binding, permissions, Bluetooth and the reported
 * top activity. start() builds DupMainActivity on top of that. The SQLite helper, the bracelet
 * singleton and the lazily started server are shared by every helper, so a test calls host() or
 * reset() before using them.
 */
package com.lanratra.ibraceletplus.rswaves;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.service.SampleBleService;
import com.lanratra.stubs.server.VendorServer;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part of a run, as the phone would: binds the bracelet service to the real
 * SampleBleService, reports the activity on top to getRunningTasks, turns Bluetooth on, grants the
 * permissions the user allows; then starts DupMainActivity. server() starts the vendor server stand-in.
 */
public class HostRun {
    /**
     * Started at most once by server() and then reused by every later call, across tests.
     */
    private static VendorServer server;

    public static SimulatedBracelet bracelet() {
        return SimulatedBracelet.get();
    }

    /** Fresh process state for a run: Robolectric keeps static fields between tests. */
    public static void reset() throws Exception {
        // The cached helper is cleared before DupMainActivity's copy is taken from getInstance().
        // In the reverse order the activity would get the previous test's helper.
        setStatic(IBraceletplusSQLiteHelper.class, "instance", null);
        setStatic(DupMainActivity.class, "iBraceletplusHelper", IBraceletplusSQLiteHelper.getInstance());
        setStatic(DupMainActivity.class, "mService", null);
        setStatic(DupMainActivity.class, "gac", null);
        // Butterknife's debouncing listener sets this flag to false on a click and back to true
        // from a posted task. A false left over from an earlier test would make the next test's
        // clicks do nothing.
        setStatic(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        SimulatedBracelet.reset();
    }

    public static IBraceletplusSQLiteHelper db() {
        return IBraceletplusSQLiteHelper.getInstance();
    }

    /** Binds the service, grants permissions, Bluetooth on, DupMainActivity on top. */
    public static void host() throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        // A bindService for SampleBleService's component gets the binder of a real
        // SampleBleService that Robolectric creates and starts, so the app talks to the real
        // service code.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SampleBleService.class),
                Robolectric.setupService(SampleBleService.class).onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setTop(DupMainActivity.class);
    }

    /** Starts the launcher the way the host does. */
    public static ActivityController<DupMainActivity> start() throws Exception {
        host();
        ActivityController<DupMainActivity> controller =
                Robolectric.buildActivity(DupMainActivity.class).setup();
        // setup() runs the create-to-resume steps, and idle() then runs the main-looper tasks they
        // posted.
        idle();
        return controller;
    }

    /** A bound bracelet the simulated one answers for, stored as the app stores it. */
    public static void bindBracelet(String name, String mac) {
        // The name and MAC go both to the simulated bracelet's list and to a BleDeviceItem row, so
        // the device is stored and the bracelet answers for it.
        SimulatedBracelet.get().addBracelet(name, mac, -60);
        com.lanratra.ibraceletplus.rswaves.bean.BleDeviceItem item =
                new com.lanratra.ibraceletplus.rswaves.bean.BleDeviceItem();
        item.setBleDeviceName(name);
        item.setBleDeviceAddress(mac);
        db().insertDeviceInfo(item);
    }

    /** What getRunningTasks reports as the activity on top. */
    public static void setTop(Class<? extends Activity> top) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(app, top);
        // One task is reported, and it replaces any earlier list.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(info));
    }

    /** The vendor server stand-in, on the ports the app's URLs name. */
    public static synchronized VendorServer server() throws Exception {
        if (server == null) {
            // The data folder is a path relative to the test run's working directory. The server
            // listens on ports 80 and 8081.
            server = new VendorServer(new File("stubs/data")).start(80, 8081);
        }
        return server;
    }

    /** How many samples a saved ECG record has. */
    public static long samples(String ecgid) {
        // Counts the ecg_history2 rows with this ecgid. Tests compare the count to the number of
        // samples pushed, one row per sample.
        return android.database.DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "ecg_history2",
                "ecgid = ?", new String[]{ecgid});
    }

    /** Whether every receiver the app registered is closed to other apps' broadcasts. */
    public static boolean receiversNotExported() {
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only receivers whose class name starts with com.lanratra are checked. A single one
            // registered without RECEIVER_NOT_EXPORTED makes the result false, and an empty list
            // gives true.
            if (receiver.broadcastReceiver.getClass().getName().startsWith("com.lanratra")
                    && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) == 0) {
                return false;
            }
        }
        return true;
    }

    public static void idle() {
        // Runs the main-looper tasks that are due now; it does not move the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads, network), at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, so background threads get real time to work. Each round
        // idles the main looper before checking, then sleeps 20 ms. A condition that never holds
        // gives false after about 10 000 ms, roughly 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared by this class itself, and the null target
        // means the field must be static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
