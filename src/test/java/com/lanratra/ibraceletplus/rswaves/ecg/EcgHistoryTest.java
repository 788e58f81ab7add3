/*
 * Checks how EcgHistoryActivity reads ECG parts from the simulated bracelet, stores them as
 * sessions and records, and lists them; also checks the guide screen. trace() builds the synthetic
 * signals, triangular beats at chosen spacings on a slow drift around 2048, from which the app
 * derives heart rates and pause counts. Progress comes from the ECG_PROGRESS broadcasts the app
 * sends, and results come from the database through HostRun.
 */
package com.lanratra.ibraceletplus.rswaves.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.bean.EcgRecord2;
import com.lanratra.ibraceletplus.rswaves.bean.EcgSession2;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcgHistoryTest {
    private static final String MAC = "AA:BB:CC:00:00:07";

    /** A trace with a beat at sample 100 and then one after each gap (in samples). */
    static int[] trace(int amplitude, int... gaps) {
        // The length is 400 plus all gaps, so the last beat, at 100 plus all gaps, has 300 samples
        // after it. For example, gaps 192, 192 give 784 samples with beats at 100, 292 and 484.
        int length = 400;
        for (int gap : gaps) {
            length += gap;
        }
        int[] samples = new int[length];
        for (int i = 0; i < length; i++) {
            // Drift of amplitude/15 around 2048 with a 1024-sample period; amplitude 600 gives
            // ±40.
            samples[i] = 2048 + (int) (amplitude / 15.0 * Math.sin(2 * Math.PI * i / 1024));
        }
        int pos = 100;
        for (int n = 0; n <= gaps.length; n++) {
            for (int k = -4; k <= 4; k++) {
                // Each beat is a 9-sample triangle. With amplitude 600, k = 0 adds 600, ±1 adds
                // 450, ±2 adds 300, ±3 adds 150 and ±4 adds 0, using integer division.
                samples[pos + k] += amplitude * (4 - Math.abs(k)) / 4;
            }
            // gaps.length + 1 beats are drawn; the last step adds 0 because no beat follows.
            pos += n < gaps.length ? gaps[n] : 0;
        }
        return samples;
    }

    /**
     * Builds a gap list of times copies of gap. For example, repeat(192, 10) passed to trace()
     * gives eleven beats and 2320 samples.
     */
    static int[] repeat(int gap, int times) {
        int[] gaps = new int[times];
        java.util.Arrays.fill(gaps, gap);
        return gaps;
    }

    /**
     * A null sessionid is still put as an extra, with a null value. Idling after setup lets the
     * work posted during start-up run before the test reads the screen.
     */
    private EcgHistoryActivity open(String sessionid) {
        EcgHistoryActivity history = Robolectric.buildActivity(EcgHistoryActivity.class,
                new Intent().putExtra("sessionid", sessionid)).setup().get();
        HostRun.idle();
        return history;
    }

    /**
     * Returns the last ECG_PROGRESS broadcast sent, or null when there was none.
     */
    private Intent lastProgress() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = null;
        for (Intent intent : sent) {
            if ("com.lanratra.ibraceletplus.rswaves.ECG_PROGRESS".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void historyScreenReadsTheBraceletsEcgAndSavesIt() throws Exception {
        HostRun.host();
        HostRun.bindBracelet("Band", MAC);
        // 8 beats 80 a minute, a pause of 2.7 s, 8 beats more
        int[] samples = trace(600, 192, 192, 192, 192, 192, 192, 192, 700, 192, 192, 192, 192, 192, 192, 192, 192);
        // The samples total 3980: 400, plus fifteen 192-sample gaps, plus one of 700. 192 samples
        // per beat is 80 bpm at 256 samples a second, and 700 samples is the 2.7 s pause that is
        // expected to count as one stop.
        HostRun.bracelet().addEcgHistory(1700000000L, samples);
        // DupMainActivity is set up before the history screen opens, as on the phone.
        Robolectric.buildActivity(DupMainActivity.class).setup();
        EcgHistoryActivity history = open(null);
        // A finished read leaves 100 as the last progress value.
        assertEquals(100f, lastProgress().getFloatExtra("progress", 0), 0);
        assertEquals(1, lastProgress().getIntExtra("state", 0));

        ArrayList<EcgSession2> sessions = HostRun.db().querySessions2("");
        assertEquals(1, sessions.size());
        assertEquals(1, sessions.get(0).stoptimes);
        ArrayList<EcgRecord2> records = HostRun.db().queryEcgRecords2(sessions.get(0).sessionid);
        assertEquals(1, records.size());
        EcgRecord2 record = records.get(0);
        assertEquals(80, record.heartavg);
        assertEquals(80, record.heartmax);
        assertEquals(80, record.heartmin);
        assertEquals(80, record.heartRate);
        assertEquals(1, record.stoptimes);
        assertEquals(0, record.fasttimes + record.slowtimes + record.pvctimes);
        // Every sample of the part is stored, one row each.
        assertEquals(samples.length, HostRun.samples(record.ecgid));
        ExpandableListView elvEcg = history.findViewById(R.id.elvEcg);
        assertEquals(1, elvEcg.getExpandableListAdapter().getGroupCount());
        assertEquals(View.GONE, history.findViewById(R.id.llProgress).getVisibility());

        // opened again, at that session: the bracelet has nothing newer (0 parts), nothing is saved
        history = open(sessions.get(0).sessionid);
        // Opening at the saved session reads again but adds no session.
        assertEquals(100f, lastProgress().getFloatExtra("progress", 0), 0);
        assertEquals(1, HostRun.db().querySessions2("").size());
        elvEcg = history.findViewById(R.id.elvEcg);
        assertTrue(elvEcg.isGroupExpanded(0));
        View child = elvEcg.getExpandableListAdapter().getChildView(0, 0, true, null, elvEcg);
        assertEquals("80 bpm (80–80)", ((TextView) child.findViewById(R.id.tvHeart)).getText().toString());
    }

    @Test
    public void eachPartIsSavedWithItsOwnSamplesAndProgressInPercent() throws Exception {
        HostRun.host();
        HostRun.bindBracelet("Band", MAC);
        int[] first = trace(600, 192, 192);
        int[] second = trace(600, 192, 192, 192, 192);
        HostRun.bracelet().addEcgHistory(1700000000L, first);
        HostRun.bracelet().addEcgHistory(1700000100L, second);
        Robolectric.buildActivity(DupMainActivity.class).setup();
        open(null);
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getIntExtra("state", 0) == 2 && "com.lanratra.ibraceletplus.rswaves.ECG_PROGRESS".equals(intent.getAction())) {
                // With two parts, the first state 2 broadcast reports 50, one part of two; only
                // that first one is checked.
                assertEquals(50f, intent.getFloatExtra("progress", 0), 0);
                break;
            }
        }
        for (EcgSession2 session : HostRun.db().querySessions2("")) {
            EcgRecord2 record = HostRun.db().queryEcgRecords2(session.sessionid).get(0);
            // Each session's record is matched to its part by timestamp. The first part has 784
            // samples (3 beats) and the second 1168 (5 beats), so swapped samples would show in
            // the counts.
            int[] part = record.timestamp == 1700000000L ? first : second;
            assertEquals(part.length, HostRun.samples(record.ecgid));
        }
        assertEquals(2, HostRun.db().querySessions2("").size());
    }

    @Test
    public void guideShowsHowToTakeTheEcg() throws Exception {
        // Only reset() runs here; the guide is built without the host set-up.
        HostRun.reset();
        EcgGuideActivity guide = Robolectric.buildActivity(EcgGuideActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        guide.getWindow().getDecorView().findViewsWithText(found, guide.getString(R.string.ecg_guide_step3),
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
