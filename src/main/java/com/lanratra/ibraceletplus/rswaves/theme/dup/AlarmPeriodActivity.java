/*
 * Shared base for screens that edit one stored AlarmInfoItem per type. queryItem loads or creates
 * item. showPeriod copies it into the switch and two 24-hour pickers, and readPeriod copies the
 * controls back. queryItem must run before the other two, since both use item.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.widget.Switch;
import android.widget.TimePicker;

import butterknife.BindView;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.bean.AlarmInfoItem;

import java.util.ArrayList;

/**
 * Base of the screens that set a period of one AlarmInfoItem: on/off, start and end.
 */
public abstract class AlarmPeriodActivity extends BaseActivity {
    @BindView(R.id.sEnable)
    Switch sEnable;
    @BindView(R.id.tpStart)
    TimePicker tpStart;
    @BindView(R.id.tpEnd)
    TimePicker tpEnd;

    protected AlarmInfoItem item;

    /** Reads the stored item of this type; true when there is none and a new one was made. */
    protected boolean queryItem(int type) {
        ArrayList<AlarmInfoItem> list = iBraceletplusHelper.queryAlarmInfos(type, macid);
        if (list.size() > 0) {
            // Only the first stored row of the type is used.
            item = list.get(0);
            return false;
        }
        // A new item carries only its type; callers fill its other defaults when this returns
        // true.
        item = new AlarmInfoItem();
        item.setType(type);
        return true;
    }

    protected void showPeriod() {
        // enable is 1 for on and 0 for off; any other stored value shows as off.
        sEnable.setChecked(item.getEnable() == 1);
        tpStart.setIs24HourView(true);
        tpStart.setCurrentHour(item.getStarthour());
        tpStart.setCurrentMinute(item.getStartminute());
        tpEnd.setIs24HourView(true);
        tpEnd.setCurrentHour(item.getEndhour());
        tpEnd.setCurrentMinute(item.getEndminute());
    }

    protected void readPeriod() {
        item.setEnable(sEnable.isChecked() ? 1 : 0);
        item.setStarthour(tpStart.getCurrentHour());
        item.setStartminute(tpStart.getCurrentMinute());
        item.setEndhour(tpEnd.getCurrentHour());
        item.setEndminute(tpEnd.getCurrentMinute());
    }
}
