// Stand-in for the bracelet SDK (BLE service library): the bracelet's quiet time, vibration and light.
package com.sxr.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceProfile implements Parcelable {
    private boolean enableQuite;
    private int quiteStartHour;
    private int quiteStartMin;
    private int quiteEndHour;
    private int quiteEndMin;
    private boolean enableVibrate;
    private boolean enableLight;

    public DeviceProfile() {
    }

    protected DeviceProfile(Parcel in) {
        enableQuite = in.readInt() == 1;
        quiteStartHour = in.readInt();
        quiteStartMin = in.readInt();
        quiteEndHour = in.readInt();
        quiteEndMin = in.readInt();
        enableVibrate = in.readInt() == 1;
        enableLight = in.readInt() == 1;
    }

    public boolean isEnableQuite() {
        return enableQuite;
    }

    public void setEnableQuite(boolean enableQuite) {
        this.enableQuite = enableQuite;
    }

    public int getQuiteStartHour() {
        return quiteStartHour;
    }

    public void setQuiteStartHour(int quiteStartHour) {
        this.quiteStartHour = quiteStartHour;
    }

    public int getQuiteStartMin() {
        return quiteStartMin;
    }

    public void setQuiteStartMin(int quiteStartMin) {
        this.quiteStartMin = quiteStartMin;
    }

    public int getQuiteEndHour() {
        return quiteEndHour;
    }

    public void setQuiteEndHour(int quiteEndHour) {
        this.quiteEndHour = quiteEndHour;
    }

    public int getQuiteEndMin() {
        return quiteEndMin;
    }

    public void setQuiteEndMin(int quiteEndMin) {
        this.quiteEndMin = quiteEndMin;
    }

    public boolean isEnableVibrate() {
        return enableVibrate;
    }

    public void setEnableVibrate(boolean enableVibrate) {
        this.enableVibrate = enableVibrate;
    }

    public boolean isEnableLight() {
        return enableLight;
    }

    public void setEnableLight(boolean enableLight) {
        this.enableLight = enableLight;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enableQuite ? 1 : 0);
        dest.writeInt(quiteStartHour);
        dest.writeInt(quiteStartMin);
        dest.writeInt(quiteEndHour);
        dest.writeInt(quiteEndMin);
        dest.writeInt(enableVibrate ? 1 : 0);
        dest.writeInt(enableLight ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceProfile> CREATOR = new Creator<DeviceProfile>() {
        @Override
        public DeviceProfile createFromParcel(Parcel in) {
            return new DeviceProfile(in);
        }

        @Override
        public DeviceProfile[] newArray(int size) {
            return new DeviceProfile[size];
        }
    };
}
