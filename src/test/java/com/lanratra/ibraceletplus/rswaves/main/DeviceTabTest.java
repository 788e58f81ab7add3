/*
 * Drives the Device tab of DupMainActivity under Robolectric against a SimulatedBracelet, covering
 * scan and bind, the info panel, the call and SMS switches, function-dependent rows, unbind and
 * find. Each test gets its bracelet from boundBracelet in setUp, then calls open to build the
 * activity and switch to tab index 2. comeInRange is for tests that first empty the bracelet list
 * and later need the app to reconnect. The small helpers read views, list rows, the search
 * animation, the last permission request and the battery ring's private progress from the activity
 * held in controller, so they only work after open or a test has set it.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import static com.lanratra.ibraceletplus.rswaves.HostRun.*;
import static android.Manifest.permission.*;
import static com.lanratra.ibraceletplus.rswaves.main.BraceletLinkTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTabHost;

import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.util.DateUtil;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

/** The Device tab with the bracelet stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
    /**
     * Shared with the app side; tests change its bracelet list, function flags and bandType
     * directly to steer what the app sees.
     */
    private SimulatedBracelet bracelet;
    private ActivityController<DupMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        bracelet = boundBracelet();
    }

    void open() {
        // setup() takes the activity through create, start and resume; idling afterwards lets
        // posted start-up work finish before the tab switch.
        controller = Robolectric.buildActivity(DupMainActivity.class).setup();
        idle();
        ((FragmentTabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // The second idle lets the tab host attach the Device fragment so its views can be found.
        idle();
    }

    // the bracelet comes in range; the app reconnects it when back in front
    void comeInRange() {
        // -60 is the signal strength the scan reports for this entry.
        bracelet.addBracelet("RSWaveS", MAC, -60);
        controller.pause().resume();
        idle();
    }

    <T extends View> T v(int id) {
        // Searches the whole activity, so the id must be in the current view tree; a missing id
        // gives null and the caller's cast or call then fails.
        return controller.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    boolean shown(int id) {
        return v(id).getVisibility() == View.VISIBLE;
    }

    Object row(int i, String key) {
        // Adapter items are maps keyed by the row's view names, such as tvName and ivSignal.
        return ((Map) ((ListView) v(R.id.lvDevice)).getAdapter().getItem(i)).get(key);
    }

    boolean ripple() {
        // The cast fails if the background is not an AnimationDrawable.
        return ((AnimationDrawable) v(R.id.llSearch).getBackground()).isRunning();
    }

    String asked() {
        // Only the first permission of the most recent request is returned.
        return shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0];
    }

    float ring() throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field f = v(R.id.pvBattery).getClass().getDeclaredField("mProgressNext");
        f.setAccessible(true);
        return f.getFloat(v(R.id.pvBattery));
    }

    @Test
    public void searchBySignalTapBinds() {
        // No saved device and no bracelets in range, so the tab opens on the search panel with its
        // hint.
        db().deleteDeviceInfoData();
        bracelet.bracelets.clear();
        open();
        assertTrue(shown(R.id.llDeviceSearch) && shown(R.id.llHint) && !shown(R.id.llDevice));
        v(R.id.ivSearch).performClick();
        assertTrue(bracelet.scanning && ripple() && !shown(R.id.llHint));
        // Advances the looper by ten seconds of fake time; by then the scan must have stopped, the
        // ripple ended and the hint come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(bracelet.scanning || ripple());
        assertTrue(shown(R.id.llHint));
        // Added in an order unrelated to strength: -90, -45, -70.
        bracelet.addBracelet("Far", "C0:00:00:00:00:01", -90);
        bracelet.addBracelet("Near", MAC, -45);
        bracelet.addBracelet("Mid", "C0:00:00:00:00:02", -70);
        v(R.id.ivSearch).performClick();
        idle();
        // Rows are ordered strongest signal first, so -45, -70, -90 gives Near Mid Far.
        assertEquals("Near Mid Far", row(0, "tvName") + " " + row(1, "tvName") + " " + row(2, "tvName"));
        // -45 maps to the fullest signal icon and -90 to the weakest.
        assertEquals(R.mipmap.icon_signal4, row(0, "ivSignal"));
        assertEquals(R.mipmap.icon_signal1, row(2, "ivSignal"));
        ((ListView) v(R.id.lvDevice)).performItemClick(null, 0, 0);
        idle();
        // Tapping the first row binds Near, whose address is MAC, saves it and stops scanning.
        assertEquals(MAC, db().getBleDeviceInfo().getBleDeviceAddress());
        assertTrue(bracelet.connected && !bracelet.scanning && shown(R.id.llDevice) && !shown(R.id.llDeviceSearch));
    }

    @Test
    public void panelAndAlertSwitches() throws Exception {
        // Seconds since the epoch stored as text; the assertion below multiplies by 1000 to build
        // the Date.
        db().addRunningData("P_LAST_TIME_SYNC" + MAC, "1700000000");
        // Emptied so no bracelet is in range: name, MAC and sync time must come from saved data
        // alone.
        bracelet.bracelets.clear();
        open();
        assertEquals("RSWaveS", text(R.id.tvDeviceName));
        assertTrue(text(R.id.tvDeviceMac).endsWith(": " + MAC));
        assertTrue(text(R.id.tvDeviceSync).endsWith(": " + DateUtil.getDateString(new Date(1700000000000L), 1, 4)));
        comeInRange();
        assertEquals("80", text(R.id.tvBattery));
        // 288 equals 80 percent of 360, matching the battery value of 80.
        assertEquals(288f, ring(), 0);
        assertTrue(text(R.id.tvDeviceVersion).endsWith(": V123"));
        // With both permissions denied, switching each alert on must request its permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_CALL_LOG, RECEIVE_SMS);
        ((Switch) v(R.id.sCall)).setChecked(true);
        assertEquals(READ_CALL_LOG, asked());
        ((Switch) v(R.id.sMessage)).setChecked(true);
        assertEquals(RECEIVE_SMS, asked());
        // Both flags are still saved as true even though the permissions were denied.
        assertEquals("true true", runningData("Enable_New_Call") + " " + runningData("Enable_New_Sms"));
        // the Device tab first opened after the battery came
        controller = Robolectric.buildActivity(DupMainActivity.class).setup();
        comeInRange();
        ((FragmentTabHost) v(android.R.id.tabhost)).setCurrentTab(2);
        idle();
        // The fragment created after the battery report must still show 80.
        assertEquals("80", text(R.id.tvBattery));
    }

    @Test
    public void functionRowsFlagOffHides() {
        bracelet.bracelets.clear();
        open();
        // Before any reconnect the reminder, dial and wallpaper rows are all hidden.
        assertFalse(shown(R.id.llReminder) || shown(R.id.llDial) || shown(R.id.rlWallpaper));
        // Two function slots are switched on; the stored result expected below is reminder on,
        // plain dial off, custom dial on.
        bracelet.functions[20] = true;
        bracelet.functions[31] = true;
        comeInRange();
        assertEquals("true false true", runningData("FUNCTION_REMINDER") + " "
                + runningData("FUNCTION_DIAL") + " " + runningData("FUNCTION_DIAL_CUSTOM"));
        // The rows follow the stored flags: reminder and wallpaper shown, dial hidden.
        assertTrue(shown(R.id.llReminder) && shown(R.id.rlWallpaper) && !shown(R.id.llDial));
        db().addRunningData("FUNCTION_REMINDER", "false");
        // Only the stored flag changes; the broadcast makes the tab reread it and hide the
        // reminder row.
        controller.get().sendBroadcast(new android.content.Intent("com.lanratra.ibraceletplus.rswavesFUNCTION_CHANGED"));
        idle();
        assertFalse(shown(R.id.llReminder));
    }

    @Test
    public void unbindAsksThenForgets() {
        open();
        // The first tap only opens a confirmation dialog; the bracelet stays connected until the
        // positive button is pressed.
        v(R.id.ivDisconnect).performClick();
        assertTrue(bracelet.connected);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(bracelet.connected);
        // Unbinding clears the saved address to an empty string.
        assertEquals("", db().getBleDeviceInfo().getBleDeviceAddress());
        assertTrue(shown(R.id.llDeviceSearch) && !shown(R.id.llDevice));
        // watch-face info that comes after the unbind finds no bracelet to check
        controller.get().sendBroadcast(new android.content.Intent("com.lanratra.ibraceletplus.rswavesDEVICE_DIALINFO_CHANGED"));
        idle();
        assertTrue(shown(R.id.llDeviceSearch));
    }

    @Test
    public void findVibrates() {
        open();
        v(R.id.tvFind).performClick();
        // The find button must set the bracelet's vibration field to 3.
        assertEquals(3, bracelet.vibration);
    }

    @Test
    public void bandTypeZeroUnbinds() throws Exception {
        open();
        // A device-info answer with bandType 0 must disconnect and forget the bracelet, the same
        // end state as a manual unbind.
        bracelet.bandType = 0;
        // Asks for that answer through the activity's static service reference.
        DupMainActivity.mService.getDeviceInfo();
        idle();
        assertFalse(bracelet.connected);
        assertEquals("", db().getBleDeviceInfo().getBleDeviceAddress());
        assertTrue(shown(R.id.llDeviceSearch));
    }
}
