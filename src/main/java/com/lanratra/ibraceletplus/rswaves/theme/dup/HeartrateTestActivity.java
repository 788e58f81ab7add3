package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

import java.util.ArrayList;

/**
 * Automatic heart rate (type 258): on/off, start, end and the interval in minutes
 * (snooze_repeat; snooze is the measuring time).
 */
public class HeartrateTestActivity extends BaseActivity {
    @BindView(R.id.sEnable)
    Switch sEnable;
    @BindView(R.id.npSnooze)
    NumberPicker npSnooze;
    @BindView(R.id.tpStart)
    TimePicker tpStart;
    @BindView(R.id.tpEnd)
    TimePicker tpEnd;

    private AlarmInfoItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heartrate_test);
        initView();
    }

    private void initView() {
        ArrayList<AlarmInfoItem> list = iBraceletplusHelper.queryAlarmInfos(258, macid);
        if (list.size() > 0) {
            item = list.get(0);
        } else {
            item = new AlarmInfoItem();
            item.setType(258);
            item.setStarthour(CommonAttributes.HEARTRATE_START_HOUR);
            item.setStartminute(CommonAttributes.HEARTRATE_START_MIN);
            item.setEndhour(CommonAttributes.HEARTRATE_END_HOUR);
            item.setEndminute(CommonAttributes.HEARTRATE_END_MIN);
            item.setSnooze(CommonAttributes.HEARTRATE_SNOOZE);
            item.setSnooze_repeat(CommonAttributes.HEARTRATE_SNOOZE_REPEAT);
            item.setEnable(CommonAttributes.HEARTRATE_ENABLE);
        }
        sEnable.setChecked(item.getEnable() == 1);
        npSnooze.setMinValue(1);
        npSnooze.setMaxValue(240);
        npSnooze.setValue(item.getSnooze_repeat());
        tpStart.setIs24HourView(true);
        tpStart.setCurrentHour(item.getStarthour());
        tpStart.setCurrentMinute(item.getStartminute());
        tpEnd.setIs24HourView(true);
        tpEnd.setCurrentHour(item.getEndhour());
        tpEnd.setCurrentMinute(item.getEndminute());
    }

    @OnClick(R.id.bSave)
    void OnClickbSave() {
        item.setEnable(sEnable.isChecked() ? 1 : 0);
        item.setSnooze_repeat(npSnooze.getValue());
        item.setStarthour(tpStart.getCurrentHour());
        item.setStartminute(tpStart.getCurrentMinute());
        item.setEndhour(tpEnd.getCurrentHour());
        item.setEndminute(tpEnd.getCurrentMinute());
        iBraceletplusHelper.insertAlarmInfo(item, macid);
        try {
            DupMainActivity.mService.setAutoHeartMode((item.getEnable() == 1),
                    item.getStarthour(),
                    item.getStartminute(),
                    item.getEndhour(),
                    item.getEndminute(),
                    item.getSnooze_repeat(), item.getSnooze());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
