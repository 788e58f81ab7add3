/*
 * One shared SQLiteOpenHelper, built lazily from the Application context, owns every table, so
 * callers never open the database themselves. Each query opens a cursor, copies the rows into
 * beans or maps and closes the cursor before returning, so the results stay usable afterwards.
 * Writes either replace on a key conflict (settings, alarms, sport records, ECG sessions and
 * records) or plainly insert (heart values and ECG samples). A version change drops every table
 * and recreates it, so stored data does not survive an upgrade.
 */
package com.lanratra.ibraceletplus.rswaves;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanratra.ibraceletplus.rswaves.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.rswaves.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.rswaves.bean.EcgHistory2;
import com.lanratra.ibraceletplus.rswaves.bean.EcgRecord2;
import com.lanratra.ibraceletplus.rswaves.bean.EcgSession2;
import com.lanratra.ibraceletplus.rswaves.bean.SportHistoryItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's database: settings (running data), the bound bracelet, alarms, measured values
 * (heart table), sport history and the ECG sessions, records and samples.
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call; getInstance is synchronized, so two threads cannot
     * build two helpers.
     */
    private static IBraceletplusSQLiteHelper instance;

    public static synchronized IBraceletplusSQLiteHelper getInstance() {
        if (instance == null) {
            instance = new IBraceletplusSQLiteHelper();
        }
        return instance;
    }

    /**
     * Uses AppMng's static instance as its context, so it must not run before the Application's
     * onCreate; the file name and version come from CommonAttributes.
     */
    private IBraceletplusSQLiteHelper() {
        super(AppMng.getInstance(), CommonAttributes.APP_DBNAME, null, CommonAttributes.APP_DBVER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A key/value store: the name primary key lets addRunningData overwrite a setting by its
        // key.
        db.execSQL("CREATE TABLE running_data (name TEXT PRIMARY KEY, value TEXT)");
        // Meant to hold one row, the bound bracelet; insertDeviceInfo empties the table before it
        // inserts.
        db.execSQL("CREATE TABLE device_info (address TEXT PRIMARY KEY, name TEXT, nickname TEXT)");
        // The composite key gives each bracelet its own alarm slots per type, so inserting an
        // existing (macid, type, alarm_id) overwrites that one slot.
        db.execSQL("CREATE TABLE alarm_info (macid TEXT, type INTEGER, alarm_id INTEGER, name TEXT,"
                + " enable INTEGER, hour INTEGER, minute INTEGER, weekly INTEGER, snooze INTEGER,"
                + " snooze_repeat INTEGER, starthour INTEGER, startminute INTEGER, endhour INTEGER,"
                + " endminute INTEGER, PRIMARY KEY (macid, type, alarm_id))");
        // No unique key, so the same reading inserted twice is stored twice.
        db.execSQL("CREATE TABLE heart (id INTEGER PRIMARY KEY AUTOINCREMENT, mid TEXT, macid TEXT,"
                + " type INTEGER, value1 REAL, value2 REAL, timestamp INTEGER)");
        // UNIQUE (macid, type, timestamp) is what lets insertSportHistory replace a re-synced
        // record instead of storing a second copy.
        db.execSQL("CREATE TABLE sport_history (id INTEGER PRIMARY KEY AUTOINCREMENT, macid TEXT, mid TEXT,"
                + " type INTEGER, step INTEGER, distance INTEGER, calorie INTEGER, timezone TEXT,"
                + " timestamp INTEGER, sync INTEGER, UNIQUE (macid, type, timestamp))");
        db.execSQL("CREATE TABLE ecg_session2 (sessionid TEXT PRIMARY KEY, memberid TEXT, macid TEXT,"
                + " count INTEGER, starttime INTEGER, endtime INTEGER, issync INTEGER, type INTEGER,"
                + " fasttimes INTEGER, slowtimes INTEGER, stoptimes INTEGER, vesstimes INTEGER, pvctimes INTEGER)");
        db.execSQL("CREATE TABLE ecg_record2 (ecgid TEXT PRIMARY KEY, sessionid TEXT, memberid TEXT, macid TEXT,"
                + " timestamp INTEGER, adddate INTEGER, type INTEGER, dbp INTEGER, sbp INTEGER,"
                + " ecgdatacount INTEGER, heartavg INTEGER, heartmax INTEGER, heartmin INTEGER,"
                + " heartRate INTEGER, healthScore INTEGER, suggest TEXT, fasttimes INTEGER,"
                + " slowtimes INTEGER, stoptimes INTEGER, vesstimes INTEGER, pvctimes INTEGER)");
        // No key at all; the rows of one record are tied together only by ecgid and sessionid.
        db.execSQL("CREATE TABLE ecg_history2 (ecgid TEXT, sessionid TEXT, issync INTEGER, dataind INTEGER,"
                + " originSample INTEGER, procSample INTEGER, baseFilterData REAL, heart INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Must name every table that onCreate creates: a table left out would survive the drop,
        // and onCreate would then fail because that table already exists.
        String[] tables = {"running_data", "device_info", "alarm_info", "heart", "sport_history",
                "ecg_session2", "ecg_record2", "ecg_history2"};
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * Returns defValue only when no row has the key; e.g. getRunningData("Token", "") with nothing
     * stored gives "".
     */
    public String getRunningData(String key, String defValue) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM running_data WHERE name = ?",
                new String[]{key});
        String value = cursor.moveToFirst() ? cursor.getString(0) : defValue;
        cursor.close();
        return value;
    }

    public void addRunningData(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("name", key);
        cv.put("value", value);
        // REPLACE removes the row with the same name and then inserts the new one, so each key
        // holds a single value.
        getWritableDatabase().insertWithOnConflict("running_data", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Never returns null: with an empty table the item keeps its empty-string defaults, and a NULL
     * name or nickname is also read as "".
     */
    public BleDeviceItem getBleDeviceInfo() {
        BleDeviceItem item = new BleDeviceItem();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT name, address, nickname FROM device_info LIMIT 1", null);
        if (cursor.moveToFirst()) {
            item.setBleDeviceName(cursor.isNull(0) ? "" : cursor.getString(0));
            item.setBleDeviceAddress(cursor.getString(1));
            item.setNickname(cursor.isNull(2) ? "" : cursor.getString(2));
        }
        cursor.close();
        return item;
    }

    public void insertDeviceInfo(BleDeviceItem item) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the insert run in one transaction, so the table never stays empty between
        // them: it holds either the old device or the new one.
        db.beginTransaction();
        db.delete("device_info", null, null);
        ContentValues cv = new ContentValues();
        cv.put("name", item.getBleDeviceName());
        cv.put("address", item.getBleDeviceAddress());
        cv.put("nickname", item.getNickname());
        db.insert("device_info", null, cv);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deleteDeviceInfoData() {
        getWritableDatabase().delete("device_info", null, null);
    }

    public ArrayList<AlarmInfoItem> queryAlarmInfos(int type, String macid) {
        ArrayList<AlarmInfoItem> list = new ArrayList<AlarmInfoItem>();
        // The indexes passed to getInt/getString below follow the order of this SELECT, so a
        // column change must update both; an unknown macid or type gives an empty list.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT alarm_id, name, type, enable, hour, minute,"
                + " weekly, snooze, snooze_repeat, starthour, startminute, endhour, endminute FROM alarm_info"
                + " WHERE type = ? AND macid = ? ORDER BY alarm_id", new String[]{String.valueOf(type), macid});
        while (cursor.moveToNext()) {
            AlarmInfoItem item = new AlarmInfoItem();
            item.setAlarm_id(cursor.getInt(0));
            item.setName(cursor.getString(1));
            item.setType(cursor.getInt(2));
            item.setEnable(cursor.getInt(3));
            item.setHour(cursor.getInt(4));
            item.setMinute(cursor.getInt(5));
            item.setWeekly(cursor.getInt(6));
            item.setSnooze(cursor.getInt(7));
            item.setSnooze_repeat(cursor.getInt(8));
            item.setStarthour(cursor.getInt(9));
            item.setStartminute(cursor.getInt(10));
            item.setEndhour(cursor.getInt(11));
            item.setEndminute(cursor.getInt(12));
            list.add(item);
        }
        cursor.close();
        return list;
    }

    public void insertAlarmInfo(AlarmInfoItem item, String macid) {
        // Inserts the slot or overwrites it when macid, type and alarm_id already exist.
        getWritableDatabase().insertWithOnConflict("alarm_info", null, alarmValues(item, macid),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateAlarmInfo(AlarmInfoItem item, String macid) {
        // Changes only an existing row; when none matches, update writes nothing and raises no
        // error.
        getWritableDatabase().update("alarm_info", alarmValues(item, macid), "type = ? AND alarm_id = ? AND macid = ?",
                new String[]{String.valueOf(item.getType()), String.valueOf(item.getAlarm_id()), macid});
    }

    /**
     * Shared by insert and update so that both write the same columns; the MAC comes from the
     * caller because the item has no MAC field.
     */
    private ContentValues alarmValues(AlarmInfoItem item, String macid) {
        ContentValues cv = new ContentValues();
        cv.put("macid", macid);
        cv.put("type", item.getType());
        cv.put("alarm_id", item.getAlarm_id());
        cv.put("name", item.getName());
        cv.put("enable", item.getEnable());
        cv.put("hour", item.getHour());
        cv.put("minute", item.getMinute());
        cv.put("weekly", item.getWeekly());
        cv.put("snooze", item.getSnooze());
        cv.put("snooze_repeat", item.getSnooze_repeat());
        cv.put("starthour", item.getStarthour());
        cv.put("startminute", item.getStartminute());
        cv.put("endhour", item.getEndhour());
        cv.put("endminute", item.getEndminute());
        return cv;
    }

    /**
     * type: 1 heart rate, 4 blood pressure (value1 systolic, value2 diastolic), 13 fatigue,
     * 15 oxygen, 16 temperature (value1 surface, value2 body); timestamp in seconds.
     */
    public void insertHeart(String mid, String macid, int type, float value1, float value2, long timestamp) {
        ContentValues cv = new ContentValues();
        cv.put("mid", mid);
        cv.put("macid", macid);
        cv.put("type", type);
        cv.put("value1", value1);
        cv.put("value2", value2);
        // queryHeart compares against bounds in the same seconds unit, so a timestamp in
        // milliseconds would fall outside every range asked for.
        cv.put("timestamp", timestamp);
        getWritableDatabase().insert("heart", null, cv);
    }

    /**
     * The values of one type measured in [start, end) (seconds), newest first; each row holds
     * "value1", "value2" (Float) and "timestamp" (Long).
     */
    public ArrayList<HashMap<String, Object>> queryHeart(String mid, String macid, int type, long start, long end) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        // The end bound is exclusive: asking for [start, start + 86400) returns a reading at start
        // but not one at the following midnight.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value1, value2, timestamp FROM heart"
                + " WHERE mid = ? AND macid = ? AND type = ? AND timestamp >= ? AND timestamp < ?"
                + " ORDER BY timestamp DESC", new String[]{mid, macid, String.valueOf(type),
                String.valueOf(start), String.valueOf(end)});
        while (cursor.moveToNext()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Boxed as Float and Long, so readers must cast to exactly those types.
            map.put("value1", cursor.getFloat(0));
            map.put("value2", cursor.getFloat(1));
            map.put("timestamp", cursor.getLong(2));
            list.add(map);
        }
        cursor.close();
        return list;
    }

    /**
     * Stores a sport record with the item's sync flag; a record with the same macid, type and
     * timestamp replaces the old one, so a re-sync stores each record once.
     */
    public void insertSportHistory(String macid, String mid, SportHistoryItem item) {
        ContentValues cv = new ContentValues();
        cv.put("macid", macid);
        cv.put("mid", mid);
        cv.put("type", item.getType());
        cv.put("step", item.getStep());
        cv.put("distance", item.getDistance());
        cv.put("calorie", item.getCalorie());
        cv.put("timezone", item.getTimezone());
        cv.put("timestamp", item.getTimestamp());
        // REPLACE deletes the old row and inserts a new one. The record therefore gets a new id,
        // and its sync flag becomes whatever this item carries, so resending an uploaded record
        // with sync 0 marks it unsent again.
        cv.put("sync", item.getSync());
        getWritableDatabase().insertWithOnConflict("sport_history", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The member's records not yet on the server.
     */
    public ArrayList<SportHistoryItem> querySportHistoryLocal(String mid) {
        // Picks exactly the rows whose sync is 0; any other value counts as uploaded.
        return querySport("mid = ? AND sync = 0", new String[]{mid});
    }

    /**
     * The records of types typeFrom..typeTo in [start, end) (seconds), newest first.
     */
    public ArrayList<SportHistoryItem> querySportHistory(String mid, String macid, int typeFrom, int typeTo,
                                                         long start, long end) {
        // BETWEEN includes both ends of the type range, unlike the half-open time range; e.g.
        // typeFrom 1 and typeTo 3 return types 1, 2 and 3.
        return querySport("mid = ? AND macid = ? AND type BETWEEN ? AND ? AND timestamp >= ? AND timestamp < ?",
                new String[]{mid, macid, String.valueOf(typeFrom), String.valueOf(typeTo),
                        String.valueOf(start), String.valueOf(end)});
    }

    private ArrayList<SportHistoryItem> querySport(String where, String[] args) {
        ArrayList<SportHistoryItem> list = new ArrayList<SportHistoryItem>();
        // where is spliced into the SQL text while the values go through args; only the two
        // methods above call this, each with a fixed clause.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, macid, mid, type, step, distance, calorie,"
                + " timezone, timestamp, sync FROM sport_history WHERE " + where + " ORDER BY timestamp DESC", args);
        while (cursor.moveToNext()) {
            SportHistoryItem item = new SportHistoryItem();
            item.setId(cursor.getLong(0));
            item.setMacid(cursor.getString(1));
            item.setMid(cursor.getString(2));
            item.setType(cursor.getInt(3));
            item.setStep(cursor.getInt(4));
            item.setDistance(cursor.getInt(5));
            item.setCalorie(cursor.getInt(6));
            item.setTimezone(cursor.getString(7));
            item.setTimestamp(cursor.getLong(8));
            item.setSync(cursor.getInt(9));
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * Marks one record (by its id) as on the server.
     */
    public void updateSportHistory(String id) {
        ContentValues cv = new ContentValues();
        cv.put("sync", 1);
        // The text id is compared with the integer column, and SQLite's column affinity makes "12"
        // match row 12; an id replaced by a later REPLACE no longer matches anything.
        getWritableDatabase().update("sport_history", cv, "id = ?", new String[]{id});
    }

    public void insertSession2(EcgSession2 session) {
        ContentValues cv = new ContentValues();
        cv.put("sessionid", session.sessionid);
        cv.put("memberid", session.memberid);
        cv.put("macid", session.macid);
        cv.put("count", session.count);
        cv.put("starttime", session.starttime);
        cv.put("endtime", session.endtime);
        cv.put("issync", session.issync);
        cv.put("type", session.type);
        cv.put("fasttimes", session.fasttimes);
        cv.put("slowtimes", session.slowtimes);
        cv.put("stoptimes", session.stoptimes);
        cv.put("vesstimes", session.vesstimes);
        cv.put("pvctimes", session.pvctimes);
        // sessionid is the primary key, so saving a session again overwrites it with the new
        // counts.
        getWritableDatabase().insertWithOnConflict("ecg_session2", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertEcgRecord2(EcgRecord2 record) {
        ContentValues cv = new ContentValues();
        cv.put("ecgid", record.ecgid);
        cv.put("sessionid", record.sessionid);
        cv.put("memberid", record.memberid);
        cv.put("macid", record.macid);
        cv.put("timestamp", record.timestamp);
        cv.put("adddate", record.adddate);
        cv.put("type", record.type);
        cv.put("dbp", record.dbp);
        cv.put("sbp", record.sbp);
        cv.put("ecgdatacount", record.ecgdatacount);
        cv.put("heartavg", record.heartavg);
        cv.put("heartmax", record.heartmax);
        cv.put("heartmin", record.heartmin);
        cv.put("heartRate", record.heartRate);
        cv.put("healthScore", record.healthScore);
        cv.put("suggest", record.suggest);
        cv.put("fasttimes", record.fasttimes);
        cv.put("slowtimes", record.slowtimes);
        cv.put("stoptimes", record.stoptimes);
        cv.put("vesstimes", record.vesstimes);
        cv.put("pvctimes", record.pvctimes);
        // ecgid is the primary key, so saving a record again replaces it and its report fields.
        getWritableDatabase().insertWithOnConflict("ecg_record2", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertEcgHistory2(EcgHistory2 history) {
        ContentValues cv = new ContentValues();
        cv.put("ecgid", history.ecgid);
        cv.put("sessionid", history.sessionid);
        cv.put("issync", history.issync);
        cv.put("dataind", history.dataind);
        cv.put("originSample", history.originSample);
        cv.put("procSample", history.procSample);
        cv.put("baseFilterData", history.baseFilterData);
        cv.put("heart", history.heart);
        // A plain insert on a table with no key, so saving the same sample twice stores it twice.
        getWritableDatabase().insert("ecg_history2", null, cv);
    }

    /**
     * The member's ECG sessions, newest first.
     */
    public ArrayList<EcgSession2> querySessions2(String mid) {
        ArrayList<EcgSession2> list = new ArrayList<EcgSession2>();
        // Newest first by starttime; a member with no sessions gets an empty list.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT sessionid, memberid, macid, count, starttime,"
                + " endtime, issync, type, fasttimes, slowtimes, stoptimes, vesstimes, pvctimes FROM ecg_session2"
                + " WHERE memberid = ? ORDER BY starttime DESC", new String[]{mid});
        while (cursor.moveToNext()) {
            EcgSession2 session = new EcgSession2();
            session.sessionid = cursor.getString(0);
            session.memberid = cursor.getString(1);
            session.macid = cursor.getString(2);
            session.count = cursor.getInt(3);
            session.starttime = cursor.getLong(4);
            session.endtime = cursor.getLong(5);
            session.issync = cursor.getInt(6);
            session.type = cursor.getInt(7);
            session.fasttimes = cursor.getInt(8);
            session.slowtimes = cursor.getInt(9);
            session.stoptimes = cursor.getInt(10);
            session.vesstimes = cursor.getInt(11);
            session.pvctimes = cursor.getInt(12);
            list.add(session);
        }
        cursor.close();
        return list;
    }

    /**
     * The records of one session, oldest first.
     */
    public ArrayList<EcgRecord2> queryEcgRecords2(String sessionid) {
        ArrayList<EcgRecord2> list = new ArrayList<EcgRecord2>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT ecgid, sessionid, memberid, macid, timestamp,"
                + " adddate, type, dbp, sbp, ecgdatacount, heartavg, heartmax, heartmin, heartRate, healthScore,"
                + " suggest, fasttimes, slowtimes, stoptimes, vesstimes, pvctimes FROM ecg_record2"
                + " WHERE sessionid = ? ORDER BY timestamp", new String[]{sessionid});
        while (cursor.moveToNext()) {
            EcgRecord2 record = new EcgRecord2();
            record.ecgid = cursor.getString(0);
            record.sessionid = cursor.getString(1);
            record.memberid = cursor.getString(2);
            record.macid = cursor.getString(3);
            record.timestamp = cursor.getLong(4);
            record.adddate = cursor.getLong(5);
            record.type = cursor.getInt(6);
            record.dbp = cursor.getInt(7);
            record.sbp = cursor.getInt(8);
            record.ecgdatacount = cursor.getInt(9);
            record.heartavg = cursor.getInt(10);
            record.heartmax = cursor.getInt(11);
            record.heartmin = cursor.getInt(12);
            record.heartRate = cursor.getInt(13);
            record.healthScore = cursor.getInt(14);
            record.suggest = cursor.getString(15);
            record.fasttimes = cursor.getInt(16);
            record.slowtimes = cursor.getInt(17);
            record.stoptimes = cursor.getInt(18);
            record.vesstimes = cursor.getInt(19);
            record.pvctimes = cursor.getInt(20);
            list.add(record);
        }
        cursor.close();
        return list;
    }

}
