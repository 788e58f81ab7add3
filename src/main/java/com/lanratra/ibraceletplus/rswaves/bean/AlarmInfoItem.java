/*
 * Holds one alarm as it is stored in alarm_info, and converts it into the bracelet SDK's own
 * AlarmInfoItem for sending. Every field except id, type, hour and minute starts from a
 * CommonAttributes default, so a new item needs only those four set before it is saved or sent.
 * The database helper fills and reads the item through its getters and setters, column by column.
 */
package com.lanratra.ibraceletplus.rswaves.bean;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;

/**
 * One alarm or reminder of a bracelet, stored per MAC and identified by type + alarm_id.
 * type is one of CommonAttributes.alarm_type_*; weekly is the weekday bit mask (bit 0 Monday).
 */
public class AlarmInfoItem {
    /**
     * Together with type and the bracelet MAC it forms the alarm_info key, so saving another item
     * with the same three values replaces the stored one.
     */
    private int alarm_id;
    /**
     * Starts as "" rather than null; it travels to the bracelet as the SDK alarm's title.
     */
    private String name = "";
    private int type;
    private int enable = CommonAttributes.ALARM_DEFAULT_ENABLE;
    /**
     * hour and minute start at 0, since no default is given for them.
     */
    private int hour;
    private int minute;
    /**
     * One bit per weekday, starting with Monday at bit 0, so Monday plus Wednesday is 1 + 4 = 5.
     */
    private int weekly = CommonAttributes.ALARM_DEFAULT_WEEK;
    private int snooze = CommonAttributes.ALARM_DEFAULT_SNOOZE;
    private int snooze_repeat = CommonAttributes.ALARM_DEFAULT_SNOOZE_REPEAT;
    /**
     * The start and end hour and minute are stored and sent like every other field; nothing here
     * checks that start comes before end.
     */
    private int starthour = CommonAttributes.ALARM_DEFAULT_START_HOUR;
    private int startminute = CommonAttributes.ALARM_DEFAULT_START_MINUTE;
    private int endhour = CommonAttributes.ALARM_DEFAULT_END_HOUR;
    private int endminute = CommonAttributes.ALARM_DEFAULT_END_MINUTE;

    /**
     * Copies field by field into the SDK class of the same simple name, which is why that class is
     * written fully qualified. snooze_repeat becomes snoozeRepeat, the start and end times are
     * camel-cased, and name goes to title. A field added to this class reaches the bracelet only
     * if it is also copied here.
     */
    public static com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem setAlarm(AlarmInfoItem item) {
        com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem alarm = new com.sxr.sdk.ble.keepfit.aidl.AlarmInfoItem();
        alarm.id = item.getAlarm_id();
        alarm.type = item.getType();
        alarm.enable = item.getEnable();
        alarm.hour = item.getHour();
        alarm.minute = item.getMinute();
        alarm.weekly = item.getWeekly();
        alarm.snooze = item.getSnooze();
        alarm.snoozeRepeat = item.getSnooze_repeat();
        alarm.startHour = item.getStarthour();
        alarm.startMinute = item.getStartminute();
        alarm.endHour = item.getEndhour();
        alarm.endMinute = item.getEndminute();
        alarm.title = item.getName();
        return alarm;
    }

    public int getAlarm_id() {
        return alarm_id;
    }

    public void setAlarm_id(int alarm_id) {
        this.alarm_id = alarm_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getWeekly() {
        return weekly;
    }

    public void setWeekly(int weekly) {
        this.weekly = weekly;
    }

    public int getSnooze() {
        return snooze;
    }

    public void setSnooze(int snooze) {
        this.snooze = snooze;
    }

    public int getSnooze_repeat() {
        return snooze_repeat;
    }

    public void setSnooze_repeat(int snooze_repeat) {
        this.snooze_repeat = snooze_repeat;
    }

    public int getStarthour() {
        return starthour;
    }

    public void setStarthour(int starthour) {
        this.starthour = starthour;
    }

    public int getStartminute() {
        return startminute;
    }

    public void setStartminute(int startminute) {
        this.startminute = startminute;
    }

    public int getEndhour() {
        return endhour;
    }

    public void setEndhour(int endhour) {
        this.endhour = endhour;
    }

    public int getEndminute() {
        return endminute;
    }

    public void setEndminute(int endminute) {
        this.endminute = endminute;
    }
}
