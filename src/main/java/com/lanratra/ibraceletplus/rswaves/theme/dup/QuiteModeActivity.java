/*
 * Loads or creates the quiet-mode item and shows its period plus vibrate and light switches.
 * Saving stores the item and copies it into a DeviceProfile that goes to the bracelet through
 * setOption, then setDeviceInfo. Snooze and snooze_repeat hold the two flags as 1 for on and 0 for
 * off.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.sxr.sdk.ble.keepfit.aidl.BleClientOption;
import com.sxr.sdk.ble.keepfit.aidl.DeviceProfile;

/**
 * Quiet mode: on/off, start, end, vibrate (snooze 1) and light (snooze_repeat 1); sent as
 * the bracelet's device profile.
 */
public class QuiteModeActivity extends AlarmPeriodActivity {
    @BindView(R.id.sVibrate)
    Switch sVibrate;
    @BindView(R.id.sLight)
    Switch sLight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quite_mode);
        initView();
    }

    private void initView() {
        // A new item starts switched off, with the QUITE_ period and both vibrate and light on.
        if (queryItem(CommonAttributes.alarm_type_quite)) {
            item.setEnable(0);
            item.setStarthour(CommonAttributes.QUITE_START_HOUR);
            item.setStartminute(CommonAttributes.QUITE_START_MINTUE);
            item.setEndhour(CommonAttributes.QUITE_END_HOUR);
            item.setEndminute(CommonAttributes.QUITE_END_MINTUE);
            item.setSnooze(1);
            item.setSnooze_repeat(1);
        }
        showPeriod();
        sVibrate.setChecked(item.getSnooze() == 1);
        sLight.setChecked(item.getSnooze_repeat() == 1);
    }

    @OnClick(R.id.bSave)
    void OnClickbSave() {
        readPeriod();
        // The flags are saved into the item first, and the DeviceProfile below reads its vibrate
        // and light settings back from those fields.
        item.setSnooze(sVibrate.isChecked() ? 1 : 0);
        item.setSnooze_repeat(sLight.isChecked() ? 1 : 0);
        iBraceletplusHelper.insertAlarmInfo(item, macid);

        DeviceProfile deviceProfile = new DeviceProfile();
        deviceProfile.setEnableQuite((item.getEnable() == 1));
        deviceProfile.setQuiteStartHour(item.getStarthour());
        deviceProfile.setQuiteStartMin(item.getStartminute());
        deviceProfile.setQuiteEndHour(item.getEndhour());
        deviceProfile.setQuiteEndMin(item.getEndminute());
        deviceProfile.setEnableVibrate(item.getSnooze() == 1);
        deviceProfile.setEnableLight(item.getSnooze_repeat() == 1);
        try {
            // Only the device profile is given; the other two arguments are null. setDeviceInfo
            // takes no arguments, so the profile reaches it only through this setOption call, and
            // a RemoteException is only printed.
            DupMainActivity.mService.setOption(new BleClientOption(null, deviceProfile, null));
            DupMainActivity.mService.setDeviceInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
