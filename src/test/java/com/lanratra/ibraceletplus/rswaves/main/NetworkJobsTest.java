/*
 * Exercises DupMainActivity's network work against a VendorServer, whose request log, stored
 * positions and uploads the tests inspect. The jobs are weather fetched for a position and pushed
 * to the bracelet, member profile and fitness download, history upload, dial file download and
 * dial thumbnails on the Device tab. setUp clears the server, binds the bracelet under MAC and
 * turns on its weather function; start builds the activity, which launches these jobs. Many finish
 * on other threads, so tests poll with HostRun.waitFor or pause in settle before checking. asked
 * counts logged requests by prefix, so a prefix must be specific enough.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTabHost;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.rswaves.service.SampleBleService;
import com.lanratra.ibraceletplus.rswaves.util.SysUtil;
import com.lanratra.stubs.server.VendorServer;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Weather, account download, history upload, dial files and dial thumbnails, with the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private static final String MAC = "C0:A1:B2:C3:D4:E5";
    /**
     * Reference dial files compared byte for byte in same; KF0101 is dialProductType followed by
     * dialProductId.
     */
    private static final File DIALS = new File("stubs/data/dialinfo/KF0101");
    private VendorServer server;
    private SimulatedBracelet bracelet;
    private IBraceletplusSQLiteHelper db;

    @Before
    public void setUp() throws Exception {
        server = HostRun.server();
        // Clearing first keeps requests and positions from earlier runs out of the counts.
        server.clear();
        HostRun.host();
        HostRun.bindBracelet("RSWaveS", MAC);
        bracelet = HostRun.bracelet();
        bracelet.functions[2] = true; // weather
        db = HostRun.db();
    }

    private DupMainActivity start() {
        DupMainActivity main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        HostRun.idle();
        return main;
    }

    private static void locate(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Feeds the fix through Robolectric's LocationManager shadow, stamped with the current
        // time.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    private long asked(String request) {
        // Matches by prefix, so a shorter path also counts requests for longer paths under it.
        return server.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    private static void settle() throws InterruptedException {
        // A fixed half-second pause for background threads, then the main looper is drained; it
        // waits on no condition.
        Thread.sleep(500);
        HostRun.idle();
    }

    // the bracelet asks for weather again (key 5) at a new position; true when it got weather
    private boolean weatherAgain(double lat, double lon) throws InterruptedException {
        // Cleared so the wait below only succeeds on a new push.
        bracelet.weather = null;
        locate(lat, lon);
        bracelet.pressKey(5);
        return HostRun.waitFor(() -> bracelet.weather != null);
    }

    @Test
    public void positionGivesWeatherKeyThenWeatherOnBraceletReusedNearAndFresh() throws Exception {
        locate(22.55, 114.05);
        DupMainActivity main = start();
        assertTrue(HostRun.waitFor(() -> bracelet.weather != null));
        settle();
        // The first uploaded position holds the coordinates as strings under lat and long.
        assertEquals("22.55", server.positions().get(0).getString("lat"));
        assertEquals("114.05", server.positions().get(0).getString("long"));
        assertEquals(3, bracelet.weather.size());
        assertEquals(28, bracelet.weather.get(0).getCurT()); // the nearest station's forecast
        assertEquals(31, bracelet.weather.get(0).getHighT());
        // Baseline fetch count, so later steps can check exactly how many more fetches were made.
        long fetched = asked("GET /ronaldo-weather");

        assertTrue(weatherAgain(22.56, 114.05)); // 1.1 km away: the saved weather
        // Each key press still uploads the position, but no new weather is fetched.
        assertEquals(2, server.positions().size());
        assertEquals(fetched, asked("GET /ronaldo-weather"));

        // Backdating the saved timestamp by 61 minutes makes the cache stale; commit writes it
        // before the next key press.
        main.getSharedPreferences("WeatherInfo", Context.MODE_PRIVATE).edit()
                .putString("timestamp", String.valueOf(System.currentTimeMillis() - 61 * 60 * 1000)).commit();
        assertTrue(weatherAgain(22.56, 114.05)); // older than an hour: fetched again
        assertEquals(fetched + 1, asked("GET /ronaldo-weather"));

        assertTrue(weatherAgain(39.9, 116.4)); // far away: fetched again
        assertEquals(fetched + 2, asked("GET /ronaldo-weather"));
        // The far position gets a different forecast, with current temperature 12.
        assertEquals(12, bracelet.weather.get(0).getCurT());
    }

    @Test
    public void zeroPositionUploadsNothing() throws Exception {
        // A fix at 0, 0 is never uploaded.
        locate(0, 0);
        start();
        locate(22.55, 114.05); // the location client still listens
        assertTrue(HostRun.waitFor(() -> bracelet.weather != null));
        // Only the later real fix reaches the server.
        assertEquals(1, server.positions().size());
        assertEquals("22.55", server.positions().get(0).getString("lat"));
    }

    @Test
    public void uploadAnsweredBeforeTheBraceletServiceIsBoundStillFetchesWeather() throws Exception {
        // Binding to SampleBleService fails, so weather is fetched but never reaches the bracelet.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), SampleBleService.class));
        locate(22.55, 114.05);
        start();
        // Waits for exactly one weather fetch before checking that nothing was pushed.
        assertTrue(HostRun.waitFor(() -> asked("GET /ronaldo-weather") == 1));
        settle();
        assertNull(bracelet.weather);
    }

    @Test
    public void refusedUploadSendsNoWeather() throws Exception {
        locate(95, 114.05); // no such latitude: the server answers another error_code
        start();
        assertTrue(HostRun.waitFor(() -> asked("POST /ronaldo-dc") == 1));
        settle();
        // No position is kept and no weather request carrying a key is made.
        assertTrue(server.positions().isEmpty());
        assertNull(bracelet.weather);
        // The pattern matches a weather GET whose key query parameter is made of word characters.
        assertEquals(0, server.requests().stream().filter(r -> r.matches("GET /ronaldo-weather\\?key=\\w+.*")).count());
    }

    @Test
    public void memberDataDownloadedAtStart() throws Exception {
        db.addRunningData("memberid", "10001");
        start();
        File head = new File(SysUtil.createSDCardDir("/RSWaveS/imgs"), "headimg.jpg");
        // Polls until three records are stored and the head image file is not empty.
        assertTrue(HostRun.waitFor(() -> sport("10001").size() == 3 && head.length() > 0));
        assertEquals("Lin Ma", db.getRunningData("nickname", ""));
        assertEquals("1", db.getRunningData("Gender", ""));
        assertEquals("172.0", db.getRunningData("Height", ""));
        assertEquals("65.5", db.getRunningData("Weight", ""));
        assertEquals("70", db.getRunningData("StepStride", ""));
        assertEquals("1990-05-20", db.getRunningData("Birthday", ""));
        // The saved headimg.jpg must equal the server's head.png byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/member/10001/head.png").toPath()), Files.readAllBytes(head.toPath()));
        for (SportHistoryItem item : sport("10001")) {
            // Downloaded records are marked synced with 1.
            assertEquals(1, item.getSync());
        }
        // The third record in query order has 8200 steps and is stored with the walk mode.
        assertEquals(8200, sport("10001").get(2).getStep());
        assertEquals(CommonAttributes.mode_walk_id, sport("10001").get(2).getType());
    }

    @Test
    public void fitnessItemThatFailsLeavesNoTransactionOpen() throws Exception {
        db.addRunningData("memberid", "10002"); // its second record's step is no number
        start();
        assertTrue(HostRun.waitFor(() -> "Bo Li".equals(db.getRunningData("nickname", ""))));
        settle();
        // A failing record must not leave the database inside a transaction, and none of that
        // member's records are kept.
        assertFalse(db.getWritableDatabase().inTransaction());
        assertTrue(sport("10002").isEmpty());
    }

    private ArrayList<SportHistoryItem> sport(String mid) {
        // Widest type and time ranges, so every record of the member for MAC is returned.
        return db.querySportHistory(mid, MAC, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, Long.MAX_VALUE);
    }

    @Test
    public void noMemberNothingAsked() throws Exception {
        // A fresh history record exists, yet with no member id nothing is posted to the member
        // endpoint.
        bracelet.addHistory(0, 1, System.currentTimeMillis() / 1000, 1000, 40);
        start();
        settle();
        assertEquals(0, asked("POST /ronaldo-member"));
        assertEquals("", db.getRunningData("nickname", ""));
    }

    @Test
    public void syncedRecordsUploadedAndMarked() throws Exception {
        db.addRunningData("memberid", "10001");
        long now = System.currentTimeMillis() / 1000;
        bracelet.addHistory(0, 1, now - 60, 1234, 40);
        bracelet.addHistory(0, 2, now - 90, 1, 0);
        start();
        // Waits until uploads arrive and no unsynced local records remain.
        assertTrue(HostRun.waitFor(() -> !server.uploads().isEmpty() && db.querySportHistoryLocal("10001").isEmpty()));
        List<JSONObject> ups = server.uploads();
        // Upload order is not fixed, so the step record is picked by its step value and the other
        // is the sleep one.
        JSONObject up = ups.get(0).getInt("step") == 1234 ? ups.get(0) : ups.get(1);
        JSONObject sleep = ups.get(0) == up ? ups.get(1) : ups.get(0);
        assertEquals(1234, up.getInt("step"));
        assertEquals("1 2", up.getInt("mode") + " " + sleep.getInt("mode"));
        // mac_id is MAC without colons.
        assertEquals("C0A1B2C3D4E5", up.getString("mac_id"));
        assertEquals("10001", up.getString("memberid"));
        // The stored record from the last two minutes is marked synced.
        assertEquals(1, db.querySportHistory("10001", MAC, Integer.MIN_VALUE, Integer.MAX_VALUE, now - 120, now).get(0).getSync());
    }

    @Test
    public void dialFilesMissingOrChangedDownloaded() throws Exception {
        bracelet.functions[25] = true; // dial
        bracelet.dialProductType = "KF01";
        bracelet.dialProductId = "01";
        String dir = SysUtil.createSDCardDir("/RSWaveS/firmware");
        // dial1 is an exact copy, dial2 holds other bytes, dial3 and dial4 are absent; the missing
        // and changed files must be fetched.
        Files.copy(new File(DIALS, "dial1.bin").toPath(), new File(dir, "dial1.bin").toPath());
        Files.write(new File(dir, "dial2.bin").toPath(), new byte[]{1, 2, 3});
        start();
        // Images are saved under the server name with a .pmg suffix added.
        File img = new File(SysUtil.createSDCardDir("/RSWaveS/dailimgs"));
        assertTrue(HostRun.waitFor(() -> same("dial2.bin", new File(dir, "dial2.bin")) && same("dial4.bin", new File(dir, "dial4.bin"))
                && same("dial2.png", new File(img, "dial2.png.pmg")) && same("dial4.png", new File(img, "dial4.png.pmg"))));
        assertTrue(same("dial3.bin", new File(dir, "dial3.bin")));
        assertTrue(same("dial3.png", new File(img, "dial3.png.pmg")));
        // Nothing under the dial1 path is requested and no image is saved for it, since the local
        // file already matches.
        assertEquals(0, asked("GET /apps/smartband/keepfit/dialinfo/KF0101/dial1"));
        assertFalse(new File(img, "dial1.png.pmg").exists());
    }

    private static boolean same(String name, File local) {
        try {
            // Files.mismatch returns -1 only for identical files; any error counts as different so
            // waitFor keeps polling.
            return local.exists() && Files.mismatch(new File(DIALS, name).toPath(), local.toPath()) == -1;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void deviceTabShowsFirstThreeDialImages() throws Exception {
        bracelet.dialProductType = "KF01";
        bracelet.dialProductId = "01";
        DupMainActivity main = start();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        HostRun.idle();
        int[] ids = {R.id.dial_img_1, R.id.dial_img_2, R.id.dial_img_3};
        // Polls until each of the three image views holds a bitmap.
        assertTrue(HostRun.waitFor(() -> {
            for (int id : ids) {
                if (!(((ImageView) main.findViewById(id)).getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
            }
            return true;
        }));
        for (int id : ids) {
            // Each thumbnail is decoded 48 pixels wide.
            assertEquals(48, ((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap().getWidth());
        }
        for (int i = 1; i <= 3; i++) {
            assertTrue(asked("GET /apps/smartband/keepfit/dialinfo/KF0101/dial" + i + ".png") > 0);
        }
        // Only the first three images are requested; dial4.png never is.
        assertEquals(0, asked("GET /apps/smartband/keepfit/dialinfo/KF0101/dial4.png"));
    }
}
