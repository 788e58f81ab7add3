// Stand-in for the bracelet SDK (BLE service library): the options handed to the service before a
// set call (setUserInfo, setDeviceInfo, setAlarm, sendWeather); a null part is not handed over.
package com.sxr.sdk.ble.keepfit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BleClientOption implements Parcelable {
    private UserProfile userProfile;
    private DeviceProfile deviceProfile;
    private ArrayList<AlarmInfoItem> alarmInfoList;
    private ArrayList<Weather> weatherList;

    public BleClientOption(UserProfile userProfile, DeviceProfile deviceProfile, ArrayList<AlarmInfoItem> alarmInfoList) {
        this(userProfile, deviceProfile, alarmInfoList, null);
    }

    public BleClientOption(UserProfile userProfile, DeviceProfile deviceProfile, ArrayList<AlarmInfoItem> alarmInfoList,
                           ArrayList<Weather> weatherList) {
        this.userProfile = userProfile;
        this.deviceProfile = deviceProfile;
        this.alarmInfoList = alarmInfoList;
        this.weatherList = weatherList;
    }

    protected BleClientOption(Parcel in) {
        userProfile = in.readTypedObject(UserProfile.CREATOR);
        deviceProfile = in.readTypedObject(DeviceProfile.CREATOR);
        alarmInfoList = in.createTypedArrayList(AlarmInfoItem.CREATOR);
        weatherList = in.createTypedArrayList(Weather.CREATOR);
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public DeviceProfile getDeviceProfile() {
        return deviceProfile;
    }

    public ArrayList<AlarmInfoItem> getAlarmInfoList() {
        return alarmInfoList;
    }

    public ArrayList<Weather> getWeatherList() {
        return weatherList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedObject(userProfile, flags);
        dest.writeTypedObject(deviceProfile, flags);
        dest.writeTypedList(alarmInfoList);
        dest.writeTypedList(weatherList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleClientOption> CREATOR = new Creator<BleClientOption>() {
        @Override
        public BleClientOption createFromParcel(Parcel in) {
            return new BleClientOption(in);
        }

        @Override
        public BleClientOption[] newArray(int size) {
            return new BleClientOption[size];
        }
    };
}
