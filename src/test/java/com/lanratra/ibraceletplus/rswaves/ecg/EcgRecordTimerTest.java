/*
 * Drives ECG recording through broadcasts alone, with no activity. Function names start the DSP
 * and a timed record, a data broadcast feeds the samples, and the main looper's clock is moved
 * past the record's time limit. Results are read back from the broadcasts the app sent and from
 * the database.
 */
package com.lanratra.ibraceletplus.rswaves.ecg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.HostRun;
import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.bean.EcgRecord2;
import com.lanratra.ibraceletplus.rswaves.util.EcgUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EcgRecordTimerTest {
    private Application app = RuntimeEnvironment.getApplication();

    private void function(String name) {
        app.sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesACTION_ECG_FUNCTION").putExtra("function_name", name));
    }

    private List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    @Test
    public void recordEndsAfterItsTimeAndIsSaved() throws Exception {
        HostRun.reset();
        // getDsp() comes before any function broadcast, and startDSP comes before startXtRecord.
        // The samples are sent only after both.
        EcgUtil.getDsp();
        function("startDSP");
        function("startXtRecord");
        // Eleven beats 192 samples apart, 2320 samples in all, which the saved record reports as
        // 80 bpm.
        int[] values = EcgHistoryTest.trace(600, EcgHistoryTest.repeat(192, 10));
        app.sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesECG_DATA_BROADCAST").putExtra("values", values));
        // With a limit of T seconds, T − 1 seconds of clock give T − 1 ticks, one a second, and no
        // finish. The next 5 seconds pass the limit: the T-th tick carries recordtime T, and
        // exactly one finish is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(CommonAttributes.ECG_XT_REC_TIMEOUT_SEC - 1));
        assertEquals(CommonAttributes.ECG_XT_REC_TIMEOUT_SEC - 1, sent("com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER").size());
        assertEquals(0, sent("com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER_FINISH").size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals((long) CommonAttributes.ECG_XT_REC_TIMEOUT_SEC, sent("com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER")
                .get(CommonAttributes.ECG_XT_REC_TIMEOUT_SEC - 1).getLongExtra("recordtime", 0));
        assertEquals(1, sent("com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER_FINISH").size());
        // One RECEIVE_ECG_INFO broadcast per input sample, 2320 here.
        assertEquals(values.length, sent("com.lanratra.ibraceletplus.rswavesACTION_ECG_CALLBACK_RECEIVE_ECG_INFO").size());
        String sessionid = sent("com.lanratra.ibraceletplus.rswavesACTION_ECG_NEW_RECORD_SAVE").get(0).getStringExtra("sessionid");
        assertEquals(1, sent("com.lanratra.ibraceletplus.rswavesACTION_ECG_GET_REPORT_DATA").size());

        IBraceletplusSQLiteHelper helper = IBraceletplusSQLiteHelper.getInstance();
        EcgRecord2 record = helper.queryEcgRecords2(sessionid).get(0);
        assertEquals(CommonAttributes.ECG_TYPE_XT, record.type);
        assertEquals(80, record.heartRate);
        assertEquals(values.length, HostRun.samples(record.ecgid));
        // a stop after the end saves nothing more
        function("stopXtRecord");
        // The stop sent after the record ended leaves the one save as the only one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent("com.lanratra.ibraceletplus.rswavesACTION_ECG_NEW_RECORD_SAVE").size());
    }
}
