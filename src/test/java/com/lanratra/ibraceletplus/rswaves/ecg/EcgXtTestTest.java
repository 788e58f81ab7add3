/*
 * Walks EcgXtTestActivity through a whole session on the simulated bracelet. It covers opening
 * from the main list, live drawing and counters, the DSP controls, a manual record and the link to
 * it, a record that hits its time limit, and a disconnect. push() feeds bracelet ECG and reduces
 * the RECEIVE_ECG_INFO broadcasts to extremes, so each setting is checked by comparing extremes
 * before and after it. ok() answers the dialogs raised after Start, Back and the disconnect.
 */
package com.lanratra.ibraceletplus.rswaves.ecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gaoxin.ndk.EcgInfo;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.sxr.sdk.ble.keepfit.service.SimulatedBracelet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcgXtTestTest {
    private static final String MAC = "AA:BB:CC:00:00:23";
    private SimulatedBracelet bracelet;
    private EcgXtTestActivity ecg;

    /** Pushes the bracelet's ECG for about 4 s; the largest filtered and drawn values and the smallest filtered value. */
    private double[] push() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        sent.clear();
        for (int i = 0; i < 16; i++) {
            bracelet.pushEcg(0);
        }
        HostRun.idle();
        // Sentinels of ±1e9 lose to any real value. Index 0 holds the largest baseFilterData, 1
        // the largest processedEcgSample and 2 the smallest baseFilterData. If no broadcast
        // matches, the sentinels come back unchanged.
        double[] extremes = {-1e9, -1e9, 1e9};
        for (Intent intent : sent) {
            if ("com.lanratra.ibraceletplus.rswavesACTION_ECG_CALLBACK_RECEIVE_ECG_INFO".equals(intent.getAction())) {
                extremes[0] = Math.max(extremes[0], intent.getDoubleExtra("baseFilterData", 0));
                extremes[1] = Math.max(extremes[1], ((EcgInfo) intent.getSerializableExtra("ecgInfo")).processedEcgSample);
                extremes[2] = Math.min(extremes[2], intent.getDoubleExtra("baseFilterData", 0));
            }
        }
        return extremes;
    }

    private String text(int id) {
        return ((TextView) ecg.findViewById(id)).getText().toString();
    }

    /**
     * Needs a shown AlertDialog as the latest dialog. It clicks the positive button and idles the
     * looper so the click's work runs.
     */
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HostRun.idle();
    }

    @Test
    public void ecgTestDrawsCountsRecordsAndLinksToTheRecord() throws Exception {
        HostRun.host();
        bracelet = HostRun.bracelet();
        // Function flag 21, the ECG trace and the chunk size of 256 are all set before
        // DupMainActivity is built.
        bracelet.functions[21] = true;
        HostRun.bindBracelet("Band", MAC);
        bracelet.ecgValues = EcgHistoryTest.trace(600, EcgHistoryTest.repeat(192, 20));
        bracelet.ecgChunk = 256;
        DupMainActivity main = Robolectric.buildActivity(DupMainActivity.class).setup().get();
        HostRun.idle();
        ListView lvMain = main.findViewById(R.id.lvMain);
        // Clicks position 2, id 2, of the main list. Intents started before EcgXtTestActivity's
        // are skipped, and an empty queue would make the loop throw.
        lvMain.performItemClick(null, 2, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(EcgXtTestActivity.class.getName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        // Window focus is delivered after setup, as when the screen is really shown.
        ecg = Robolectric.buildActivity(EcgXtTestActivity.class, intent).setup().windowFocusChanged(true).get();
        HostRun.idle();
        assertTrue(bracelet.ecgMode);

        // the trace moves, heart rate and counters show, a repeated 0 as "--"
        double[] plain = push();
        // Raw samples sit around 2048, so a filtered maximum above 0 and a minimum below 0 show
        // the offset is gone.
        assertTrue(plain[0] > 0 && plain[2] < 0);
        assertEquals("80", text(R.id.tvHeart));
        assertEquals("--", text(R.id.tvFastBeatTimes));
        assertEquals("--", text(R.id.tvBeatStopTimes));

        // the switch and the sliders reach the DSP: smoothing lowers the drawn peak, a higher cut-off the filtered one
        ((Switch) ecg.findViewById(R.id.sAuto)).setChecked(true);
        assertTrue(push()[0] < plain[0] * 0.8);
        SeekBar sbBaseCFcuff = ecg.findViewById(R.id.sbBaseCFcuff);
        sbBaseCFcuff.setProgress(100);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it as a finished
        // drag would.
        shadowOf(sbBaseCFcuff).getOnSeekBarChangeListener().onStopTrackingTouch(sbBaseCFcuff);
        assertEquals("100", text(R.id.tvBaseCFcuff));
        assertTrue(push()[1] < plain[1] * 0.5);

        // Start: timer shown, back blocked; Stop saves and shows the link to the record
        ecg.findViewById(R.id.bTest).performClick();
        ok();
        assertEquals(View.VISIBLE, ecg.findViewById(R.id.tvRecrodTime).getVisibility());
        push();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper clock show as 00:02.
        assertEquals("00:02", text(R.id.tvRecrodTime));
        // Back during a record is answered with the dialog's positive button, yet the screen stays
        // open. The second click on bTest is what stops and saves.
        ecg.onBackPressed();
        ok();
        assertFalse(ecg.isFinishing());
        ecg.findViewById(R.id.bTest).performClick();
        HostRun.idle();
        assertEquals(View.VISIBLE, ecg.findViewById(R.id.tvNewRecord).getVisibility());
        assertTrue(text(R.id.tvNewRecord).startsWith(ecg.getString(R.string.Chest_Main_New_Record)));
        ecg.findViewById(R.id.tvNewRecord).performClick();
        intent = shadowOf(ecg).getNextStartedActivity();
        assertEquals(EcgHistoryActivity.class.getName(), intent.getComponent().getClassName());
        EcgHistoryActivity history = Robolectric.buildActivity(EcgHistoryActivity.class, intent).setup().get();
        ExpandableListView elvEcg = history.findViewById(R.id.elvEcg);
        // The history screen opened by the link expands its first group, which holds the single
        // new record.
        assertTrue(elvEcg.isGroupExpanded(0));
        assertEquals(1, elvEcg.getExpandableListAdapter().getChildrenCount(0));

        // the guide opens
        ecg.findViewById(R.id.ivGuide).performClick();
        assertEquals(EcgGuideActivity.class.getName(), shadowOf(ecg).getNextStartedActivity().getComponent().getClassName());

        // a record that runs to its end stops the test: Start shows again
        HostRun.idle();
        ecg.findViewById(R.id.bTest).performClick();
        ok();
        assertEquals(ecg.getString(R.string.Chest_Main_Stop), text(R.id.bTest));
        push();
        // A full limit's worth of clock ends the record by itself, and bTest goes back from Stop
        // to Start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CommonAttributes.ECG_XT_REC_TIMEOUT_SEC));
        assertEquals(ecg.getString(R.string.Chest_Main_Start), text(R.id.bTest));

        // a disconnect stops the ECG and closes the screen
        bracelet.disconnectBt(false);
        // After the disconnect the bracelet leaves ECG mode, and the dialog's positive button
        // closes the screen.
        HostRun.idle();
        assertFalse(bracelet.ecgMode);
        ok();
        assertTrue(ecg.isFinishing());
    }
}
