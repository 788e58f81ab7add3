/*
 * Fills two lists from the sport history of the device whose mid and macid the hosting
 * DupMainActivity holds: one row per sport session, and one row per walking day with a month
 * total. initView creates both adapters over alSport and alRun, then initSport rebuilds those
 * lists in place and notifies the adapters, so initSport can be called again to refresh. The
 * fragment must be hosted by DupMainActivity, since initSport casts getActivity to it.
 */
package com.lanratra.ibraceletplus.rswaves.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.lanratra.ibraceletplus.rswaves.BaseFragment;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.adapter.SimpleAdaptarSport;
import com.lanratra.ibraceletplus.rswaves.adapter.SimpleAdapterRun;
import com.lanratra.ibraceletplus.rswaves.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.rswaves.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class FragmentSport extends BaseFragment {

    @BindView(R.id.lvSport)
    ListView lvSport;
    @BindView(R.id.lvRun)
    ListView lvRun;

    private View view;
    private Unbinder unbinder;
    private IBraceletplusSQLiteHelper iBraceletplusHelper = IBraceletplusSQLiteHelper.getInstance();

    private SimpleAdaptarSport saSport;
    /**
     * Rows for lvSport; the adapter keeps this same list object, so it is cleared and refilled,
     * never replaced.
     */
    private ArrayList<HashMap<String, Object>> alSport = new ArrayList<>();
    private SimpleAdapterRun saRun;
    /**
     * Rows for lvRun, kept by saRun in the same way as alSport.
     */
    private ArrayList<HashMap<String, Object>> alRun = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tabhost_sport, null);
        }

        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        unbinder = ButterKnife.bind(this, view);
        setStatusMain();

        initView();
        return view;
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    private void initView() {
        // The key array maps each row map's keys to item views in the same order, so "tvStep"
        // fills R.id.tvStep.
        saSport = new SimpleAdaptarSport(getActivity(), alSport, R.layout.item_listview_sport,
                new String[]{"tvName", "tvTime", "tvStep", "tvUnit", "tvCalorie"},
                new int[]{R.id.tvName, R.id.tvTime, R.id.tvStep, R.id.tvUnit, R.id.tvCalorie});
        lvSport.setAdapter(saSport);
        saRun = new SimpleAdapterRun(getActivity(), alRun, R.layout.item_listview_run,
                new String[]{"tvMonth", "tvDistanceTotal", "tvDate", "tvStep", "tvDistance"},
                new int[]{R.id.tvMonth, R.id.tvDistanceTotal, R.id.tvDate, R.id.tvStep, R.id.tvDistance});
        lvRun.setAdapter(saRun);
        initSport();
    }

    // the sport sessions and the walking days, newest first
    public void initSport() {
        String macid = ((DupMainActivity) getActivity()).getMacid();
        String mid = ((DupMainActivity) getActivity()).getMid();
        // Timestamps are in seconds; the query window runs from 0 to one day after now.
        long end = System.currentTimeMillis() / 1000 + 24 * 60 * 60;

        alSport.clear();
        String[] names = getResources().getStringArray(R.array.sport_names);
        for (SportHistoryItem item : iBraceletplusHelper.querySportHistory(mid, macid, CommonAttributes.mode_sport_id, CommonAttributes.sport_baseball, 0, end)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("mode", item.getType() - 101);
            // The type is offset from mode_sport_id to index sport_names, so a session of type
            // mode_sport_id gets names[0]; the array needs an entry for every type the query
            // returns.
            map.put("tvName", names[item.getType() - CommonAttributes.mode_sport_id]);
            // Seconds are multiplied by 1000 because Date takes milliseconds.
            map.put("tvTime", DateUtil.getDateString(new Date(item.getTimestamp() * 1000), 1, 4));
            map.put("tvStep", String.valueOf(item.getStep()));
            map.put("tvUnit", getString(R.string.sport_unit_step));
            map.put("tvCalorie", getString(R.string.main_kcal, item.getCalorie()));
            alSport.add(map);
        }
        saSport.notifyDataSetChanged();

        // steps and distance per day, distance per month
        LinkedHashMap<String, int[]> days = new LinkedHashMap<>();
        HashMap<String, Integer> months = new HashMap<>();
        for (SportHistoryItem item : iBraceletplusHelper.querySportHistory(mid, macid, CommonAttributes.mode_walk_id, CommonAttributes.mode_walk_id, 0, end)) {
            String strDay = DateUtil.getDateString(new Date(item.getTimestamp() * 1000), 1, 0);
            if (!days.containsKey(strDay)) {
                days.put(strDay, new int[2]);
            }
            days.get(strDay)[0] += item.getStep();
            days.get(strDay)[1] += item.getDistance();
            // The first seven characters of the day string are the month key, so each item's
            // distance is added to its month as well as to its day.
            months.merge(strDay.substring(0, 7), item.getDistance(), Integer::sum);
        }
        alRun.clear();
        String lastMonth = "";
        for (String strDay : days.keySet()) {
            String strMonth = strDay.substring(0, 7);
            HashMap<String, Object> map = new HashMap<>();
            map.put("tvMonth", strMonth);
            // The month is compared only with the row before: the total shows on the first row of
            // each run of rows in one month, and later rows in that run get an empty string.
            map.put("tvDistanceTotal", strMonth.equals(lastMonth) ? ""
                    : getString(R.string.main_km, months.get(strMonth) / 1000f));
            map.put("tvDate", strDay);
            map.put("tvStep", getString(R.string.main_steps, days.get(strDay)[0]));
            // Distances are divided by 1000 for the main_km string, so a day with 2500 shows 2.5.
            map.put("tvDistance", getString(R.string.main_km, days.get(strDay)[1] / 1000f));
            alRun.add(map);
            lastMonth = strMonth;
        }
        saRun.notifyDataSetChanged();
    }
}
