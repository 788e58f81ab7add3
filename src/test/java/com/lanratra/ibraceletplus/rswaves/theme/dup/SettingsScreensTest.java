/*
 * Drives the settings screens against a SimulatedBracelet under Robolectric. Each test opens a
 * screen, sets its widgets as a user would, presses save and then checks the fields the bracelet
 * object recorded. connect runs before every test: it enables three entries of bracelet.functions,
 * binds the bracelet under MAC and builds DupMainActivity, whose tabs hold the entries. The save
 * tests loop twice. The first pass checks what was sent on save, then clears those fields and
 * calls reconnect, so the second pass only succeeds if the screens also stored the values for the
 * next connection. The click, started and tab helpers call HostRun.idle after acting, so
 * assertions follow their results.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTabHost;

import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.ota.OtaActivity;
import com.sxr.sdk.ble.keepfit.aidl.DeviceProfile;
import com.sxr.sdk.ble.keepfit.aidl.UserProfile;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Used to bind and to reconnect, and appended to the P_ENABLE_LOST key, so the anti-lost
     * setting is read per bracelet.
     */
    private static final String MAC = "AA:BB:CC:00:00:01";
    private DupMainActivity main;
    /**
     * The object the tests inspect: its fields hold what the app last sent, and tests null or
     * clear them to catch a resend.
     */
    private SimulatedBracelet bracelet;

    @Before
    public void connect() throws Exception {
        HostRun.host();
        bracelet = HostRun.bracelet();
        bracelet.functions[3] = true;   // hour format
        bracelet.functions[4] = true;   // anti-lost
        bracelet.functions[20] = true;  // reminders
        HostRun.bindBracelet("Band", MAC);
        // setup() takes the activity through create, start and resume, so its tabs exist once this
        // returns.
        main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        HostRun.idle();
    }

    /** The next connection: initParam sends what the screens saved. */
    private void reconnect() {
        // Tests clear the fields they check before calling this, so any value found afterwards was
        // sent on this connection.
        bracelet.connectBt("Band", MAC);
        HostRun.idle();
    }

    /**
     * Builds the screen without an intent, which suits screens that need no extras; the alarm
     * editor and user info screens are instead built from the intent that started them.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        HostRun.idle();
    }

    private static Intent started(Activity from, int id) {
        // Drains intents left by earlier clicks, so the one returned below is the one this click
        // started; without it a stale intent could come back.
        while (shadowOf(from).getNextStartedActivity() != null) {
        }
        click(from, id);
        return shadowOf(from).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        // Throws ClassCastException if id names a view that is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void setTime(Activity activity, int id, int hour, int minute) {
        // Only sets the picker, with no click or idle; the screens read it when save is pressed.
        TimePicker picker = activity.findViewById(id);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    private void tab(int index) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        HostRun.idle();
    }

    @Test
    public void entriesOpenTheirScreens() {
        tab(2);
        // entries and screens are parallel arrays: the click at position i must start the screen
        // at position i.
        int[] entries = {R.id.tvNotify, R.id.tvAlarm, R.id.tvSedentary, R.id.tvMedicine, R.id.tvDrink, R.id.tvMore};
        Class<?>[] screens = {NotifyActivity.class, AlarmClockActivity.class, AlarmSedentaryInfoActivity.class,
                AlarmPillActivity.class, AlarmDrinkActivity.class, SettingMoreActivity.class};
        for (int i = 0; i < entries.length; i++) {
            Intent intent = started(main, entries[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Building each screen from the intent that started it and checking it is not
            // finishing shows it accepted that intent.
            assertFalse(Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup().get().isFinishing());
        }
        // Its own entries are checked only by the intent they start, not by opening those screens.
        SettingMoreActivity more = open(SettingMoreActivity.class);
        assertEquals(QuiteModeActivity.class.getName(), started(more, R.id.tvQuite).getComponent().getClassName());
        assertEquals(HeartrateTestActivity.class.getName(), started(more, R.id.tvHeartrate).getComponent().getClassName());
        assertEquals(OtaActivity.class.getName(), started(more, R.id.tvOta).getComponent().getClassName());
    }

    @Test
    public void alarmListAndEditorSaveAndSend() {
        ActivityController<AlarmClockActivity> list = Robolectric.buildActivity(AlarmClockActivity.class).setup();
        HostRun.idle();
        ListView lvAlarm = list.get().findViewById(R.id.lvAlarm);
        // Five alarms are listed before any edit, and the first shows 09:00 on Workdays.
        assertEquals(5, lvAlarm.getCount());
        assertEquals("09:00", text(lvAlarm.getChildAt(0), R.id.tvTitle));
        assertEquals("Workdays", text(lvAlarm.getChildAt(0), R.id.tvStarttime));

        // The switch sends enable 1 at once, with no save button.
        lvAlarm.getChildAt(0).findViewById(R.id.sbEnable).performClick();
        assertEquals(1, bracelet.alarms.get(0).enable);

        // Opens the editor for row 1; the started intent is handed to the editor built next.
        lvAlarm.performItemClick(lvAlarm.getChildAt(1), 1, lvAlarm.getItemIdAtPosition(1));
        Intent edit = shadowOf(list.get()).getNextStartedActivity();
        AlarmClockInfoActivity info = Robolectric.buildActivity(AlarmClockInfoActivity.class, edit).setup().get();
        setTime(info, R.id.tpAlarm, 7, 30);
        // Each click inverts one box. The result 0b1100000 is 96, bits 5 and 6, which the list
        // shows as Sat Sun, so the editor opened with the other five days ticked.
        for (int id : new int[]{R.id.cbMon, R.id.cbTue, R.id.cbWed, R.id.cbThu, R.id.cbFri, R.id.cbSat, R.id.cbSun}) {
            click(info, id);
        }
        click(info, R.id.bSave);
        // Save both sends the alarm and finishes the editor.
        assertTrue(info.isFinishing());
        assertEquals(7, bracelet.alarms.get(1).hour);
        assertEquals(30, bracelet.alarms.get(1).minute);
        assertEquals(0b1100000, bracelet.alarms.get(1).weekly);

        // Pausing and resuming the list makes it read the alarms again; lvAlarm is still the same
        // view.
        list.pause().resume();
        HostRun.idle();
        assertEquals("07:30", text(lvAlarm.getChildAt(1), R.id.tvTitle));
        assertEquals("Sat Sun", text(lvAlarm.getChildAt(1), R.id.tvStarttime));

        // Emptied so that the five alarms counted after reconnect must come from what the screens
        // stored, including the switch and the edit.
        bracelet.alarms.clear();
        reconnect();
        assertEquals(5, bracelet.alarms.size());
        assertEquals(1, bracelet.alarms.get(0).enable);
        assertEquals(7, bracelet.alarms.get(1).hour);
        assertEquals(0b1100000, bracelet.alarms.get(1).weekly);
    }

    /**
     * Also accepts the drink and pill screens because they extend AlarmSedentaryInfoActivity; the
     * start time is always 10:15.
     */
    private static void saveReminder(Class<? extends AlarmSedentaryInfoActivity> screen, boolean on, int minutes) {
        Activity activity = open(screen);
        ((Switch) activity.findViewById(R.id.sEnable)).setChecked(on);
        ((NumberPicker) activity.findViewById(R.id.npSnooze)).setValue(minutes);
        setTime(activity, R.id.tpStart, 10, 15);
        click(activity, R.id.bSave);
    }

    @Test
    public void remindersSaveAndSend() {
        saveReminder(AlarmSedentaryInfoActivity.class, true, 45);
        saveReminder(AlarmDrinkActivity.class, true, 60);
        saveReminder(AlarmPillActivity.class, true, 120);
        for (int pass = 0; pass < 2; pass++) {
            // Minutes are sent as seconds: 45 × 60 = 2700, 60 × 60 = 3600 and 120 × 60 = 7200. The
            // 10 and 15 are the start set in saveReminder, and 17:00 is never set by the test.
            // Drink is kept under key 1 and pill under key 2.
            assertArrayEquals(new int[]{2700, 10, 15, 17, 0}, bracelet.idleTime);
            assertArrayEquals(new int[]{3600, 10, 15, 17, 0, 1, 1}, bracelet.reminders.get(1));
            assertArrayEquals(new int[]{7200, 10, 15, 17, 0, 2, 2}, bracelet.reminders.get(2));
            // Nulling and clearing makes the second pass prove that reconnect resends the stored
            // values.
            bracelet.idleTime = null;
            bracelet.reminders.clear();
            reconnect();
        }

        // Switching a reminder off still sends it, with 0 in the first slot.
        saveReminder(AlarmSedentaryInfoActivity.class, false, 45);
        assertEquals(0, bracelet.idleTime[0]);
        saveReminder(AlarmPillActivity.class, false, 120);
        assertEquals(0, bracelet.reminders.get(2)[0]);
    }

    @Test
    public void moreSettingsQuietModeAndHeartRateSaveAndSend() {
        SettingMoreActivity more = open(SettingMoreActivity.class);
        // Each click toggles a switch; the checks expect hourFormat 1 and antiLost true
        // afterwards.
        click(more, R.id.sTime24);
        click(more, R.id.sLost);
        assertTrue(bracelet.antiLost);
        // Stored under a key ending in the bracelet's MAC; "false" is only the default for an
        // absent key.
        assertEquals("true", HostRun.db().getRunningData("P_ENABLE_LOST" + MAC, "false"));

        QuiteModeActivity quite = open(QuiteModeActivity.class);
        click(quite, R.id.sEnable);
        // Light is clicked once and ends false while vibrate stays true, so both start on in this
        // screen.
        click(quite, R.id.sLight);
        setTime(quite, R.id.tpStart, 23, 0);
        click(quite, R.id.bSave);

        HeartrateTestActivity heart = open(HeartrateTestActivity.class);
        click(heart, R.id.sEnable);
        ((NumberPicker) heart.findViewById(R.id.npSnooze)).setValue(30);
        click(heart, R.id.bSave);

        for (int pass = 0; pass < 2; pass++) {
            assertEquals(1, bracelet.hourFormat);
            DeviceProfile quiet = bracelet.deviceProfile;
            assertTrue(quiet.isEnableQuite());
            assertEquals(23, quiet.getQuiteStartHour());
            // The test never sets the end hour, so 8 is the screen's default.
            assertEquals(8, quiet.getQuiteEndHour());
            assertTrue(quiet.isEnableVibrate());
            assertFalse(quiet.isEnableLight());
            assertTrue(bracelet.autoHeart);
            // 30 is the snooze set above; the test sets none of the other values.
            assertArrayEquals(new int[]{0, 0, 23, 59, 30, 2}, bracelet.autoHeartMode);
            bracelet.hourFormat = 0;
            bracelet.deviceProfile = null;
            bracelet.autoHeart = false;
            reconnect();
        }
    }

    @Test
    public void meTabGoalAndUserInfoSaveAndSend() {
        tab(3);
        TextView tvGoal = main.findViewById(R.id.tvGoal);
        // 4000 is the goal before any change.
        assertEquals("4000", tvGoal.getText().toString());
        click(main, R.id.llGoal);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        assertEquals("6000", tvGoal.getText().toString());

        Intent intent = started(main, R.id.tvUserInfo);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        ((EditText) info.findViewById(R.id.etNickname)).setText("Ann");
        click(info, R.id.rbFemale);
        ((NumberPicker) info.findViewById(R.id.npHeight)).setValue(180);
        ((NumberPicker) info.findViewById(R.id.npWeight)).setValue(70);
        ((DatePicker) info.findViewById(R.id.dpBirthday)).updateDate(2000, 4, 6);
        click(info, R.id.rbUs);
        click(info, R.id.bSave);
        assertEquals("2000-05-06", HostRun.db().getRunningData("Birthday", ""));

        for (int pass = 0; pass < 2; pass++) {
            assertEquals(6000, bracelet.goalStep);
            UserProfile profile = bracelet.userProfile;
            assertEquals(180, profile.getHeight());
            assertEquals(70, profile.getWeight());
            // After rbFemale the profile holds gender 0, and after rbUs distance unit 1.
            assertEquals(0, profile.getGender());
            assertEquals(1, profile.getDistanceUnit());
            bracelet.goalStep = 0;
            bracelet.userProfile = null;
            reconnect();
        }
        // Leaving and reopening tab 3 makes it show the nickname saved by the user info screen.
        tab(0);
        tab(3);
        assertEquals("Ann", ((TextView) main.findViewById(R.id.tvNickname)).getText().toString());
    }
}
