/*
 * Connects broadcasts to the DSP proxy. Command broadcasts switch the proxy and its filters on and
 * off. Raw-data broadcasts are fed to it one value at a time while bDsp is set. Every EcgInfo the
 * proxy calls back with is broadcast again. While bRecord is set those callbacks are also kept in
 * alRecord, and a main-looper timer broadcasts the elapsed seconds. The record ends on the timer's
 * last tick or on stopXtRecord, and either way goes through saveRecord. saveRecord writes the
 * samples, the session and the record in one transaction, then announces the new session and the
 * report.
 */
package com.lanratra.ibraceletplus.rswaves.ecg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gaoxin.ndk.EcgInfo;
import com.gaoxin.ndk.ReportData;
import com.gaoxin.proxy.cb.EcgCallBackInterface;
import com.gaoxin.proxy.controller.EcgDspProxy;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.bean.EcgHistory2;
import com.lanratra.ibraceletplus.rswaves.bean.EcgRecord2;
import com.lanratra.ibraceletplus.rswaves.bean.EcgSession2;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Runs the ECG test screen's commands (ACTION_ECG_FUNCTION: function_name, val1) on a DSP, feeds
 * it the bracelet's ECG values while it is on and sends each result back; a record started by
 * startXtRecord runs up to ECG_XT_REC_TIMEOUT_SEC seconds (or until stopXtRecord) and is saved as
 * session, record and samples.
 */
public class EcgFunctionReceiver extends BroadcastReceiver implements EcgCallBackInterface {
    private String TAG = getClass().getSimpleName();
    private Context context;
    private EcgDspProxy ecgDspProxy = new EcgDspProxy();
    private IBraceletplusSQLiteHelper iBraceletplusHelper = IBraceletplusSQLiteHelper.getInstance();
    /**
     * Bound to the main looper, so timer ticks, and the saveRecord they trigger, run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Gates the raw-data feed: values that arrive while it is false are dropped, not queued.
     */
    private boolean bDsp = false;
    /**
     * True from startXtRecord until saveRecord clears it; callbacks are collected only in that
     * span.
     */
    private boolean bRecord = false;
    /**
     * Seconds counted by timer ticks since the record began; it becomes the session length.
     */
    private long recordTime = 0;
    /**
     * Record start in epoch seconds, shared by the session start, the record id and the saved
     * broadcast.
     */
    private long timestamp = 0;
    private ArrayList<EcgInfo> alRecord = new ArrayList<EcgInfo>();

