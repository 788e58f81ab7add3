/*
 * Builds an expandable list of the member's sessions. Each group shows a session's start time and
 * record count, and each child shows a record's time with its heart average, minimum and maximum.
 * Opening the screen also asks the service for bracelet recordings newer than the latest normal
 * session from this device, and shows the progress panel only when connected. The progress
 * receiver lives as long as the activity, rebuilds the whole list on each saved or final step, and
 * hides the panel at the end.
 */
package com.lanratra.ibraceletplus.rswaves.ecg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.adapter.SimpleExpandableListAdapterEcg;
import com.lanratra.ibraceletplus.rswaves.bean.EcgRecord2;
import com.lanratra.ibraceletplus.rswaves.bean.EcgSession2;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The saved ECG sessions, each with its records; the session of the extra sessionid is opened.
 * On opening it asks the bracelet for the recordings it took since the newest one saved from it;
 * DupMainActivity saves them and reports the progress, and the list reloads as each is saved.
 */
public class EcgHistoryActivity extends BaseActivity {
    @BindView(R.id.llProgress)
    LinearLayout llProgress;
    @BindView(R.id.tvProgress)
    TextView tvProgress;
    @BindView(R.id.pbProgress)
    ProgressBar pbProgress;
    @BindView(R.id.tvEmpty)
    TextView tvEmpty;
    @BindView(R.id.elvEcg)
    ExpandableListView elvEcg;
    private String sessionid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecg_history);
        setStatusEcg();
        // May be null when the extra is missing; then no group matches and none is expanded.
        sessionid = getIntent().getStringExtra("sessionid");
        // Registered before the history request, so progress sent in reply is not missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanratra.ibraceletplus.rswaves.ECG_PROGRESS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, filter);
        }
        initList();
        getEcgHistory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    /**
     * The fetch starts one second after the newest normal session of this device: sessions
     * starting at 1000 and 1500 give 1501, and with none it asks from 0. XT sessions and sessions
     * from other devices are ignored.
     */
    private void getEcgHistory() {
        long timestamp = 0;
        for (EcgSession2 session : iBraceletplusHelper.querySessions2(mid)) {
            if (session.type == CommonAttributes.ECG_TYPE_NORMAL && macid.equals(session.macid)) {
                timestamp = Math.max(timestamp, session.starttime + 1);
            }
        }
        try {
            // Skipped when the service is unbound or the bracelet is not connected; the progress
            // panel then stays hidden.
            if (DupMainActivity.mService != null && DupMainActivity.mService.isConnectBt()) {
                Log.i(TAG, "getEcgHistory " + timestamp);
                llProgress.setVisibility(View.VISIBLE);
                DupMainActivity.mService.getEcgHistory(timestamp);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilt from the database each time and set as a new adapter; groups keep the order that
     * querySessions2 returns.
     */
    private void initList() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        ArrayList<HashMap<String, Object>> groupData = new ArrayList<HashMap<String, Object>>();
        ArrayList<ArrayList<HashMap<String, Object>>> childData = new ArrayList<ArrayList<HashMap<String, Object>>>();
        int expand = -1;
        for (EcgSession2 session : iBraceletplusHelper.querySessions2(mid)) {
            ArrayList<EcgRecord2> records = iBraceletplusHelper.queryEcgRecords2(session.sessionid);
            ArrayList<HashMap<String, Object>> children = new ArrayList<HashMap<String, Object>>();
            for (EcgRecord2 record : records) {
                HashMap<String, Object> child = new HashMap<String, Object>();
                // Stored times are in seconds, while Date takes milliseconds.
                child.put("time", format.format(new Date(record.timestamp * 1000)));
                child.put("heart", getString(R.string.ecg_history_heart, record.heartavg, record.heartmin, record.heartmax));
                children.add(child);
            }
            if (session.sessionid.equals(sessionid)) {
                // The index of the group about to be added, which is the one the extra names.
                expand = groupData.size();
            }
            HashMap<String, Object> group = new HashMap<String, Object>();
            group.put("time", format.format(new Date(session.starttime * 1000)));
            group.put("count", getString(R.string.ecg_history_count, records.size()));
            groupData.add(group);
            childData.add(children);
        }
        elvEcg.setAdapter(new SimpleExpandableListAdapterEcg(this, groupData, R.layout.item_expandable_ecg_group,
                new String[]{"time", "count"}, new int[]{R.id.tvTime, R.id.tvCount}, childData,
                R.layout.item_expandable_ecg_child, new String[]{"time", "heart"}, new int[]{R.id.tvTime, R.id.tvHeart}));
        // The list expands and scrolls to a group only when the extra's session was found.
        if (expand >= 0) {
            elvEcg.expandGroup(expand);
            elvEcg.setSelectedGroup(expand);
        }
        tvEmpty.setVisibility(groupData.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Float progress is truncated for both the bar and the text, so 42.7 shows as 42.
            int progress = (int) intent.getFloatExtra("progress", 0);
            int state = intent.getIntExtra("state", 0);
            Log.i(TAG, "ECG_PROGRESS " + progress + " " + state);
            pbProgress.setProgress(progress);
            tvProgress.setText(getString(R.string.ecg_history_reading, progress));
            // state 2: a recording was saved, 1: all were read
            if (state != 0) {
                initList();
            }
            // The panel stays visible through state-2 steps and hides only after the last one.
            if (state == 1) {
                llProgress.setVisibility(View.GONE);
            }
        }
    };
}
