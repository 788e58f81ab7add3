/*
 * Loads every simple alarm of the current bracelet, picks the one whose id matches the extra, and
 * shows its hour, minute and weekday mask in a 24-hour TimePicker and seven check boxes. Saving
 * writes the edited alarm back, then converts the whole list to the SDK's alarm type and sends it,
 * not just the edited alarm.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.CheckBox;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.sxr.sdk.ble.keepfit.aidl.BleClientOption;

import java.util.ArrayList;
import java.util.List;

/**
 * Time and weekdays of one alarm (extra "alarm_id"); save stores it and sends all alarms.
 */
public class AlarmClockInfoActivity extends BaseActivity {
    @BindView(R.id.tpAlarm)
    TimePicker tpAlarm;
    /**
     * Box i stands for bit i of the weekly mask, from Monday at bit 0 to Sunday at bit 6, so this
     * order must match the mask.
     */
    @BindViews({R.id.cbMon, R.id.cbTue, R.id.cbWed, R.id.cbThu, R.id.cbFri, R.id.cbSat, R.id.cbSun})
    List<CheckBox> lWeek;

    private ArrayList<AlarmInfoItem> alAlarm;
    private AlarmInfoItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock_info);
        initView();
    }

    private void initView() {
        // A missing extra gives id 0; if several rows share the id, the last one wins.
        int alarmId = getIntent().getIntExtra("alarm_id", 0);
        alAlarm = iBraceletplusHelper.queryAlarmInfos(CommonAttributes.alarm_type_simple, macid);
        for (AlarmInfoItem alarm : alAlarm) {
            if (alarm.getAlarm_id() == alarmId) {
                item = alarm;
            }
        }
        tpAlarm.setIs24HourView(true);
        tpAlarm.setCurrentHour(item.getHour());
        tpAlarm.setCurrentMinute(item.getMinute());
        for (int i = 0; i < lWeek.size(); i++) {
            lWeek.get(i).setChecked((item.getWeekly() >> i & 1) == 1);
        }
    }

    @OnClick(R.id.bSave)
    void OnClickbSave() {
        item.setHour(tpAlarm.getCurrentHour());
        item.setMinute(tpAlarm.getCurrentMinute());
        // Example: Monday, Wednesday and Sunday checked give 1 + 4 + 64 = 69.
        int weekly = 0;
        for (int i = 0; i < lWeek.size(); i++) {
            if (lWeek.get(i).isChecked()) {
                weekly |= 1 << i;
            }
        }
        item.setWeekly(weekly);
        iBraceletplusHelper.updateAlarmInfo(item, macid);

        ArrayList<com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem> mlist = new ArrayList<com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem>();
        // item is an element of alAlarm, so the edited values are already in this list when it is
        // converted.
        for (AlarmInfoItem alarm : alAlarm) {
            mlist.add(AlarmInfoItem.setAlarm(alarm));
        }
        try {
            // setAlarm takes no arguments, so the list reaches it only through the option set just
            // before. A RemoteException is only printed, and the screen closes either way.
            DupMainActivity.mService.setOption(new BleClientOption(null, null, mlist));
            DupMainActivity.mService.setAlarm();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        finish();
    }
}
