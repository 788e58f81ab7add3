/*
 * Stand-in for the bracelet SDK (BLE service library) and the bracelet behind it: the IRemoteService
 * binder that BluetoothLeService hands out. A run sets what the bracelet is and holds through the
 * public fields and add/push/press methods, and reads back what the app sent. Callbacks are called
 * on the calling thread, in the order the bracelet would send them. Days are counted back from
 * today (0 = today), times are in seconds.
 */
package com.sxr.sdk.ble.keepfit.service;

import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem;
import com.sxr.sdk.ble.keepfit.aidl.BleClientOption;
import com.sxr.sdk.ble.keepfit.aidl.DeviceProfile;
import com.sxr.sdk.ble.keepfit.aidl.IRemoteService;
import com.sxr.sdk.ble.keepfit.aidl.IServiceCallback;
import com.sxr.sdk.ble.keepfit.aidl.UserProfile;
import com.sxr.sdk.ble.keepfit.aidl.Weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulatedBracelet extends IRemoteService.Stub {
    private static final String TAG = "SimulatedBracelet";
    private static SimulatedBracelet instance;

    public static synchronized SimulatedBracelet get() {
        if (instance == null) {
            instance = new SimulatedBracelet();
        }
        return instance;
    }

    /** A new bracelet with nothing set, for the next run. */
    public static synchronized SimulatedBracelet reset() {
        instance = new SimulatedBracelet();
        return instance;
    }

    public static class Found {
        public final String name;
        public final String mac;
        public final int rssi;

        public Found(String name, String mac, int rssi) {
            this.name = name;
            this.mac = mac;
            this.rssi = rssi;
        }
    }

    // what the bracelet is and holds, set by a run
    public final ArrayList<Found> bracelets = new ArrayList<>();
    public int battery = 80;
    public int firVersion = 101;
    public String hardVersion = "RSWAVES1";
    public String softVersion = "";
    public int bandType = 1;
    public boolean[] functions = new boolean[32];
    public int steps;
    public int distance;
    public int calories;
    public String dialProductType = "";
    public String dialProductId = "";
    public int dialWidth = 240;
    public int dialHeight = 240;
    public int dialUnitWidth;
    public int dialBaseColor;
    public int dialIsCustom;
    public int dialDefaultId;
    public int dialUserCount;
    public int dialUserMax;
    public int dialType;
    public String otaInfo;
    public int[] ecgValues = new int[0];
    public int ecgChunk = 25;
    private int ecgPos;
    private final HashMap<Integer, ArrayList<long[]>> history = new HashMap<>();
    private final HashMap<Integer, ArrayList<long[]>> sports = new HashMap<>();
    private final TreeMap<Long, int[]> ecgHistory = new TreeMap<>();

    // the link and what the app sent
    public boolean scanning;
    public boolean connected;
    public String connectedMac = "";
    private BleClientOption option;
    public UserProfile userProfile;
    public DeviceProfile deviceProfile;
    public final ArrayList<AlarmInfoItem> alarms = new ArrayList<>();
    public ArrayList<Weather> weather;
    public int hourFormat;
    public int goalStep;
    public int[] idleTime;
    public final HashMap<Integer, int[]> reminders = new HashMap<>();
    public boolean autoHeart;
    public int[] autoHeartMode;
    public int deviceMode;
    public int dialState;
    public boolean ecgMode;
    public boolean phoneMode;
    public boolean antiLost;
    public int vibration;
    public final ArrayList<String[]> notifications = new ArrayList<>();
    private final CopyOnWriteArrayList<IServiceCallback> callbacks = new CopyOnWriteArrayList<>();

    private interface Call {
        void to(IServiceCallback callback) throws RemoteException;
    }

    private void each(Call call) {
        for (IServiceCallback callback : callbacks) {
            try {
                call.to(callback);
            } catch (RemoteException e) {
                Log.i(TAG, "callback failed " + e);
            }
        }
    }

    private static long dayStart(int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -day);
        return c.getTimeInMillis() / 1000;
    }

    private static ArrayList<long[]> of(HashMap<Integer, ArrayList<long[]>> map, int day) {
        ArrayList<long[]> list = map.get(day);
        if (list == null) {
            list = new ArrayList<>();
            map.put(day, list);
        }
        return list;
    }

    // ---- what a run sets or does on the bracelet

    /** A bracelet in range; a running scan reports it at once. */
    public void addBracelet(String name, String mac, int rssi) {
        Found found = new Found(name, mac, rssi);
        bracelets.add(found);
        if (scanning) {
            each(cb -> cb.onScanCallback(found.name, found.mac, found.rssi));
        }
    }

    /** A stored record of the day (type 1, 2, 3, 12 ... as getDataByDay reports them). */
    public void addHistory(int day, int type, long timestamp, int step, int heart) {
        of(history, day).add(new long[]{type, timestamp, step, heart});
    }

    /** A sport session of the day. */
    public void addSport(int day, long timestamp, int sportType, int value) {
        of(sports, day).add(new long[]{timestamp, sportType, value});
    }

    /** A stored ECG recording. */
    public void addEcgHistory(long timestamp, int[] samples) {
        ecgHistory.put(timestamp, samples);
    }

    public void pressKey(int command) {
        each(cb -> cb.onGetDeviceAction(command));
    }

    public void pushCurSportData() {
        long now = System.currentTimeMillis() / 1000;
        each(cb -> cb.onGetCurSportData(0, now, steps, distance, calories, 0, 0, 0));
    }

    public void pushSenserData(int type, int value, int avg) {
        long now = System.currentTimeMillis() / 1000;
        each(cb -> cb.onGetSenserData(type, now, value, avg));
    }

    public void pushSensorData(int heart, int bpHigh, int bpLow, int oxygen, int fatigue) {
        each(cb -> cb.onReceiveSensorData(heart, bpHigh, bpLow, oxygen, fatigue));
    }

    public void pushTemperatureData(int surface, int body) {
        each(cb -> cb.onGetTemperatureData(surface, body));
    }

    public void pushSensorState(int deviceType, int result) {
        each(cb -> cb.onSensorStateChange(deviceType, result));
    }

    /** While ECG mode is on, sends the next ecgChunk values of ecgValues (state 1: no skin contact). */
    public boolean pushEcg(int state) {
        if (!ecgMode || ecgValues.length == 0) {
            return false;
        }
        int[] chunk = new int[ecgChunk];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = ecgValues[ecgPos];
            ecgPos = (ecgPos + 1) % ecgValues.length;
        }
        each(cb -> cb.onGetEcgValue(state, chunk));
        return true;
    }

    // ---- the SDK calls

    @Override
    public void openSDKLog(boolean enable, String path, String name) {
        Log.i(TAG, "openSDKLog " + enable + " " + path + name);
    }

    @Override
    public void registerCallback(IServiceCallback callback) {
        unregisterCallback(callback);
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IServiceCallback callback) {
        for (IServiceCallback c : callbacks) {
            if (c.asBinder() == callback.asBinder()) {
                callbacks.remove(c);
            }
        }
    }

    @Override
    public boolean isConnectBt() {
        return connected;
    }

    @Override
    public void connectBt(String name, String mac) {
        Log.i(TAG, "connectBt " + name + " " + mac);
        each(cb -> cb.onConnectStateChanged(1));
        connected = false;
        for (Found found : bracelets) {
            if (found.mac.equalsIgnoreCase(mac)) {
                connected = true;
            }
        }
        if (!connected) {
            connectedMac = "";
            each(cb -> cb.onConnectStateChanged(0));
            return;
        }
        connectedMac = mac;
        each(cb -> cb.onConnectStateChanged(2));
        each(cb -> cb.onAuthDeviceResult(0));
        each(cb -> cb.onGetDeviceBatery(battery, 0));
        getDeviceInfo();
        if (bandType == 0) {
            return;
        }
        each(cb -> cb.onGetBandFunction(0, functions.clone()));
        each(cb -> cb.onGetDeviceDial(dialProductType, dialProductId, dialWidth, dialHeight, dialUnitWidth,
                dialBaseColor, dialIsCustom, dialDefaultId, dialUserCount, dialUserMax, dialType));
    }

    @Override
    public void disconnectBt(boolean forget) {
        Log.i(TAG, "disconnectBt " + forget);
        connected = false;
        connectedMac = "";
        ecgMode = false;
        each(cb -> cb.onConnectStateChanged(0));
    }

    @Override
    public void scanDevice(boolean start) {
        scanning = start;
        if (start) {
            for (Found found : new ArrayList<>(bracelets)) {
                each(cb -> cb.onScanCallback(found.name, found.mac, found.rssi));
            }
        }
    }

    @Override
    public void setOption(BleClientOption o) {
        // the option crosses the binder as a parcel, so the bracelet keeps a copy
        Parcel parcel = Parcel.obtain();
        o.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        option = BleClientOption.CREATOR.createFromParcel(parcel);
        parcel.recycle();
    }

    @Override
    public void setAlarm() {
        if (option != null && option.getAlarmInfoList() != null) {
            for (AlarmInfoItem alarm : option.getAlarmInfoList()) {
                int i = 0;
                while (i < alarms.size() && alarms.get(i).id != alarm.id) {
                    i++;
                }
                if (i < alarms.size()) {
                    alarms.set(i, alarm);
                } else {
                    alarms.add(alarm);
                }
            }
        }
        each(cb -> cb.onSetAlarm(0));
    }

    @Override
    public void setDeviceInfo() {
        if (option != null && option.getDeviceProfile() != null) {
            deviceProfile = option.getDeviceProfile();
        }
        each(cb -> cb.onSetDeviceInfo(0));
    }

    @Override
    public void setUserInfo() {
        if (option != null && option.getUserProfile() != null) {
            userProfile = option.getUserProfile();
        }
        each(cb -> cb.onSetUserInfo(0));
    }

    @Override
    public void sendWeather() {
        if (option != null && option.getWeatherList() != null) {
            weather = option.getWeatherList();
        }
        each(cb -> cb.onSendWeather(0));
    }

    @Override
    public void setHourFormat(int format) {
        hourFormat = format;
        each(cb -> cb.onSetHourFormat(0));
    }

    @Override
    public void setGoalStep(int step) {
        goalStep = step;
        each(cb -> cb.onSetGoalStep(0));
    }

    @Override
    public void setIdleTime(int seconds, int startHour, int startMin, int endHour, int endMin) {
        idleTime = new int[]{seconds, startHour, startMin, endHour, endMin};
        each(cb -> cb.onSetIdleTime(0));
    }

    @Override
    public void setReminder(int seconds, int startHour, int startMin, int endHour, int endMin, int type, int index) {
        reminders.put(type, new int[]{seconds, startHour, startMin, endHour, endMin, type, index});
        each(cb -> cb.onSetReminder(0));
    }

    @Override
    public void setAutoHeartMode(boolean enable, int startHour, int startMin, int endHour, int endMin, int interval, int duration) {
        autoHeart = enable;
        autoHeartMode = new int[]{startHour, startMin, endHour, endMin, interval, duration};
        each(cb -> cb.setAutoHeartMode(0));
    }

    @Override
    public void getDataByDay(int request, int day) {
        // request 1 reads the day's types 1 and 2, request 2 type 3, any other request its own type
        int last = request == 1 ? 2 : request == 2 ? 3 : request;
        int first = request == 1 ? 1 : last;
        for (long[] r : new ArrayList<>(of(history, day))) {
            if (r[0] >= first && r[0] <= last) {
                each(cb -> cb.onGetDataByDay((int) r[0], r[1], (int) r[2], (int) r[3]));
            }
        }
        each(cb -> cb.onGetDataByDayEnd(last, dayStart(day)));
    }

    @Override
    public void getMultipleSportData(int day) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        ArrayList<long[]> list = new ArrayList<>(of(sports, day));
        if (list.isEmpty()) {
            each(cb -> cb.onGetMultipleSportData(2, format.format(new Date(dayStart(day) * 1000)), 0, 0));
        }
        for (int i = 0; i < list.size(); i++) {
            long[] s = list.get(i);
            int state = i == list.size() - 1 ? 2 : 1;
            each(cb -> cb.onGetMultipleSportData(state, format.format(new Date(s[0] * 1000)), (int) s[1], (int) s[2]));
        }
    }

    @Override
    public void sendVibrationSignal(int times) {
        vibration = times;
        each(cb -> cb.onSendVibrationSignal(0));
    }

    @Override
    public void getOtaInfo(boolean force) {
        boolean known = otaInfo != null;
        each(cb -> cb.onGetOtaInfo(known, known ? otaInfo : "", ""));
    }

    @Override
    public void getDeviceInfo() {
        each(cb -> cb.onGetDeviceInfo(firVersion, connectedMac, hardVersion, softVersion, bandType));
    }

    @Override
    public void setDeviceMode(int mode) {
        deviceMode = mode;
        each(cb -> cb.onSetDeviceMode(mode));
    }

    @Override
    public void setDeviceDialState(int state) {
        dialState = state;
        each(cb -> cb.onSetDeviceDialState());
    }

    @Override
    public void setEcgMode(boolean enable, int mode) {
        ecgMode = enable;
        ecgPos = 0;
        each(cb -> cb.onSetEcgMode(enable ? 1 : 0, 0));
    }

    @Override
    public void setPhontMode(boolean enable) {
        phoneMode = enable;
        each(cb -> cb.onSetPhontMode(0));
    }

    @Override
    public void setAntiLost(boolean enable) {
        antiLost = enable;
        each(cb -> cb.onSetAntiLost(0));
    }

    @Override
    public void setNotify(String id, int type, String title, String content) {
        notifications.add(new String[]{id, String.valueOf(type), title, content});
        int localId = notifications.size();
        each(cb -> cb.onSetNotify(localId));
    }

    @Override
    public void getEcgHistory(long timestamp) {
        // the recordings taken at or after timestamp (0: all), each sent as one numbered part
        ArrayList<Long> times = new ArrayList<>(ecgHistory.tailMap(timestamp).keySet());
        each(cb -> cb.onGetEcgHistory(timestamp, times.size()));
        for (int n = 1; n <= times.size(); n++) {
            int part = n;
            long time = times.get(n - 1);
            int[] samples = ecgHistory.get(time).clone();
            each(cb -> cb.onGetEcgStartEnd(part, 0, time));
            each(cb -> cb.onGetEcgHistoryData(part, samples));
            each(cb -> cb.onGetEcgStartEnd(part, 255, time));
        }
    }
}
