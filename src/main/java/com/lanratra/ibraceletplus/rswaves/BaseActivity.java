/*
 * Every screen built on this reads the stored device, member id and token from the shared database
 * helper in onCreate, before the subclass sets its layout. Overriding setContentView makes each
 * screen's layout call also bind its views and give ivBack a default back action.
 */
package com.lanratra.ibraceletplus.rswaves;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lanratra.ibraceletplus.rswaves.bean.BleDeviceItem;

import butterknife.ButterKnife;

/**
 * Base of the app's screens: the bound bracelet (macid, bleDeviceItem), the member (mid) and
 * token (tid) are read before the screen sets its layout; setting the layout binds the
 * ButterKnife annotations, and an ivBack the screen does not handle goes back.
 */
public class BaseActivity extends AppCompatActivity {
    protected String TAG = getClass().getSimpleName();
    protected String macid = "";
    protected String mid = "";
    protected String tid = "";
    protected BleDeviceItem bleDeviceItem;
    /**
     * Taken while the activity object is constructed, so AppMng's onCreate must already have run;
     * that is the case for any activity the system starts.
     */
    protected IBraceletplusSQLiteHelper iBraceletplusHelper = IBraceletplusSQLiteHelper.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also fills bleDeviceItem; with no stored device, the item keeps its empty defaults and
        // macid becomes "".
        getMacid();
        mid = getMid();
        tid = iBraceletplusHelper.getRunningData("Token", "");
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding comes after super.setContentView so that the views exist; any @BindView field is
        // null until a screen calls setContentView.
        ButterKnife.bind(this);
        View ivBack = findViewById(R.id.ivBack);
        // ButterKnife has just attached any @OnClick for ivBack, so a screen's own handler wins
        // and the default back action is only added where none is set.
        if (ivBack != null && !ivBack.hasOnClickListeners()) {
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * Re-reads the database on every call, so it picks up a device stored after onCreate.
     */
    public String getMacid() {
        bleDeviceItem = iBraceletplusHelper.getBleDeviceInfo();
        macid = bleDeviceItem.getBleDeviceAddress();
        return macid;
    }

    public String getMid() {
        return iBraceletplusHelper.getRunningData("memberid", "");
    }

    public void setStatusEcg() {
        getWindow().setStatusBarColor(getResources().getColor(R.color.blue_deep));
    }
}