    /**
     * Registers itself on construction, so the caller owns this instance's lifetime. Both actions
     * arrive on this one receiver and are told apart in onReceive, and the DSP calls its results
     * back to receiveEcgInfo.
     */
    public EcgFunctionReceiver(Context context) {
        this.context = context;
        ecgDspProxy.setEcgCallBack(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_ECG_FUNCTION");
        filter.addAction("com.lanratra.ibraceletplus.rswavesECG_DATA_BROADCAST");
        // From Android 13 a runtime receiver must declare whether other apps may reach it; this
        // one is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Raw samples return early, so the command switch below only ever sees function
        // broadcasts.
        if ("com.lanratra.ibraceletplus.rswavesECG_DATA_BROADCAST".equals(intent.getAction())) {
            int[] values = intent.getIntArrayExtra("values");
            if (bDsp && values != null) {
                for (int value : values) {
                    ecgDspProxy.parseEcgRawDataByInt(value);
                }
            }
            return;
        }
        String name = intent.getStringExtra("function_name");
        // A missing val1 reads as 0, so the setters receive 0 rather than being skipped.
        int val1 = intent.getIntExtra("val1", 0);
        Log.i(TAG, "function " + name + " " + val1);
        // A name that matches no case is ignored.
        switch (name) {
            case "startDSP":
                ecgDspProxy.startDSP();
                bDsp = true;
                break;
            case "stopDSP":
                ecgDspProxy.stopDSP();
                bDsp = false;
                break;
            case "setWindowHeight":
                ecgDspProxy.setWindowHeight(val1);
                break;
            case "setFilterBaseCForder":
                ecgDspProxy.setFilterBaseCForder(val1);
                break;
            case "setFilterBaseCFcuff":
                ecgDspProxy.setFilterBaseCFcuff(val1);
                break;
            case "selectFilter":
                ecgDspProxy.selectFilter(val1);
                break;
            case "startXtRecord":
                // the DSP starts over so that its report covers the record only
                ecgDspProxy.startDSP();
                bDsp = true;
                // Samples from an earlier record are dropped, and recordTime restarts at 0 so the
                // first tick reports 1.
                alRecord.clear();
                recordTime = 0;
                timestamp = System.currentTimeMillis() / 1000;
                bRecord = true;
                handler.postDelayed(timer, 1000);
                break;
            case "stopXtRecord":
                // Without a running record a stop does nothing, so repeated stops save only once.
                if (bRecord) {
                    // Removing the pending tick keeps the timer from saving the same record a
                    // second time.
                    handler.removeCallbacks(timer);
                    saveRecord();
                }
                break;
        }
    }

    /**
     * Ticks once a second. With a timeout of N, ticks 1 to N-1 each broadcast their count and
     * repost; tick N broadcasts N, sends the finish broadcast and saves.
     */
    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            recordTime++;
            Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER");
            intent.putExtra("recordtime", recordTime);
            context.sendBroadcast(intent);
            if (recordTime < CommonAttributes.ECG_XT_REC_TIMEOUT_SEC) {
                handler.postDelayed(timer, 1000);
            } else {
                context.sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER_FINISH"));
                saveRecord();
            }
        }
    };

    /**
     * bRecord is cleared first, so callbacks stop appending while the list is written out. An
     * empty record saves nothing and sends no broadcast.
     */
    private void saveRecord() {
        bRecord = false;
        if (alRecord.isEmpty()) {
            return;
        }
        String mid = iBraceletplusHelper.getRunningData("memberid", "");
        String macid = iBraceletplusHelper.getBleDeviceInfo().getBleDeviceAddress();
        ReportData reportData = ecgDspProxy.getReportData();
        EcgSession2 session = new EcgSession2();
        session.sessionid = UUID.randomUUID().toString();
        session.memberid = mid;
        session.macid = macid;
        session.count = 1;
        session.starttime = timestamp;
        // The end is the start plus the ticked seconds: a record started at t and stopped after 25
        // ticks ends at t+25.
        session.endtime = timestamp + recordTime;
        session.type = CommonAttributes.ECG_TYPE_XT;
        session.fasttimes = reportData.fastBeatTimes;
        session.slowtimes = reportData.slowBeatTimes;
        session.stoptimes = reportData.beatStopTimes;
        session.vesstimes = reportData.vescTimes;
        session.pvctimes = reportData.pvcTimes;
        EcgRecord2 ecgRecord = new EcgRecord2();
        // The id joins the member id, the device address and the start second as text.
        ecgRecord.ecgid = mid + macid + timestamp;
        ecgRecord.sessionid = session.sessionid;
        ecgRecord.memberid = mid;
        ecgRecord.macid = macid;
        ecgRecord.timestamp = timestamp;
        ecgRecord.adddate = timestamp;
        ecgRecord.type = CommonAttributes.ECG_TYPE_XT;
        ecgRecord.ecgdatacount = alRecord.size();
        ecgRecord.setReport(reportData);
        // One EcgHistory2 object is reused for every sample; only dataind and the sample fields
        // change between inserts.
        EcgHistory2 ecgHistory = new EcgHistory2();
        ecgHistory.ecgid = ecgRecord.ecgid;
        ecgHistory.sessionid = session.sessionid;
        int totalHeart = 0;
        int countHeart = 0;
        iBraceletplusHelper.getWritableDatabase().beginTransaction();
        for (int i = 0; i < alRecord.size(); i++) {
            EcgInfo info = alRecord.get(i);
            ecgHistory.dataind = i;
            ecgHistory.originSample = info.ecgSample;
            ecgHistory.procSample = info.processedEcgSample;
            ecgHistory.baseFilterData = info.baseFilterData;
            ecgHistory.heart = info.heartRate;
            iBraceletplusHelper.insertEcgHistory2(ecgHistory);
            // Only positive rates enter the summary, and heartmin uses 0 to mean not yet set.
            // Rates 70, 0, 80, 75 give count 3, total 225, min 70 and max 80.
            if (info.heartRate > 0) {
                countHeart++;
                totalHeart += info.heartRate;
                ecgRecord.heartmax = Math.max(ecgRecord.heartmax, info.heartRate);
                ecgRecord.heartmin = ecgRecord.heartmin == 0 ? info.heartRate : Math.min(ecgRecord.heartmin, info.heartRate);
            }
        }
        // Integer average, for example 225/3 = 75; it is 0 when no positive rate was seen.
        ecgRecord.heartavg = countHeart > 0 ? totalHeart / countHeart : 0;
        // The session and record are inserted after the loop because the record's heart summary is
        // computed in it.
        iBraceletplusHelper.insertSession2(session);
        iBraceletplusHelper.insertEcgRecord2(ecgRecord);
        iBraceletplusHelper.getWritableDatabase().setTransactionSuccessful();
        iBraceletplusHelper.getWritableDatabase().endTransaction();
        Log.i(TAG, "saveRecord " + session.sessionid + " " + alRecord.size());

        // Sent after the commit, so receivers find the rows already stored.
        Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_ECG_NEW_RECORD_SAVE");
        intent.putExtra("timestamp", timestamp);
        intent.putExtra("sessionid", session.sessionid);
        context.sendBroadcast(intent);
        intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_ECG_GET_REPORT_DATA");
        intent.putExtra("reportData", reportData);
        context.sendBroadcast(intent);
    }

    @Override
    public void receiveEcgInfo(EcgInfo info) {
        if (bRecord) {
            alRecord.add(info);
        }
        Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_ECG_CALLBACK_RECEIVE_ECG_INFO");
        intent.putExtra("ecgInfo", info);
        intent.putExtra("baseFilterData", info.baseFilterData);
        context.sendBroadcast(intent);
    }

    @Override
    public void receiveAutoFilterData(double dValue) {
    }

    @Override
    public void receiveBaseFilterData(double dValue) {
    }
}
