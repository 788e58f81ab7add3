/*
 * Lists alarms, showing each one's id, time, weekday text and an enable switch. setWeek must run
 * before rows are shown or tapped. It supplies the weekday labels and the database helper and
 * device id that the switch handler uses. Tapping the switch does four things: it stores the new
 * flag in the item, saves the item through updateAlarmInfo, converts it to the SDK's
 * AlarmInfoItem, and sends it through DupMainActivity.mService with setOption and then setAlarm.
 * Callers read and write bInit through its getter and setter; getView does not read it.
 */
package com.lanratra.ibraceletplus.rswaves.adapter;

import android.content.Context;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.lanratra.ibraceletplus.rswaves.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.rswaves.main.DupMainActivity;
import com.lanratra.ibraceletplus.rswaves.util.ConvertUtil;
import com.sxr.sdk.ble.keepfit.aidl.BleClientOption;

import java.util.ArrayList;
import java.util.List;

public class SimpleAdapterAlarm extends ArrayAdapter<AlarmInfoItem>

{
    private List<AlarmInfoItem> mItems;
    /**
     * Holds seven empty slots until setWeek replaces the array. Its entries are passed as labels
     * to ConvertUtil.getWeekText.
     */
    private String[] week = new String[7];
    private LayoutInflater mInflater;
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private String macid;
    private boolean bInit = false;
    private int mResource;
    public SimpleAdapterAlarm(Context context, int resource, List<AlarmInfoItem> data)

    {
        super(context, resource, data);
        mInflater = LayoutInflater.from(context);
        mResource = resource;
        mItems = data;
    }

    public void setWeek(String[] week, IBraceletplusSQLiteHelper iBraceletplusHelper, String macid) {
        this.week = week;
        this.iBraceletplusHelper =iBraceletplusHelper;
        this.macid =macid;
    }


    public boolean isbInit() {
        return bInit;
    }

    public void setbInit(boolean bInit) {
        this.bInit = bInit;
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode. It stays stable, as hasStableIds claims, only while that
        // hash does not change for the item.
        return getItem(position).hashCode();
    }
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Reuses convertView when one is given and inflates mResource only when it is null.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = mInflater.inflate(mResource, parent, false);
        }
        AlarmInfoItem item = mItems.get(position);
        // The tag is the alarm id. The title below pads the time to two digits each, so hour 7 and
        // minute 5 show as 07:05.
        convertView.setTag(item.getAlarm_id());

        ((TextView)convertView.findViewById(R.id.tvAlarmId)).setText(String.valueOf(item.getAlarm_id()));
        ((TextView)convertView.findViewById(R.id.tvTitle)).setText(String.format("%1$02d:%2$02d",item.getHour(),item.getMinute()));
        ((TextView) convertView.findViewById(R.id.tvStarttime)).setText(ConvertUtil.getWeekText(ConvertUtil.getWeekArray(item.getWeekly()),week));
        Switch sbEnable = convertView.findViewById(R.id.sbEnable);
        // The enable flag is an int, and only 1 shows as on.
        sbEnable.setChecked(item.getEnable() == 1);
        // Because this is a click listener, the setChecked call made while binding does not
        // trigger a save; only a user tap does.
        sbEnable.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // When onClick runs the switch has already toggled, so isChecked returns the new
                // state.
                int enable = sbEnable.isChecked() ? 1 : 0;
                item.setEnable(enable);
                iBraceletplusHelper.updateAlarmInfo(item,macid);
                ArrayList<com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem> mlist= new ArrayList<com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem>();
                // The list holds only this one alarm, converted to the SDK type by the static
                // setAlarm.
                mlist.add(com.lanratra.ibraceletplus.rswaves.bean.AlarmInfoItem.setAlarm(item));
                try {
                    // The option carrying the alarm list is set before setAlarm is called. A
                    // RemoteException from either call is only printed, and the database update
                    // above is kept.
                    DupMainActivity.mService.setOption(new BleClientOption(null , null ,mlist));//选项参数设置
                    DupMainActivity.mService.setAlarm();//设置闹钟
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return convertView;
    }
}
