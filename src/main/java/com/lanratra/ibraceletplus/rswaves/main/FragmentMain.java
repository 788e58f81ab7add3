/*
 * Home tab of DupMainActivity. It shows a ring with the live step count, distance and calories, a
 * strip of the last 14 days, and a list of the selected day's walk, sleep, optional ECG, heart,
 * blood pressure and sport figures from the database. Each resume refreshes the ring and the list
 * and, when the bracelet is connected and no sync runs, starts a day-by-day history sync through
 * the service. The activity-level receiver stores each synced record with saveHistory, stamps the
 * sync time at each day's end and redraws the list. selectDay and selectRow together decide which
 * day's rows, and which row's details, are shown.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lanratra.ibraceletplus.rswaves.BaseFragment;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.adapter.DateRecycleAdapter;
import com.lanratra.ibraceletplus.rswaves.adapter.SimpleAdaptarMain;
import com.lanratra.ibraceletplus.rswaves.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.rswaves.ecg.EcgXtTestActivity;
import com.lanratra.ibraceletplus.rswaves.util.DateUtil;
import com.lanratra.ibraceletplus.rswaves.widget.ProgressView;
import com.lanratra.ibraceletplus.rswaves.widget.RecycleAlignView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FragmentMain extends BaseFragment {
    private String TAG = "FragmentMain";

    @BindView(R.id.pvStep)
    ProgressView pvStep;
    @BindView(R.id.tvDistance)
    TextView tvDistance;
    @BindView(R.id.tvCalorie)
    TextView tvCalorie;
    @BindView(R.id.rvDate)
    RecycleAlignView rvDate;
    @BindView(R.id.lvMain)
    ListView lvMain;

    /**
     * Host activity, cast in onCreate; it supplies the member and device ids and the shared sync
     * flags.
     */
    private DupMainActivity dupMainActivity;
    private View view;
    private Unbinder unbinder;
    private IBraceletplusSQLiteHelper iBraceletplusHelper = IBraceletplusSQLiteHelper.getInstance();

    private DateRecycleAdapter dateAdapter;
    private ArrayList<HashMap<String, Object>> alDate = new ArrayList<>();
    private SimpleAdaptarMain saMain;
    private ArrayList<HashMap<String, Object>> alMain = new ArrayList<>();
    // days back from today (0 today) and the expanded row
    private int selectDay = 0;
    private int selectRow = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dupMainActivity = (DupMainActivity) getActivity();
        // kept while the tab is hidden, so a sync goes on being stored
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanratra.ibraceletplus.rswavesWALK_DATA_BROADCAST");
        filter.addAction("com.lanratra.ibraceletplus.rswavesBLESTATECHANGED_BROADCAST");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SYNC_DATE_TIME");
        filter.addAction("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SYNC_DATA_END");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and bound only once; later calls reuse the same view and its state.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tabhost_main, null);
            unbinder = ButterKnife.bind(this, view);
            initView();
        }

        // A View can have only one parent, so the cached view is detached from its old container
        // before being returned again.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        setStatusMain();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so values stored while away show up; startSync returns early
        // if a sync is already running.
        initStep();
        initDay();
        startSync();
    }

    @Override
    public void onDestroy() {
        // Unregistered from the same activity it was registered with in onCreate.
        getActivity().unregisterReceiver(receiver);
        unbinder.unbind();
        super.onDestroy();
    }

    private void initView() {
        dateAdapter = new DateRecycleAdapter(getActivity());
        // Fourteen days are shown; addDate fills alDate up to this count.
        rvDate.size = 14;
        addDate();
        dateAdapter.setData(alDate);
        dateAdapter.setOnItemClickListener(new DateRecycleAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(int position) {
                rvDate.clickPosition(position);
                selectDay = position;
                // The selected day is drawn at full opacity and the others at half.
                for (int i = 0; i < alDate.size(); i++) {
                    alDate.get(i).put("alpha", i == selectDay ? 1.0f : 0.5f);
                }
                dateAdapter.notifyDataSetChanged();
                initDay();
            }
        });
        // today on the right, older days to the left
        rvDate.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, true));
        rvDate.setAdapter(dateAdapter);
        rvDate.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // addDate appends only when rvDate.size has grown past the list, so a scroll
                // otherwise changes nothing.
                if (alDate.size() < rvDate.size) {
                    addDate();
                    dateAdapter.notifyDataSetChanged();
                }
            }
        });

        saMain = new SimpleAdaptarMain(getActivity(), alMain, R.layout.item_listview_main,
                new String[]{"tvName", "tvValue"},
                new int[]{R.id.tvName, R.id.tvValue});
        lvMain.setAdapter(saMain);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Matched by name because the ECG row is optional and shifts the positions of the
                // rows after it. That row opens the test instead of being expanded.
                if (alMain.get(i).get("tvName").equals(getString(R.string.health))) {
                    startActivity(new Intent(getActivity(), EcgXtTestActivity.class));
                    return;
                }
                // Any other row becomes the expanded one; initDay rebuilds the rows so its detail
                // text replaces its value.
                selectRow = i;
                initDay();
            }
        });
    }

    private void addDate() {
        // Appends from the current length, so a repeat call adds only the missing days; index i is
        // i days before today.
        for (int i = alDate.size(); i < rvDate.size; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("tvDate", DateUtil.getDateString(DateUtil.getDateOffset(new Date(), -i), 2, 0));
            map.put("alpha", i == selectDay ? 1.0f : 0.5f);
            alDate.add(map);
        }
    }

    private void initStep() {
        String macid = dupMainActivity.getMacid();
        // Live totals are kept per device under keys ending in the device address. A missing key
        // reads as 0, and the goal defaults to 4000.
        int step = Integer.parseInt(iBraceletplusHelper.getRunningData("P_TEMP_STEP" + macid, "0"));
        int distance = Integer.parseInt(iBraceletplusHelper.getRunningData("P_TEMP_DISTANCE" + macid, "0"));
        int calorie = Integer.parseInt(iBraceletplusHelper.getRunningData("P_TEMP_CALORIE" + macid, "0"));
        int goal = Integer.parseInt(iBraceletplusHelper.getRunningData("P_GOAL_STEP", "4000"));
        pvStep.setTexts(String.valueOf(step), "", getString(R.string.main_goal, goal), "");
        // Ring progress in degrees, capped at a full circle: 3000 of 4000 steps gives 270, and
        // 5000 gives 360.
        pvStep.setProgress(0, Math.min(step * 360f / goal, 360), 0);
        // Distance is stored in metres, so 2500 shows as 2.5.
        tvDistance.setText(getString(R.string.main_km, distance / 1000f));
        tvCalorie.setText(getString(R.string.main_kcal, calorie));
    }

    // the selected day's values, the expanded row with its details
    private void initDay() {
        String macid = dupMainActivity.getMacid();
        String mid = dupMainActivity.getMid();
        // Half-open range in seconds from this day's midnight to the next. For today, selectDay −
        // 1 is −1, so end is tomorrow's midnight.
        long start = getDayStart(selectDay);
        long end = getDayStart(selectDay - 1);
        // Rows are rebuilt in a fixed order, and addRow relies on that order to match selectRow.
        alMain.clear();

        int step = 0, distance = 0, calorie = 0;
        for (SportHistoryItem item : iBraceletplusHelper.querySportHistory(mid, macid, CommonAttributes.mode_walk_id, CommonAttributes.mode_walk_id, start, end)) {
            step += item.getStep();
            distance += item.getDistance();
            calorie += item.getCalorie();
        }
        addRow(getString(R.string.walk_name), getString(R.string.main_steps, step),
                getString(R.string.main_steps, step) + "  " + getString(R.string.main_km, distance / 1000f)
                        + "  " + getString(R.string.main_kcal, calorie));

        // the night from 21:00 of the day before; each record lasts until the next one
        ArrayList<SportHistoryItem> lSleep = iBraceletplusHelper.querySportHistory(mid, macid, CommonAttributes.mode_sleep_id, CommonAttributes.mode_sleep_id,
                start + DupMainActivity.getSleepOffset(), end + DupMainActivity.getSleepOffset());
        int sleep = 0, deep = 0;
        // Each record lasts until the entry before it in the list, so durations are positive only
        // when the query lists newest first. Index 0 has no successor and adds nothing. For
        // example, entries at 8200, 4600 and 1000 give 3600 s for each of the two older ones.
        for (int i = lSleep.size() - 1; i > 0; i--) {
            long duration = lSleep.get(i - 1).getTimestamp() - lSleep.get(i).getTimestamp();
            if (lSleep.get(i).getStep() >= CommonAttributes.sleepDeep) {
                deep += duration;
            }
            if (lSleep.get(i).getStep() >= CommonAttributes.sleepLight) {
                sleep += duration;
            }
        }
        // Light sleep is shown as total sleep minus deep sleep.
        addRow(getString(R.string.sleep_name), getSleepText(sleep),
                getString(R.string.main_sleep_deep, getSleepText(deep), getSleepText(sleep - deep)));

        if (Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_ECG_XT", "false"))) {
            addRow(getString(R.string.health), "", getString(R.string.main_ecg_test));
        }

        ArrayList<HashMap<String, Object>> lHeart = iBraceletplusHelper.queryHeart(mid, macid, CommonAttributes.TYPE_HEART, start, end);
        int heart = 0, heartMin = 0, heartMax = 0;
        // Walked from the end back to index 0, so heart ends on the first entry's value, which is
        // what the row shows; heartMin treats 0 as unset. Values 72, 65, 80 show 72 with a range
        // of 65–80.
        for (int i = lHeart.size() - 1; i >= 0; i--) {
            // value1 is held in the map as a Float, so it is unboxed before the int cast.
            heart = (int) (float) lHeart.get(i).get("value1");
            heartMin = (heartMin == 0) ? heart : Math.min(heartMin, heart);
            heartMax = Math.max(heartMax, heart);
        }
        addRow(getString(R.string.heartrate), getString(R.string.main_bpm, heart),
                getString(R.string.main_bpm_range, heartMin, heartMax));

        ArrayList<HashMap<String, Object>> lBlood = iBraceletplusHelper.queryHeart(mid, macid, CommonAttributes.TYPE_BLOOD_PRESSURE, start, end);
        String blood = getString(R.string.main_mmhg, 0, 0);
        String bloodTime = blood;
        // Only the first entry is shown; with no entries the row shows 0/0.
        if (lBlood.size() > 0) {
            blood = getString(R.string.main_mmhg, (int) (float) lBlood.get(0).get("value1"),
                    (int) (float) lBlood.get(0).get("value2"));
            bloodTime = blood + "  " + DateUtil.getDateString(new Date((long) lBlood.get(0).get("timestamp") * 1000), 0, 4);
        }
        addRow(getString(R.string.blood_pressure), blood, bloodTime);

        // Every type from mode_sport_id through sport_baseball counts as a sport session.
        ArrayList<SportHistoryItem> lSport = iBraceletplusHelper.querySportHistory(mid, macid, CommonAttributes.mode_sport_id, CommonAttributes.sport_baseball, start, end);
        String[] names = getResources().getStringArray(R.array.sport_names);
        StringBuilder sb = new StringBuilder();
        for (SportHistoryItem item : lSport) {
            // Names are picked by the type's offset from mode_sport_id, so sport_names needs an
            // entry for each type in that range.
            sb.append(sb.length() == 0 ? "" : ", ").append(names[item.getType() - CommonAttributes.mode_sport_id]);
        }
        addRow(getString(R.string.dup_main_sport), getString(R.string.main_sessions, lSport.size()),
                getString(R.string.main_sessions, lSport.size()) + "  " + sb.toString());

        saMain.notifyDataSetChanged();
    }

    private void addRow(String name, String value, String detail) {
        HashMap<String, Object> map = new HashMap<>();
        // The row's index is the list size before it is added; only the row equal to selectRow
        // shows its detail.
        boolean bSelect = alMain.size() == selectRow;
        map.put("bSelect", bSelect);
        map.put("tvName", name);
        map.put("tvValue", bSelect ? detail : value);
        alMain.add(map);
    }

    /**
     * Whole hours plus the leftover minutes: 27000 s gives 7 h 30 min.
     */
    private String getSleepText(int seconds) {
        return getString(R.string.main_sleep, seconds / 3600, seconds % 3600 / 60);
    }

    // midnight of the day, days back from today, in seconds
    private long getDayStart(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.getDateOffset(new Date(), -day));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    // starts DupMainActivity's history chain from the first day not fully synced
    private void startSync() {
        // bSync keeps a second chain from starting while one runs. Nothing happens without a bound
        // service or a connected bracelet.
        if (dupMainActivity.bSync || DupMainActivity.mService == null) {
            return;
        }
        try {
            if (!DupMainActivity.mService.isConnectBt()) {
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            long last = Long.parseLong(iBraceletplusHelper.getRunningData("P_LAST_TIME_SYNC"
                    + dupMainActivity.getMacid(), "0"));
            // Whole days, rounded up, from the last sync to today's midnight, capped at 7. A sync
            // yesterday at 15:00 gives 1, one since midnight gives 0, and a never-synced device
            // (stored 0) gives 7.
            int day = (int) Math.min(7, (getDayStart(0) - last + 24 * 60 * 60 - 1) / (24 * 60 * 60));
            Log.i(TAG, "startSync day " + day);

            // The flag and times are set before the request, so broadcasts arriving for it find
            // the sync already marked as running.
            dupMainActivity.bSync = true;
            iBraceletplusHelper.addRunningData("com.lanratra.ibraceletplus.rswaves.SYNC_PROCESSING", "1");
            dupMainActivity.timeSyncStart = now;
            dupMainActivity.timeSyncEnd = now;
            iBraceletplusHelper.addRunningData("P_SYNC_HISTORY_DAY", String.valueOf(day));
            dupMainActivity.postClick();
            dupMainActivity.postSync();
            DupMainActivity.mService.getDataByDay(1, day);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // one record of the sync; the tables keep each (type, time) once
    private void saveHistory(int type, long timestamp, int step, int heart) {
        String macid = dupMainActivity.getMacid();
        String mid = dupMainActivity.getMid();
        // Heart and temperature skip a time that already has a row of that type, found by querying
        // the one-second range from timestamp to timestamp+1.
        if (type == CommonAttributes.mode_heart_id) {
            if (iBraceletplusHelper.queryHeart(mid, macid, CommonAttributes.TYPE_HEART, timestamp, timestamp + 1).isEmpty()) {
                iBraceletplusHelper.insertHeart(mid, macid, CommonAttributes.TYPE_HEART, heart, 0, timestamp);
            }
            return;
        }
        if (type == CommonAttributes.mode_temperature_id) {
            if (iBraceletplusHelper.queryHeart(mid, macid, CommonAttributes.TYPE_BODY_TEMPERATURE, timestamp, timestamp + 1).isEmpty()) {
                // Both fields arrive scaled by 100, so 3650 is stored as 36.5.
                iBraceletplusHelper.insertHeart(mid, macid, CommonAttributes.TYPE_BODY_TEMPERATURE, step / 100f, heart / 100f, timestamp);
            }
            return;
        }
        // sport 0: the day had no session
        if (type == CommonAttributes.mode_sport_id) {
            return;
        }
        // a record synced before keeps its row (and its upload state) unless its value changed
        ArrayList<SportHistoryItem> same = iBraceletplusHelper.querySportHistory(mid, macid, type, type, timestamp, timestamp + 1);
        // The stored row for this time is compared by its step value; a changed value inserts a
        // new row.
        if (same.size() > 0 && same.get(0).getStep() == step) {
            return;
        }
        SportHistoryItem item = new SportHistoryItem();
        item.setType(type);
        item.setTimestamp(timestamp);
        item.setStep(step);
        // The device's zone offset at save time, in the Z pattern form such as +0100.
        item.setTimezone(new SimpleDateFormat("Z", Locale.getDefault()).format(new Date()));
        // Sleep records keep only their step value; distance and calories are not set.
        if (type != CommonAttributes.mode_sleep_id) {
            // distance (m) by the stride (cm); calories from the bracelet, else by weight
            float stride = Float.parseFloat(iBraceletplusHelper.getRunningData("StepStride", "60"));
            float weight = Float.parseFloat(iBraceletplusHelper.getRunningData("Weight", "60"));
            // Distance in metres: 1000 steps at a 60 cm stride give 600.
            item.setDistance((int) (step * stride / 100));
            // A positive heart field is taken as the calorie count. Otherwise 60 kg over 600 m
            // gives 36 times CALORIEQUOTE.
            item.setCalorie(heart > 0 ? heart
                    : (int) (weight * item.getDistance() / 1000 * CommonAttributes.CALORIEQUOTE));
        }
        iBraceletplusHelper.insertSportHistory(macid, mid, item);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.lanratra.ibraceletplus.rswavesWALK_DATA_BROADCAST":
                    initStep();
                    break;
                case "com.lanratra.ibraceletplus.rswavesBLESTATECHANGED_BROADCAST":
                    if (intent.getIntExtra("state", 0) == CommonAttributes.BLE_CONNECTED) {
                        // A connection starts a sync; startSync itself skips if one is already
                        // running.
                        startSync();
                    }
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SYNC_DATE_TIME":
                    saveHistory(intent.getIntExtra("type", 0), intent.getLongExtra("timestamp", 0),
                            intent.getIntExtra("step", 0), intent.getIntExtra("heart", 0));
                    break;
                case "com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_BLE_SYNC_DATA_END":
                    // sent once per day of the chain
                    long now = System.currentTimeMillis() / 1000;
                    // Stored as now, so the next startSync counts days from this moment;
                    // timeSyncEnd moves with it and the list is redrawn.
                    iBraceletplusHelper.addRunningData("P_LAST_TIME_SYNC" + dupMainActivity.getMacid(),
                            String.valueOf(now));
                    dupMainActivity.timeSyncEnd = now;
                    initDay();
                    break;
            }
        }
    };
}
