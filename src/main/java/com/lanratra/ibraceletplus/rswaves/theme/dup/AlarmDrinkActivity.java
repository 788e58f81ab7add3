package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.RemoteException;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

/**
 * The drink reminder (type 3), sent with setReminder(..., 1, 1).
 */
public class AlarmDrinkActivity extends AlarmSedentaryInfoActivity {
    {
        type = 3;
        snooze = CommonAttributes.ALARM_DRINK_SNOOZE;
        title = R.string.label_drink;
    }

    @Override
    protected void send(int seconds) throws RemoteException {
        DupMainActivity.mService.setReminder(seconds, item.getStarthour(), item.getStartminute(),
                item.getEndhour(), item.getEndminute(), 1, 1);
    }
}
