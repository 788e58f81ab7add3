/*
 * Reuses the sedentary reminder screen for the drink reminder, with its own type, default interval
 * and title, and its own bracelet call.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.RemoteException;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;

/**
 * The drink reminder, sent with setReminder(..., 1, 1).
 */
public class AlarmDrinkActivity extends AlarmSedentaryInfoActivity {
    {
        // Subclass initializers run after the superclass field initializers, so these replace the
        // sedentary values before onCreate reads them.
        type = CommonAttributes.alarm_type_drink;
        snooze = CommonAttributes.ALARM_DRINK_SNOOZE;
        title = R.string.label_drink;
    }

    @Override
    protected void send(int seconds) throws RemoteException {
        DupMainActivity.mService.setReminder(seconds, item.getStarthour(), item.getStartminute(),
                item.getEndhour(), item.getEndminute(), 1, 1);
    }
}
