// Stand-in for the bracelet SDK (BLE service library): one alarm or reminder as the bracelet takes it.
package com.sxr.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmInfoItem implements Parcelable {
    public int id;
    public int type;
    public int enable;
    public int hour;
    public int minute;
    public int weekly;
    public int snooze;
    public int snoozeRepeat;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public String title;

    public AlarmInfoItem() {
    }

    protected AlarmInfoItem(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        enable = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        weekly = in.readInt();
        snooze = in.readInt();
        snoozeRepeat = in.readInt();
        startHour = in.readInt();
        startMinute = in.readInt();
        endHour = in.readInt();
        endMinute = in.readInt();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(enable);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(weekly);
        dest.writeInt(snooze);
        dest.writeInt(snoozeRepeat);
        dest.writeInt(startHour);
        dest.writeInt(startMinute);
        dest.writeInt(endHour);
        dest.writeInt(endMinute);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlarmInfoItem> CREATOR = new Creator<AlarmInfoItem>() {
        @Override
        public AlarmInfoItem createFromParcel(Parcel in) {
            return new AlarmInfoItem(in);
        }

        @Override
        public AlarmInfoItem[] newArray(int size) {
            return new AlarmInfoItem[size];
        }
    };
}
