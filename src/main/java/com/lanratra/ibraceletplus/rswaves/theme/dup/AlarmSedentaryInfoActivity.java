package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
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
 * The sedentary reminder (type 5): on/off, interval in minutes, start and end. The drink and pill
 * reminders are the same screen with their own type, default interval and bracelet call.
 */
public class AlarmSedentaryInfoActivity extends BaseActivity {
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.sEnable)
    Switch sEnable;
    @BindView(R.id.npSnooze)
    NumberPicker npSnooze;
    @BindView(R.id.tpStart)
    TimePicker tpStart;
    @BindView(R.id.tpEnd)
    TimePicker tpEnd;

    protected int type = 5;
    protected int snooze = CommonAttributes.ALARM_SEDENTARY_SNOOZE;
    protected int title = R.string.label_sedentary;
    protected AlarmInfoItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_reminder);
        initView();
    }

    private void initView() {
        tvTitle.setText(title);
        ArrayList<AlarmInfoItem> list = iBraceletplusHelper.queryAlarmInfos(type, macid);
        if (list.size() > 0) {
            item = list.get(0);
        } else {
            item = new AlarmInfoItem();
            item.setType(type);
            item.setSnooze(snooze);
        }
        sEnable.setChecked(item.getEnable() == 1);
        npSnooze.setMinValue(1);
        npSnooze.setMaxValue(240);
        npSnooze.setValue(item.getSnooze());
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
        item.setSnooze(npSnooze.getValue());
        item.setStarthour(tpStart.getCurrentHour());
        item.setStartminute(tpStart.getCurrentMinute());
        item.setEndhour(tpEnd.getCurrentHour());
        item.setEndminute(tpEnd.getCurrentMinute());
        iBraceletplusHelper.insertAlarmInfo(item, macid);
        try {
            send(item.getEnable() != 0 ? item.getSnooze() * 60 : 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    protected void send(int seconds) throws RemoteException {
        DupMainActivity.mService.setIdleTime(seconds, item.getStarthour(), item.getStartminute(),
                item.getEndhour(), item.getEndminute());
    }
}
