/*
 * Loads or creates the automatic heart rate item, shows its period and interval, and on save
 * stores it and sends it through setAutoHeartMode. The snooze field is never edited here: it keeps
 * its stored or default value and is sent as the last argument, after snooze_repeat.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.NumberPicker;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

/**
 * Automatic heart rate: on/off, start, end and the interval in minutes
 * (snooze_repeat; snooze is the measuring time).
 */
public class HeartrateTestActivity extends AlarmPeriodActivity {
    @BindView(R.id.npSnooze)
    NumberPicker npSnooze;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heartrate_test);
        initView();
    }

    private void initView() {
        // The HEARTRATE_ defaults apply only to a newly made item; a stored one is shown as saved.
        if (queryItem(CommonAttributes.alarm_type_heart)) {
            item.setStarthour(CommonAttributes.HEARTRATE_START_HOUR);
            item.setStartminute(CommonAttributes.HEARTRATE_START_MIN);
            item.setEndhour(CommonAttributes.HEARTRATE_END_HOUR);
            item.setEndminute(CommonAttributes.HEARTRATE_END_MIN);
            item.setSnooze(CommonAttributes.HEARTRATE_SNOOZE);
            item.setSnooze_repeat(CommonAttributes.HEARTRATE_SNOOZE_REPEAT);
            item.setEnable(CommonAttributes.HEARTRATE_ENABLE);
        }
        showPeriod();
        // The picker edits snooze_repeat, from 1 to 240 minutes.
        npSnooze.setMinValue(1);
        npSnooze.setMaxValue(240);
        npSnooze.setValue(item.getSnooze_repeat());
    }

    @OnClick(R.id.bSave)
    void OnClickbSave() {
        readPeriod();
        item.setSnooze_repeat(npSnooze.getValue());
        iBraceletplusHelper.insertAlarmInfo(item, macid);
        try {
            // Sends true only when enable equals 1, then the period, then snooze_repeat and snooze
            // in that order.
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
