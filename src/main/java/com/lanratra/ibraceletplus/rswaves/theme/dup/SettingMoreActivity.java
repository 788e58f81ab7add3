/*
 * Shows the 24-hour and anti-lost switches only when FUNCTION_TIME and FUNCTION_LOST read "true".
 * Each click stores the new state and sends it to the bracelet at once, with no save step. The
 * three text entries only open QuiteModeActivity, HeartrateTestActivity and OtaActivity.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.ota.OtaActivity;
import com.lanratra.ibraceletplus.rswaves.util.DateUtil;

/**
 * 24-hour time and anti-lost, each saved and sent at once, and the entries to quiet mode,
 * automatic heart rate and the firmware update.
 */
public class SettingMoreActivity extends BaseActivity {
    @BindView(R.id.sTime24)
    Switch sTime24;
    @BindView(R.id.sLost)
    Switch sLost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_more);
        initView();
    }

    private void initView() {
        boolean enableTime = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_TIME", "false"));
        sTime24.setVisibility(enableTime ? View.VISIBLE : View.GONE);
        // The 24-hour setting is one value for all bracelets, stored as "0" or "1". Anti-lost
        // below is stored per bracelet under a key ending in macid, as "true" or "false".
        sTime24.setChecked(Integer.parseInt(iBraceletplusHelper.getRunningData("P_ENABLE_TIME_24", "0")) == 1);

        boolean enableLost = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_LOST", "false"));
        sLost.setVisibility(enableLost ? View.VISIBLE : View.GONE);
        sLost.setChecked(Boolean.parseBoolean(iBraceletplusHelper.getRunningData("P_ENABLE_LOST" + macid, "false")));
    }

    @OnClick(R.id.sTime24)
    void OnClicksTime24() {
        // The switch has already toggled when the click arrives, so isChecked gives the new state.
        // DateUtil.getHourFormat turns the stored 0 or 1, with this context, into the value
        // setHourFormat takes.
        int time = sTime24.isChecked() ? 1 : 0;
        iBraceletplusHelper.addRunningData("P_ENABLE_TIME_24", String.valueOf(time));
        try {
            DupMainActivity.mService.setHourFormat(DateUtil.getHourFormat(this, time));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.sLost)
    void OnClicksLost() {
        boolean enableLost = sLost.isChecked();
        // Saved first, then sent; a RemoteException is only printed and the stored value stays.
        iBraceletplusHelper.addRunningData("P_ENABLE_LOST" + macid, String.valueOf(enableLost));
        try {
            DupMainActivity.mService.setAntiLost(enableLost);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.tvQuite)
    void OnClicktvQuite() {
        startActivity(new Intent(this, QuiteModeActivity.class));
    }

    @OnClick(R.id.tvHeartrate)
    void OnClicktvHeartrate() {
        startActivity(new Intent(this, HeartrateTestActivity.class));
    }

    @OnClick(R.id.tvOta)
    void OnClicktvOta() {
        startActivity(new Intent(this, OtaActivity.class));
    }
}
