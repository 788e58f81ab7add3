// Stand-in for the bracelet SDK (BLE service library): one day of weather as the bracelet shows it
// (time in seconds, weather type code, current, lowest and highest temperature in degrees C).
package com.sxr.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class Weather implements Parcelable {
    private long time;
    private int weatherType;
    private int curT;
    private int lowT;
    private int highT;

    public Weather() {
    }

    protected Weather(Parcel in) {
        time = in.readLong();
        weatherType = in.readInt();
        curT = in.readInt();
        lowT = in.readInt();
        highT = in.readInt();
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getWeatherType() {
        return weatherType;
    }

    public void setWeatherType(int weatherType) {
        this.weatherType = weatherType;
    }

    public int getCurT() {
        return curT;
    }

    public void setCurT(int curT) {
        this.curT = curT;
    }

    public int getLowT() {
        return lowT;
    }

    public void setLowT(int lowT) {
        this.lowT = lowT;
    }

    public int getHighT() {
        return highT;
    }

    public void setHighT(int highT) {
        this.highT = highT;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(weatherType);
        dest.writeInt(curT);
        dest.writeInt(lowT);
        dest.writeInt(highT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Weather> CREATOR = new Creator<Weather>() {
        @Override
        public Weather createFromParcel(Parcel in) {
            return new Weather(in);
        }

        @Override
        public Weather[] newArray(int size) {
            return new Weather[size];
        }
    };
}
