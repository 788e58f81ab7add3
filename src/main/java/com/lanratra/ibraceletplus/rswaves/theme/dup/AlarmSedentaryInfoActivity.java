/*
 * Loads or creates the reminder of type, shows its period and interval, and on save stores the
 * item and passes the interval in seconds to send. Subclasses reuse the whole flow and replace
 * only the three fields and send.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

/**
 * The sedentary reminder: on/off, interval in minutes, start and end. The drink and pill
 * reminders are the same screen with their own type, default interval and bracelet call.
 */
public class AlarmSedentaryInfoActivity extends AlarmPeriodActivity {
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.npSnooze)
    NumberPicker npSnooze;

    /**
     * Subclasses overwrite these before onCreate; snooze is only the default interval for a newly
     * made item.
     */
    protected int type = CommonAttributes.alarm_type_sedentary;
    protected int snooze = CommonAttributes.ALARM_SEDENTARY_SNOOZE;
    protected int title = R.string.label_sedentary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_reminder);
        initView();
    }

    private void initView() {
        tvTitle.setText(title);
        if (queryItem(type)) {
            item.setSnooze(snooze);
        }
        showPeriod();
        // The interval is edited in minutes, from 1 to 240.
        npSnooze.setMinValue(1);
        npSnooze.setMaxValue(240);
        npSnooze.setValue(item.getSnooze());
    }

    @OnClick(R.id.bSave)
    void OnClickbSave() {
        readPeriod();
        item.setSnooze(npSnooze.getValue());
        iBraceletplusHelper.insertAlarmInfo(item, macid);
        try {
            // An enabled reminder sends its interval in seconds, a disabled one sends 0. Example:
            // 45 minutes enabled gives 2700; the same switched off gives 0.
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
