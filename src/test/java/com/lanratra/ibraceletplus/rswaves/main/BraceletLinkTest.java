/*
 * Checks DupMainActivity against the simulated bracelet bound under MAC. It covers connection
 * state, settings sent on authorisation, live readings, day-by-day history sync with weather and
 * upload, key presses, and a MAC no bracelet answers. setUp() reruns the host set-up before each
 * test, so every test starts with a fresh bracelet and database, and start() then builds the
 * activity and idles. Results come from the bracelet's fields, from rows and running data in the
 * database, and from broadcasts matched by the end of their action.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import static com.lanratra.ibraceletplus.rswaves.HostRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.location.*;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import com.lanratra.ibraceletplus.rswaves.camera.CameraActivity;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.List;
import java.util.stream.Collectors;

/** DupMainActivity with the bracelet stand-in: link, settings, live data, history sync, keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BraceletLinkTest.Calls.class)
public class BraceletLinkTest {
    static final String MAC = "C0:11:22:33:44:55";
    private SimulatedBracelet bracelet;

    /**
     * Replaces TelecomManager's call handling so the call keys can be checked: each call appends
     * to done, giving "end " then "answer" in the order they ran.
     */
    @Implements(TelecomManager.class)
    public static class Calls extends ShadowTelecomManager {
        /**
         * Static, so it outlives a test; setUp() empties it.
         */
        static String done = "";

        @Implementation
        public boolean endCall() {
            done += "end ";
            return true;
        }

        @Implementation
        protected void acceptRingingCall() {
            done += "answer";
        }
    }

    @Before
    public void setUp() throws Exception {
        bracelet = boundBracelet();
        Calls.done = "";
    }

    /** The host with the bracelet stand-in bound as the stored bracelet. */
    static SimulatedBracelet boundBracelet() throws Exception {
        host();
        bindBracelet("RSWaveS", MAC);
        SimulatedBracelet bracelet = bracelet();
        // Hardware and firmware versions that liveDataStoredAndBroadcast expects joined as
        // K1A00100V123.
        bracelet.hardVersion = "K1A00100";
        bracelet.firVersion = 123;
        return bracelet;
    }

    static DupMainActivity start() {
        DupMainActivity main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Matches by the end of the action, so the prefix does not matter. String.valueOf turns a null
     * action into "null" instead of throwing.
     */
    static List<Intent> sent(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> String.valueOf(i.getAction()).endsWith(action)).collect(Collectors.toList());
    }

    static Intent last(String action) {
        List<Intent> all = sent(action);
        return all.get(all.size() - 1);
    }

    /**
     * Counts heart rows for MAC of the given type over the whole range from 0 to Long.MAX_VALUE.
     */
    static int heartRows(int type) {
        return db().queryHeart("", MAC, type, 0, Long.MAX_VALUE).size();
    }

    static String runningData(String key) {
        return db().getRunningData(key, "");
    }

    static int tones() {
        return ShadowToneGenerator.getPlayedTones().size();
    }

    @Test
    public void reconnectsAndAntiLostSounds() {
        start();
        assertTrue(bracelet.connected);
        // A linked bracelet shows as state 2, both in running data and in the last state
        // broadcast.
        assertEquals("2", runningData("cur_ble_state"));
        assertEquals(2, last("BLESTATECHANGED_BROADCAST").getIntExtra("state", -1));
        int tones = tones();
        // With the per-MAC lost flag true, a disconnect plays exactly one tone.
        db().addRunningData("P_ENABLE_LOST" + MAC, "true");
        bracelet.disconnectBt(false);
        assertEquals(tones + 1, tones());
    }

    @Test
    public void authorisationSendsSettings() {
        // Settings are stored before start() so they are already in place when the app sends them
        // to the bracelet.
        db().addRunningData("FUNCTION_TIME", "true");
        db().addRunningData("P_ENABLE_TIME_24", "1");
        db().addRunningData("Height", "181");
        db().addRunningData("P_GOAL_STEP", "9000");
        start();
        assertEquals(1, bracelet.hourFormat);
        assertEquals(181, bracelet.userProfile.getHeight());
        // The expected age is the current year minus 1990.
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1990, bracelet.userProfile.getAge());
        assertEquals(9000, bracelet.goalStep);
        // Five alarms both reach the bracelet and are stored for MAC.
        assertEquals(5, bracelet.alarms.size());
        assertEquals(5, db().queryAlarmInfos(1, MAC).size());
        assertEquals(0, bracelet.idleTime[0] + bracelet.reminders.get(1)[0] + bracelet.reminders.get(2)[0]);
        assertEquals("22 8", bracelet.deviceProfile.getQuiteStartHour() + " " + bracelet.deviceProfile.getQuiteEndHour());
        assertFalse(bracelet.deviceProfile.isEnableQuite() || bracelet.autoHeart);
        assertArrayEquals(new int[]{0, 0, 23, 59, 60, 2}, bracelet.autoHeartMode);
    }

    @Test
    public void liveDataStoredAndBroadcast() {
        bracelet.otaInfo = "{\"versionCode\":\"KF0101__V124\",\"force\":1}";
        start();
        assertEquals("80", runningData("P_TEMP_BATTERY" + MAC));
        assertEquals(80, last("BATTERYDATA_BROADCAST").getIntExtra("battery", 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("K1A00100V123", db().getBleDeviceInfo().getNickname());
        assertEquals("K1A00100V123", last("DEVICE_FIRMWARE_VERSION").getStringExtra("version"));
        bracelet.steps = 1234;
        bracelet.distance = 900;
        bracelet.calories = 55;
        bracelet.pushCurSportData();
        assertEquals("1234 900 55", runningData("P_TEMP_STEP" + MAC) + " " + runningData("P_TEMP_DISTANCE" + MAC) + " " + runningData("P_TEMP_CALORIE" + MAC));
        bracelet.pushSenserData(1, 75, 70);
        bracelet.pushSensorData(0, 120, 80, 98, 30);
        bracelet.pushTemperatureData(3610, 3650);
        assertEquals(1, sent("WALK_DATA_BROADCAST").size());
        assertEquals(75, last("SENSORDATA_BROADCAST").getIntExtra("data", 0));
        assertEquals(120, last("BLOOD_DATA_BROADCAST").getIntExtra("systolic", 0));
        assertEquals(3650, last("TEMPERATURE_DATA_BROADCAST").getIntExtra("bodyTemp", 0));
        // Across types 1, 4, 13, 15 and 16, the three pushes leave five heart rows in total.
        assertEquals(5, heartRows(1) + heartRows(4) + heartRows(13) + heartRows(15) + heartRows(16));
    }

    @Test
    public void historyDayByDayThenWeatherAndUpload() throws Exception {
        var server = server();
        server.clear();
        db().addRunningData("memberid", "10001");
        db().addRunningData("Latitude", "22.5");
        db().addRunningData("Longitude", "114.0");
        // Weather is stored with the same coordinates and the current time as its timestamp, and
        // the bracelet is expected to receive its curT of 25.
        RuntimeEnvironment.getApplication().getSharedPreferences("WeatherInfo", Context.MODE_PRIVATE).edit()
                .putString("lWeatherJson", "[{\"curT\":25}]").putString("latitude", "22.5")
                .putString("longitude", "114.0").putString("timestamp", "" + System.currentTimeMillis()).commit();
        long now = System.currentTimeMillis() / 1000;
        // One record two days back and one a minute back. The sync is expected to send eight
        // SYNC_DATA_END broadcasts and to leave P_SYNC_HISTORY_DAY at 0.
        bracelet.addHistory(2, 1, now - 2 * 86400, 500, 0);
        bracelet.addHistory(0, 1, now - 60, 700, 0);
        start();
        assertEquals(8, sent("SYNC_DATA_END").size());
        assertEquals("0", runningData("P_SYNC_HISTORY_DAY"));
        assertEquals(25, bracelet.weather.get(0).getCurT());
        // Uploads reach the server from other threads, so waitFor polls for up to 10 s until two
        // have arrived.
        assertTrue(waitFor(() -> server.uploads().size() == 2));
    }

    @Test
    public void braceletKeys() {
        DupMainActivity main = start();
        int tones = tones();
        bracelet.pressKey(1);
        assertEquals(tones + 1, tones());
        bracelet.pressKey(4);
        bracelet.pressKey(8);
        // Keys 4 and then 8 end a call and answer one, in that order.
        assertEquals("end answer", Calls.done);
        Location here = new Location("gps");
        here.setLatitude(22.5);
        here.setLongitude(114.1);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);
        db().addRunningData("FUNCTION_WEATHER", "true");
        // With a last known GPS location and the weather function on, key 5 stores the location's
        // latitude.
        bracelet.pressKey(5);
        idle();
        assertEquals("22.5", runningData("Latitude"));
        bracelet.pressKey(0x10);
        bracelet.pressKey(0x20);
        bracelet.pressKey(0x40);
        // 85, 87 and 88 are KeyEvent's media play/pause, next and previous codes. Keys 0x10, 0x20
        // and 0x40 each lead to two MEDIA_BUTTON broadcasts.
        assertEquals("[85, 85, 87, 87, 88, 88]", sent("MEDIA_BUTTON").stream()
                .map(i -> ((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode())
                .collect(Collectors.toList()).toString());
        bracelet.pressKey(0x42);
        assertEquals(1, sent("CLOSE_CAMERA_BROADCAST").size());
        // Clearing the queue makes the next started intent the one that key 0x41 causes.
        shadowOf(main).clearNextStartedActivities();
        bracelet.pressKey(0x41);
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownMacAndZeroReadings() {
        // With the bracelet list empty, the stored MAC finds no device, so there is no link and
        // the state is 0.
        bracelet.bracelets.clear();
        start();
        assertFalse(bracelet.connected);
        assertEquals("0", runningData("cur_ble_state"));
        bracelet.pushSenserData(1, 0, 0);
        bracelet.pushSensorData(0, 0, 0, 0, 0);
        // Zero readings produce neither broadcasts nor heart rows.
        assertTrue(sent("SENSORDATA_BROADCAST").isEmpty() && sent("BLOOD_DATA_BROADCAST").isEmpty());
        assertEquals(0, heartRows(1) + heartRows(4));
    }
}
