// Stand-in for the bracelet SDK (BLE service library): the calls its service takes from the app.
package com.sxr.sdk.ble.keepfit.aidl;

import com.sxr.sdk.ble.keepfit.aidl.BleClientOption;
import com.sxr.sdk.ble.keepfit.aidl.IServiceCallback;

interface IRemoteService {
    void openSDKLog(boolean enable, String path, String name);
    void registerCallback(IServiceCallback callback);
    void unregisterCallback(IServiceCallback callback);
    boolean isConnectBt();
    void connectBt(String name, String mac);
    void disconnectBt(boolean forget);
    void scanDevice(boolean start);
    void setOption(in BleClientOption option);
    void setAlarm();
    void setDeviceInfo();
    void setUserInfo();
    void setHourFormat(int format);
    void setGoalStep(int step);
    void setIdleTime(int seconds, int startHour, int startMin, int endHour, int endMin);
    void setReminder(int seconds, int startHour, int startMin, int endHour, int endMin, int type, int index);
    void setAutoHeartMode(boolean enable, int startHour, int startMin, int endHour, int endMin, int interval, int duration);
    void sendWeather();
    void getDataByDay(int request, int day);
    void getMultipleSportData(int day);
    void sendVibrationSignal(int times);
    void getOtaInfo(boolean force);
    void getDeviceInfo();
    void setDeviceMode(int mode);
    void setDeviceDialState(int state);
    void setEcgMode(boolean enable, int mode);
    void setPhontMode(boolean enable);
    void setAntiLost(boolean enable);
    void setNotify(String id, int type, String title, String content);
    void getEcgHistory(long timestamp);
}
