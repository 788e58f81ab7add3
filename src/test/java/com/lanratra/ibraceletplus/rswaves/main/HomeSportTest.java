/*
 * Checks the Home and Sport tabs after a history sync from a SimulatedBracelet whose records are
 * all placed relative to t0, local midnight today in seconds. history builds the bracelet and its
 * records before each test; start creates DupMainActivity, whose start-up sync pulls them into the
 * database. The tests then read the database through rows and queryHeart, and the screens through
 * fragment, row and day. ProgressView values are private, so field reads them by reflection. The
 * bound address is this file's own MAC constant, so bindBracelet and every query must use it.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.ecg.EcgXtTestActivity;
import com.lanratra.ibraceletplus.rswaves.util.DateUtil;
import com.lanratra.ibraceletplus.rswaves.widget.ProgressView;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeSportTest {
    private static final String MAC = "AA:BB:CC:00:00:09";
    /**
     * One hour in seconds; every record time is t0 plus or minus multiples of it.
     */
    private static final long H = 3600;
    private SimulatedBracelet bracelet;
    private DupMainActivity main;
    private long t0;

    @Before
    public void history() throws Exception {
        HostRun.host();
        bracelet = HostRun.bracelet();
        bracelet.functions[21] = true; // ECG (XT)
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // Milliseconds are never zeroed on the Calendar, but integer division by 1000 drops them.
        t0 = c.getTimeInMillis() / 1000;
        // Today's type 1 records: 1000 + 500 steps and 40 + 20 kcal, summed to 1500 steps and 60
        // kcal on the Home list.
        bracelet.addHistory(0, 1, t0 + 8 * H, 1000, 40);
        bracelet.addHistory(0, 1, t0 + 9 * H, 500, 20);
        // Type 2 records span t0 - H to t0 + 6H, the seven hours the Home list shows as sleep.
        bracelet.addHistory(0, 2, t0 - H, 1, 0);
        bracelet.addHistory(0, 2, t0 + H, 0x50, 0);
        bracelet.addHistory(0, 2, t0 + 3 * H, 1, 0);
        bracelet.addHistory(0, 2, t0 + 6 * H, 0, 0);
        // One type 3 record carrying 72, shown as 72 bpm.
        bracelet.addHistory(0, 3, t0 + 10 * H, 0, 72);
        // At t0 - 12H, noon of the previous day; its 2000 steps appear when day 1 is picked and on
        // the second walking row.
        bracelet.addHistory(1, 1, t0 - 12 * H, 2000, 0);
        // Two sessions today, counted as 2 sessions on Home and stored with types inside 100 to
        // 113.
        bracelet.addSport(0, t0 + 7 * H, 2, 3000);
        bracelet.addSport(0, t0 + 18 * H, 5, 0);
    }

    private void start() {
        main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        HostRun.idle();
    }

    private int rows(int from, int to) {
        // The empty first argument is the member id; the time range runs from 0 to two days after
        // t0.
        return HostRun.db().querySportHistory("", MAC, from, to, 0, t0 + 48 * H).size();
    }

    private <T> T fragment() {
        // Unchecked cast to whatever the caller assigns, so the fragment in flMain must be of that
        // type.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.flMain);
    }

    private static Object row(ListView list, int i, String key) {
        return ((Map) list.getAdapter().getItem(i)).get(key);
    }

    private static View day(FragmentMain home, int i) {
        // Lets the date RecyclerView lay out first; findViewHolderForAdapterPosition returns null
        // for a position not laid out, and the chained call would then fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return home.rvDate.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvDate);
    }

    private static Object field(Object o, String name) throws Exception {
        // Always looks the field up on ProgressView, whatever object is passed.
        Field f = ProgressView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void homeSyncsEachRecordOnceAndDeviceTabShowsIt() throws Exception {
        HostRun.bindBracelet("Band", MAC);
        start();
        // Three type 1 rows: two from today and one from the day before.
        assertEquals(3, rows(1, 1));
        assertEquals(4, rows(2, 2));
        assertEquals(2, rows(100, 113));
        assertEquals(1, HostRun.db().queryHeart("", MAC, 1, 0, t0 + 48 * H).size());
        long last = Long.parseLong(HostRun.db().getRunningData("P_LAST_TIME_SYNC" + MAC, "0"));
        // The saved last-sync time must be within a minute of now, and bSync must be false again
        // after the start-up sync.
        assertTrue(System.currentTimeMillis() / 1000 - last < 60);
        assertFalse(main.bSync);

        bracelet.connectBt("Band", MAC); // today again
        HostRun.idle();
        // The repeat sync records day 0, and the totals stay 9 rows and 1 heart record, so nothing
        // is stored twice.
        assertEquals("0", HostRun.db().getRunningData("P_SYNC_HISTORY_DAY", ""));
        assertEquals(3 + 4 + 2, rows(1, 2) + rows(100, 113));
        assertEquals(1, HostRun.db().queryHeart("", MAC, 1, 0, t0 + 48 * H).size());

        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        HostRun.idle();
        String shown = ((TextView) main.findViewById(R.id.tvDeviceSync)).getText().toString();
        // The Device tab shows the same saved time formatted by DateUtil; the text itself is the
        // failure message.
        assertTrue(shown, shown.endsWith(DateUtil.getDateString(new Date(last * 1000), 1, 4)));
    }

    @Test
    public void homeShowsStepsRingDaysAndValues() throws Exception {
        HostRun.bindBracelet("Band", MAC);
        start();
        FragmentMain home = fragment();
        // Live values pushed outside history sync go straight to the Home ring and labels.
        bracelet.steps = 2000;
        bracelet.distance = 1500;
        bracelet.calories = 80;
        bracelet.pushCurSportData();
        HostRun.idle();
        assertEquals("2000", field(home.pvStep, "mCount"));
        // 180 is half of 360 degrees, reached at 2000 steps.
        assertEquals(180f, (float) field(home.pvStep, "mProgressNext"), 0.01);
        assertEquals("1.50 km", home.tvDistance.getText().toString());
        assertEquals("80 kcal", home.tvCalorie.getText().toString());

        ListView list = home.lvMain;
        // 1500 steps and 60 kcal are the sums of today's two type 1 records; 0.90 km is the
        // distance given for 1500 steps.
        assertEquals("1500 steps  0.90 km  60 kcal", row(list, 0, "tvValue"));
        assertEquals("7h 00m", row(list, 1, "tvValue"));
        assertEquals("72 bpm", row(list, 3, "tvValue"));
        assertEquals("2 sessions", row(list, 5, "tvValue"));
        // Tapping a row switches it to a detail form: steps alone, and sleep split into deep and
        // light.
        list.performItemClick(null, 1, 1);
        assertEquals("1500 steps", row(list, 0, "tvValue"));
        // The seven sleep hours split into 2 deep and 5 light.
        assertEquals("Deep 2h 00m, light 5h 00m", row(list, 1, "tvValue"));

        // Day 1 holds only the 2000-step record; the picked day is drawn at full alpha and the
        // others at half.
        day(home, 1).performClick();
        assertEquals("2000 steps", row(list, 0, "tvValue"));
        assertEquals(1.0f, day(home, 1).getAlpha(), 0);
        assertEquals(0.5f, day(home, 0).getAlpha(), 0);

        // Day 3 has no records, so every row falls back to zero values.
        day(home, 3).performClick();
        assertEquals("0 steps", row(list, 0, "tvValue"));
        assertEquals("Deep 0h 00m, light 0h 00m", row(list, 1, "tvValue"));
        assertEquals("0 bpm", row(list, 3, "tvValue"));
        assertEquals("0/0 mmHg", row(list, 4, "tvValue"));
        assertEquals("0 sessions", row(list, 5, "tvValue"));

        assertEquals("Health", row(list, 2, "tvName"));
        // With the ECG function flag on, tapping Health must start EcgXtTestActivity; other
        // activities started at launch are skipped, and if none matches, the null intent ends the
        // loop with a failure.
        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(main).getNextStartedActivity();
        while (!opened.getComponent().getClassName().equals(EcgXtTestActivity.class.getName())) {
            opened = shadowOf(main).getNextStartedActivity();
        }
    }

    @Test
    public void sportShowsSessionsAndWalkingMonthsAndReloads() throws Exception {
        HostRun.bindBracelet("Band", MAC);
        start();
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        HostRun.idle();
        FragmentSport sport = fragment();
        assertEquals(2, sport.lvSport.getAdapter().getCount());
        assertEquals("Swimming", row(sport.lvSport, 0, "tvName"));
        assertEquals(4, row(sport.lvSport, 0, "mode"));
        // Building the swimming row hides its step count.
        View swim = sport.lvSport.getAdapter().getView(0, null, sport.lvSport);
        assertEquals(View.GONE, swim.findViewById(R.id.tvStep).getVisibility());
        View run = sport.lvSport.getAdapter().getView(1, swim, sport.lvSport); // the swimming row's view, recycled
        // Reusing that view for the other session must show the step count again, so getView
        // resets visibility on every call.
        assertEquals(View.VISIBLE, run.findViewById(R.id.tvStep).getVisibility());
        assertEquals("3000", ((TextView) run.findViewById(R.id.tvStep)).getText().toString());

        // One walking row per day with steps: today 1500, the day before 2000.
        assertEquals(2, sport.lvRun.getAdapter().getCount());
        assertEquals("1500 steps", row(sport.lvRun, 0, "tvStep"));
        assertEquals("2000 steps", row(sport.lvRun, 1, "tvStep"));
        // Compares the first seven characters of both date strings to tell whether t0 - H falls in
        // the same month as t0.
        boolean oneMonth = DateUtil.getDateString(new Date((t0 - H) * 1000), 1, 0).substring(0, 7)
                .equals(DateUtil.getDateString(new Date(t0 * 1000), 1, 0).substring(0, 7));
        // In one month, the first row carries the total 0.90 + 1.20 = 2.10 km (2000 steps at the
        // rate of 0.90 km per 1500) and the second row's total is empty.
        assertEquals(oneMonth ? "2.10 km" : "0.90 km", row(sport.lvRun, 0, "tvDistanceTotal"));
        assertEquals(oneMonth, "".equals(row(sport.lvRun, 1, "tvDistanceTotal")));

        // A third session is synced by reconnecting, but the list only grows once onActivityResult
        // with REQUEST_RUN and RESULT_OK reloads it.
        bracelet.addSport(0, t0 + 12 * H, 1, 800);
        bracelet.connectBt("Band", MAC);
        HostRun.idle();
        main.onActivityResult(CommonAttributes.REQUEST_RUN, Activity.RESULT_OK, null);
        assertEquals(3, sport.lvSport.getAdapter().getCount());
    }

    @Test
    public void noBraceletOrRunningSyncStartsNone() throws Exception {
        start();
        // With no bracelet bound, a state 2 broadcast must start no history sync, so
        // P_SYNC_HISTORY_DAY stays unset and the default comes back.
        main.sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesBLESTATECHANGED_BROADCAST").putExtra("state", 2));
        HostRun.idle();
        assertEquals("none", HostRun.db().getRunningData("P_SYNC_HISTORY_DAY", "none"));

        HostRun.bindBracelet("Band", MAC);
        // A sync already marked as running makes the connect start no second one, so no rows are
        // stored.
        main.bSync = true;
        bracelet.connectBt("Band", MAC);
        HostRun.idle();
        assertEquals("none", HostRun.db().getRunningData("P_SYNC_HISTORY_DAY", "none"));
        assertEquals(0, rows(1, 113));
    }
}
