/*
 * Shows the simple-type alarms stored for the current bracelet (macid) in a list backed by
 * SimpleAdapterAlarm, and opens AlarmClockInfoActivity for the tapped alarm. The list is reloaded
 * from iBraceletplusHelper in every onResume, so edits saved in the editor appear on return.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.BindView;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.adapter.SimpleAdapterAlarm;
import com.lanratra.ibraceletplus.rswaves.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

import java.util.ArrayList;

/**
 * The alarms of the bound bracelet; a row's switch saves and sends that alarm, a row opens its
 * editor.
 */
public class AlarmClockActivity extends BaseActivity {
    @BindView(R.id.lvAlarm)
    ListView lvAlarm;

    /**
     * The adapter holds this same list, so it is cleared and refilled in place; assigning a new
     * list would not reach the adapter.
     */
    private ArrayList<AlarmInfoItem> alAlarm = new ArrayList<>();
    private SimpleAdapterAlarm saAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        alAlarm.clear();
        alAlarm.addAll(iBraceletplusHelper.queryAlarmInfos(CommonAttributes.alarm_type_simple, macid));
        saAlarm.notifyDataSetChanged();
    }

    private void initView() {
        saAlarm = new SimpleAdapterAlarm(this, R.layout.item_listview_alarm, alAlarm);
        // The adapter gets DupMainActivity.week, the store and macid, which its row switches use
        // to save and send an alarm.
        saAlarm.setWeek(DupMainActivity.week, iBraceletplusHelper, macid);
        lvAlarm.setAdapter(saAlarm);
        lvAlarm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(AlarmClockActivity.this, AlarmClockInfoActivity.class);
                // The row view's tag is cast to int and passed as "alarm_id", and the editor looks
                // the alarm up by that id.
                intent.putExtra("alarm_id", (int) view.getTag());
                startActivity(intent);
            }
        });
    }
}
