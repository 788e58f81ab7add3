/*
 * Shows one switch per app and writes each change straight into iBraceletplusHelper, where
 * NLService reads it for every posted notification, so there is no save step. The Nateon switch is
 * hidden unless FUNCTION_REMINDER_NATEON reads "true", but its stored value is still loaded.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.OnCheckedChanged;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.CommonAttributes;
import com.lanratra.ibraceletplus.rswaves.R;

import java.util.List;

/**
 * One switch per app whose notifications NLService forwards to the bracelet, stored as
 * "true"/"false" under the app's key.
 */
public class NotifyActivity extends BaseActivity {
    /**
     * lSwitch, keys and defaults are matched by index, so the three must keep the same order.
     * Messenger is sixth here, unlike in NLService's table, which reaches the same keys by name.
     */
    @BindViews({R.id.sWechat, R.id.sMobileqq, R.id.sFacebook, R.id.sSkype, R.id.sTwitter, R.id.sMessenger,
            R.id.sInstagram, R.id.sWhatsapp, R.id.sLine, R.id.sKakaotalk, R.id.sNateon})
    List<Switch> lSwitch;
    /**
     * The Nateon switch is also the last entry of lSwitch; this separate field serves only its
     * visibility.
     */
    @BindView(R.id.sNateon)
    Switch sNateon;

    private String[] keys = {"P_ENABLE_NEW_WECHAT", "P_ENABLE_NEW_MOBILEQQ", "P_ENABLE_NEW_FACEBOOK",
            "P_ENABLE_NEW_SKYPE", "P_ENABLE_NEW_TWITTER", "P_ENABLE_NEW_MESSENGER", "P_ENABLE_NEW_INSTAGRAM",
            "P_ENABLE_NEW_WHATSAPP", "P_ENABLE_NEW_LINE", "P_ENABLE_NEW_KAKAOTALK", "P_ENABLE_NEW_NATEON"};
    private boolean[] defaults = {CommonAttributes.ENABLE_WECHAT_NOTIFY_DEFAULT,
            CommonAttributes.ENABLE_MOBILEQQ_NOTIFY_DEFAULT, CommonAttributes.ENABLE_FACEBOOK_NOTIFY_DEFAULT,
            CommonAttributes.ENABLE_SKYPE_NOTIFY_DEFAULT, CommonAttributes.ENABLE_TWITTER_NOTIFY_DEFAULT,
            CommonAttributes.ENABLE_MESSENGER_NOTIFY_DEFAULT, CommonAttributes.ENABLE_INSTAGRAM_NOTIFY_DEFAULT,
            CommonAttributes.ENABLE_WHATSAPP_NOTIFY_DEFAULT, CommonAttributes.ENABLE_LINE_NOTIFY_DEFAULT,
            CommonAttributes.ENABLE_KAKAOTALK_NOTIFY_DEFAULT, CommonAttributes.ENABLE_NATEON_NOTIFY_DEFAULT};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        initView();
    }

    private void initView() {
        for (int i = 0; i < lSwitch.size(); i++) {
            // A missing value falls back to that app's default, turned into the "true"/"false"
            // string the store holds.
            lSwitch.get(i).setChecked(Boolean.parseBoolean(iBraceletplusHelper
                    .getRunningData(keys[i], String.valueOf(defaults[i]))));
        }
        boolean enableNateon = Boolean.parseBoolean(iBraceletplusHelper.getRunningData("FUNCTION_REMINDER_NATEON", "false"));
        sNateon.setVisibility(enableNateon ? View.VISIBLE : View.GONE);
    }

    @OnCheckedChanged({R.id.sWechat, R.id.sMobileqq, R.id.sFacebook, R.id.sSkype, R.id.sTwitter, R.id.sMessenger,
            R.id.sInstagram, R.id.sWhatsapp, R.id.sLine, R.id.sKakaotalk, R.id.sNateon})
    void OnCheckedChangedsApp(CompoundButton compoundButton, boolean b) {
        // indexOf gives the changed switch's position, which picks its key; the new state is
        // stored as "true" or "false".
        String key = keys[lSwitch.indexOf(compoundButton)];
        Log.i(TAG, key + " " + b);
        iBraceletplusHelper.addRunningData(key, String.valueOf(b));
    }
}
