/*
 * A bean that the database helper fills column by column in its sport queries and writes back
 * through insertSportHistory. Its fields start at 0 or "", so a newly made item is unsent and has
 * no id.
 */
package com.lanratra.ibraceletplus.rswaves.bean;

/**
 * One stored sport record: type is the app's sport type (CommonAttributes sport_*), timestamp in
 * seconds, sync 1 once the server has it.
 */
public class SportHistoryItem {
    /**
     * The sport_history row id, set only when a row is read back. insertSportHistory ignores it
     * and lets the database assign one, while updateSportHistory uses it, as text, to mark the row
     * as sent.
     */
    private long id;
    private String macid = "";
    private String mid = "";
    private int type;
    private int step;
    private int distance;
    private int calorie;
    /**
     * Stored and returned as the same string; nothing here converts the timestamp using it.
     */
    private String timezone = "";
    /**
     * In seconds. With macid and type it forms the unique key, so two records of one type at the
     * same second on one bracelet end up as a single row.
     */
    private long timestamp;
    /**
     * 0 marks a record that has not been uploaded, and querySportHistoryLocal selects exactly
     * those rows.
     */
    private int sync;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMacid() {
        return macid;
    }

    public void setMacid(String macid) {
        this.macid = macid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getCalorie() {
        return calorie;
    }

    public void setCalorie(int calorie) {
        this.calorie = calorie;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }
}
