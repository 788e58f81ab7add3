/*
 * Drives one ECG recording screen: it starts signal processing and the scrolling wave view once
 * the window gets focus, lets the user start and stop a timed recording, and shows live heart
 * figures. Commands never call the signal code directly; each goes out as a broadcast holding a
 * function name and one integer through sendEcgFunction. Results come back as broadcasts handled
 * by broadcastReceiver, which is registered in initData and unregistered in onDestroy. isTest says
 * whether a recording runs and blocks leaving the screen. bFocus makes the receiver skip most data
 * while the screen is not in front, and each sample is both drawn and buffered as text in groups
 * of 256.
 */
package com.lanratra.ibraceletplus.rswaves.ecg;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.gaoxin.ndk.EcgInfo;
import com.gaoxin.ndk.ReportData;
import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.util.DateUtil;
import com.lanratra.ibraceletplus.rswaves.widget.DialogPicker;
import com.lanratra.ibraceletplus.rswaves.widget.MyEcgSurfaceView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EcgXtTestActivity extends BaseActivity {
    @BindView(R.id.ivBack)
    ImageView ivBack;
    @BindView(R.id.svEcg1)
    MyEcgSurfaceView svEcg1;
    @BindView(R.id.bTest)
    Button bTest;
    @BindView(R.id.tvHint)
    TextView tvHint;
    @BindView(R.id.tvRecrodTime)
    TextView tvRecrodTime;
    @BindView(R.id.tvNewRecord)
    TextView tvNewRecord;
    /**
     * Guards initEcg so its start steps run once, although onWindowFocusChanged calls it on every
     * focus change, gained or lost.
     */
    private boolean bInitEcg = false;
    /**
     * True from onResume until onPause; while false the receiver returns early on hint, info and
     * report broadcasts.
     */
    private boolean bFocus = true;
    /**
     * Filled from the new-record-save broadcast and handed to the history screen; stays empty
     * until the first save arrives, and may become null if that broadcast carries no session id.
     */
    private String sessionid = "";
    private ArrayList<Integer> alRaw = new ArrayList<>();
    @BindView(R.id.sbBaseCForder)
    SeekBar sbBaseCForder;
    @BindView(R.id.tvBaseCForder)
    TextView tvBaseCForder;
    @BindView(R.id.sbBaseCFcuff)
    SeekBar sbBaseCFcuff;
    @BindView(R.id.tvBaseCFcuff)
    TextView tvBaseCFcuff;
    @BindView(R.id.sAuto)
    Switch sAuto;
    @BindView(R.id.pbTime)
    ProgressBar pbTime;

    @OnClick(R.id.tvNewRecord)
    public void onClickNewRecord() {
        // 跳转到查看最新测量记录
        Intent intent = new Intent(getActivity(), EcgHistoryActivity.class);
        // If no record was saved yet, this passes the empty initial value.
        intent.putExtra("sessionid", sessionid);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Hardware back and the back icon both go through exitActivity, so both follow the same
        // recording rule.
        exitActivity();
    }

    @OnClick(R.id.ivBack)
    public void onClickBack() {
        Log.i(TAG, "onClickBack " + isTest);
        exitActivity();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change; only the window-height command repeats each time, the rest
        // is guarded by bInitEcg.
        initEcg();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecg_xt_test);
        // Must run before initView and initData, which use the bound views.
        ButterKnife.bind(this);
        setStatusEcg();
        initView();
        initData();
    }

    /**
     * While a recording runs, only a notice is shown and its button does nothing, so the screen
     * stays; otherwise everything is stopped before finishing.
     */
    private void exitActivity() {
        if (isTest) {
            new DialogPicker(this).showDialog(getString(R.string.Ecg_testing),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, false);
        } else {
            stopThread();
            finish();
        }
    }

    /**
     * Stops the recording, then the DSP, then the drawing thread, then turns ECG mode off on the
     * service when one exists; a RemoteException is only printed, so finish still follows.
     */
    private void stopThread() {
        sendEcgFunction("stopXtRecord", 0);
        sendEcgFunction("stopDSP", 0);
        svEcg1.stopThread();
        try {
            if (DupMainActivity.mService != null) {
                // Mirrors setEcgMode(true, 1) in initEcg.
                DupMainActivity.mService.setEcgMode(false, 1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        //下划线
        tvNewRecord.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNewRecord.getPaint().setAntiAlias(true);//抗锯齿

        // The value is sent only when the finger lifts, not on each progress step, so one drag
        // gives one broadcast and the label changes at the same moment.
        sbBaseCForder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seek, int pos, boolean arg2) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int pos = seek.getProgress();
                Log.i(TAG, "baseCForder " + pos);
                sendEcgFunction("setFilterBaseCForder", pos);
                tvBaseCForder.setText(String.valueOf(pos));
            }
        });
        // Same one-broadcast-per-drag rule as the order slider, for the cuff filter value.
        sbBaseCFcuff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seek, int pos, boolean arg2) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
                int pos = seek.getProgress();
                Log.i(TAG, "baseCFcuff " + pos);
                sendEcgFunction("setFilterBaseCFcuff", pos);
                tvBaseCFcuff.setText(String.valueOf(pos));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration made from onCreate through initData.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bFocus = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        bFocus = true;
    }

    /**
     * Registers one receiver for all seven actions it handles; they arrive on the main thread, so
     * the handlers can touch views.
     */
    private void initData() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanratra.ibraceletplus.rswavesBLESTATECHANGED_BROADCAST");
        filter.addAction("com.lanratra.ibraceletplus.rswavesECG_DATA_BROADCAST");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_ECG_CALLBACK_RECEIVE_ECG_INFO");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_ECG_GET_REPORT_DATA");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER_FINISH");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_ECG_NEW_RECORD_SAVE");
        // From API 33 the receiver is registered not exported, so broadcasts from other apps do
        // not reach it; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
    }

    private void initEcg() {
        // Set on every call, before the drawing thread is started below.
        svEcg1.speed = 256;
        Log.i(TAG, "svEcg1.getHeight() " + svEcg1.getHeight());
        // The view height is re-sent on each focus change, so the DSP side always has the latest
        // value.
        sendEcgFunction("setWindowHeight", svEcg1.getHeight());
        if (!bInitEcg) {
            // Clearing the buffers and countEcg makes a new session start again at group 0.
            alEcg.clear();
            alHeart.clear();
            countEcg = 0;
            // Whole seconds; for example 12345 ms gives 12.
            timestamp = System.currentTimeMillis() / 1000;
            sendEcgFunction("startDSP", 0);
            try {
                if (DupMainActivity.mService != null) {
                    DupMainActivity.mService.setEcgMode(true, 1);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The drawing thread starts only after startDSP and ECG mode have been requested.
            svEcg1.startThread();
            bInitEcg = true;
        }
    }

    @OnCheckedChanged(R.id.sAuto)
    void OnCheckedChangedsAuto(CompoundButton buttonView, boolean ischecked) {
        // Switch on sends 2, off sends 1, as the selectFilter argument.
        sendEcgFunction("selectFilter", ischecked ? 2 : 1);
    }

    @OnClick(R.id.bTest)
    public void onClickbTest() {
        Log.i(TAG, "onClick " + isTest);
        if (isTest) {
            stopTest();
        } else {
            startTest();
        }
    }

    /**
     * Marks the recording as running before the tip dialog appears; the record command is sent
     * right away, without waiting for the dialog.
     */
    private void startTest() {
        bTest.setText(R.string.Chest_Main_Stop);
        tvRecrodTime.setVisibility(View.VISIBLE);
        tvNewRecord.setText("");
        tvNewRecord.setVisibility(View.INVISIBLE);
        isTest = true;
        new DialogPicker(this).showDialog(getString(R.string.Chest_Record_Tip),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, false);
        // Integer steps of timeInterval; for example, with a timeout constant of 60, timeTest is
        // 60000 + 50000 + 999 = 110999, and 110999 / 1000 - 0 gives a maximum of 110.
        pbTime.setMax(timeTest / timeInterval - timeLost);
        bCount = true;
        sendEcgFunction("startXtRecord", 0);
    }

    /**
     * Commands that take no argument send 0 in val1; the broadcast is fire-and-forget, so results
     * only return through the receiver.
     */
    private void sendEcgFunction(String name, int val1) {
        Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_ECG_FUNCTION");
        intent.putExtra("function_name", name);
        intent.putExtra("val1", val1);
        sendBroadcast(intent);
    }

    /**
     * Stops only the recording; the DSP and the drawing thread keep running until stopThread.
     */
    private void stopTest() {
        tvHint.setVisibility(View.GONE);
        tvRecrodTime.setVisibility(View.INVISIBLE);
        bTest.setText(R.string.Chest_Main_Start);
        isTest = false;
        sendEcgFunction("stopXtRecord", 0);
    }

    @OnClick(R.id.ivGuide)
    public void onIvGuideClick() {
        startActivity(new Intent(getActivity(), EcgGuideActivity.class));
    }

    // ecg
    @BindView(R.id.tvHeart)
    TextView tvHeart;
    @BindView(R.id.tvFastBeatTimes)
    TextView tvFastBeatTimes;
    @BindView(R.id.tvSlowBeatTimes)
    TextView tvSlowBeatTimes;
    @BindView(R.id.tvBeatStopTimes)
    TextView tvBeatStopTimes;
    @BindView(R.id.tvVescTimes)
    TextView tvVescTimes;
    @BindView(R.id.tvPvcTimes)
    TextView tvPvcTimes;
    @BindView(R.id.tvReport)
    TextView tvReport;
    /**
     * Counts samples since initEcg and picks which 256-sample group each one joins.
     */
    private int countEcg = 0;
    /**
     * Each entry holds up to 256 samples as text, each followed by ECG_SPLIT; alHeart runs in
     * step, holding the heart rate at the time of each sample.
     */
    private ArrayList<String> alEcg = new ArrayList<>();
    private ArrayList<String> alHeart = new ArrayList<>();
    /**
     * Last values put on screen; each new info is compared with these so a view changes only when
     * its value changes or stays at zero.
     */
    private int heart = 0;
    private int fastBeatTimes = 0;
    private int slowBeatTimes = 0;
    private int beatStopTimes = 0;
    private int vescTimes = 0;
    private int pvcTimes = 0;

    private boolean isTest = false;
    private int timeLost = 0;
    @BindView(R.id.tvCountDown)
    TextView tvCountDown;
    private int startIntervalDuration = 50000;
    /**
     * Field initializers run in order, so timeLost (0) and startIntervalDuration are already set
     * here.
     */
    private int timeTest = (timeLost + CommonAttributes.ECG_XT_REC_TIMEOUT_SEC) * 1000 + startIntervalDuration + 999; // 记录时长
    private int timeInterval = 1000;
    private boolean bCount = false;
    private int progress = 0;
    private long timestamp = 0;

    private void createReport(ReportData data) {
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER": {
                    // Seconds since the recording began, narrowed to int for formatting.
                    long recordSeconds = intent.getLongExtra("recordtime", 0);
                    String strTime = DateUtil.secToTime((int) recordSeconds);
                    tvRecrodTime.setText(strTime);
                    Log.i(TAG, "Activity receive record time: " + strTime);
                    break;
                }
                case "com.lanratra.ibraceletplus.rswavesACTION_ECG_RECORD_TIMER_FINISH": {
                    Log.i(TAG, "onFinish");
                    // The controls are reset whether or not the screen is in front.
                    stopTest();
                    if (!bFocus) {
                        return;
                    }
                    break;
                }
                case "com.lanratra.ibraceletplus.rswavesBLESTATECHANGED_BROADCAST": {
                    // A missing state extra defaults to disconnected, so such a broadcast also
                    // stops everything.
                    int connectionState = intent.getIntExtra("state", BluetoothProfile.STATE_DISCONNECTED);
                    if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        stopThread();
                        new DialogPicker(EcgXtTestActivity.this).showDialog(getString(R.string.state_disconnected),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only confirming the dialog closes the screen.
                                        finish();
                                    }
                                }, false);
                    }
                    break;
                }
                case "com.lanratra.ibraceletplus.rswavesECG_DATA_BROADCAST": {
                    if (!bFocus) {
                        return;
                    }
                    // State 1 shows the leave hint; any other value, including a missing extra
                    // read as 0, hides it.
                    int status = intent.getIntExtra("state", 0);
                    if (status == 1) {
                        tvHint.setTextSize(18.0f);
                        tvHint.setText(R.string.ecg_hint_leave);
                        tvHint.setVisibility(View.VISIBLE);
                    } else {
                        tvHint.setVisibility(View.GONE);
                    }
                    break;
                }
                case "com.lanratra.ibraceletplus.rswavesACTION_ECG_NEW_RECORD_SAVE": {
                    // Seconds from the broadcast, shadowing the field of the same name; for
                    // example 90 becomes 90000 ms for Date.
                    long timestamp = intent.getLongExtra("timestamp", 0);
                    sessionid = intent.getStringExtra("sessionid");
                    long timeLong = timestamp * 1000;
                    Date date = new Date(timeLong);
                    final String strTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
                    Log.i(TAG, "save a new record: " + strTime + "(" + timestamp + ")");
                    tvNewRecord.setVisibility(View.VISIBLE);
                    SpannableString spannableString = new SpannableString(getString(R.string.Chest_Main_New_Record)
                            + ": " + strTime + " >>>");
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    // Underlines the whole label, matching the paint underline set in initView.
                    spannableString.setSpan(underlineSpan, 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    tvNewRecord.setText(spannableString);
                    break;
                }
                case "com.lanratra.ibraceletplus.rswavesACTION_ECG_CALLBACK_RECEIVE_ECG_INFO": {
                    if (!bFocus) {
                        return;
                    }
                    // Checked before the cast so a broadcast without info is skipped.
                    if (intent.getSerializableExtra("ecgInfo") == null) {
                        return;
                    }
                    EcgInfo ecgInfo = (EcgInfo) intent.getSerializableExtra("ecgInfo");
                    double baseFilterData = intent.getDoubleExtra("baseFilterData", 0);
                    int ecgSample = ecgInfo.ecgSample;
                    int tmpHeart = ecgInfo.heartRate;
                    // Changed value shows the number; unchanged zero shows "--"; unchanged
                    // non-zero leaves the view. Example: rates 72, 0, 0 show "72", then "0", then
                    // "--".
                    if (tmpHeart != heart) {
                        heart = ecgInfo.heartRate;
                        tvHeart.setText(String.valueOf(heart));
                    } else {
                        if (tmpHeart == 0) {
                            heart = ecgInfo.heartRate;
                            tvHeart.setText("--");
                        }
                    }
                    // The same changed/zero rule is applied to each of the five event counts
                    // below.
                    int tmpFastBeatTimes = ecgInfo.fastBeatTimes;
                    if (tmpFastBeatTimes != fastBeatTimes) {
                        fastBeatTimes = ecgInfo.fastBeatTimes;
                        tvFastBeatTimes.setText(String.valueOf(fastBeatTimes));
                    } else {
                        if (tmpFastBeatTimes == 0) {
                            fastBeatTimes = ecgInfo.fastBeatTimes;
                            tvFastBeatTimes.setText("--");
                        }
                    }
                    int tmpSlowBeatTimes = ecgInfo.slowBeatTimes;
                    if (tmpSlowBeatTimes != slowBeatTimes) {
                        slowBeatTimes = ecgInfo.slowBeatTimes;
                        tvSlowBeatTimes.setText(String.valueOf(slowBeatTimes));
                    } else {
                        if (tmpSlowBeatTimes == 0) {
                            slowBeatTimes = ecgInfo.slowBeatTimes;
                            tvSlowBeatTimes.setText("--");
                        }
                    }
                    int tmpBeatStopTimes = ecgInfo.beatStopTimes;
                    if (tmpBeatStopTimes != beatStopTimes) {
                        beatStopTimes = ecgInfo.beatStopTimes;
                        tvBeatStopTimes.setText(String.valueOf(beatStopTimes));
                    } else {
                        if (tmpBeatStopTimes == 0) {
                            beatStopTimes = ecgInfo.beatStopTimes;
                            tvBeatStopTimes.setText("--");
                        }
                    }
                    int tmpVescTimes = ecgInfo.vescTimes;
                    if (tmpVescTimes != vescTimes) {
                        vescTimes = ecgInfo.vescTimes;
                        tvVescTimes.setText(String.valueOf(vescTimes));
                    } else {
                        if (tmpVescTimes == 0) {
                            vescTimes = ecgInfo.vescTimes;
                            tvVescTimes.setText("--");
                        }
                    }
                    int tmpPvcTimes = ecgInfo.pvcTimes;
                    if (tmpPvcTimes != pvcTimes) {
                        pvcTimes = ecgInfo.pvcTimes;
                        tvPvcTimes.setText(String.valueOf(pvcTimes));
                    } else {
                        if (tmpPvcTimes == 0) {
                            pvcTimes = ecgInfo.pvcTimes;
                            tvPvcTimes.setText("--");
                        }
                    }
                    // samples are grouped 256 per string entry
                    if (countEcg % 256 == 0) {
                        alEcg.add("");
                        alHeart.add("");
                    }
                    int groupIndex = countEcg / 256;
                    String tmpEcg = alEcg.get(groupIndex);
                    tmpEcg += ecgSample + CommonAttributes.ECG_SPLIT;
                    alEcg.set(groupIndex, tmpEcg);
                    String tmpOneHeart = alHeart.get(groupIndex);
                    // Uses heart after the update above, so each sample gets the rate from the
                    // same info.
                    tmpOneHeart += heart + "" + CommonAttributes.ECG_SPLIT;
                    alHeart.set(groupIndex, tmpOneHeart);
                    // The wave shows the filtered value, while the raw sample goes only to the
                    // text buffer.
                    svEcg1.setData(baseFilterData);
                    countEcg++;
                    break;
                }
                case "com.lanratra.ibraceletplus.rswavesACTION_ECG_GET_REPORT_DATA":
                    Log.i(TAG, "Activity receive ACTION_ECG_GET_REPORT_DATA");
                    // Report data is also ignored while the screen is not in front.
                    if (!bFocus) {
                        return;
                    }
                    ReportData data = (ReportData) intent.getSerializableExtra("reportData");
                    createReport(data);
                    break;
            }
        }
    };

}
