/*
 * Robolectric tests for behaviour other code relies on. Running data returns its default until it
 * is written and then the latest value. The device table yields one bound bracelet. Alarms are
 * kept apart by type and MAC. Sport rows stay local until marked synced. Weekday masks turn into
 * the expected text. All tests share the IBraceletplusSQLiteHelper from getInstance.
 */
package com.lanratra.ibraceletplus.rswaves;

import static org.junit.Assert.assertEquals;

import com.lanratra.ibraceletplus.rswaves.bean.AlarmInfoItem;
import com.lanratra.ibraceletplus.rswaves.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.rswaves.bean.SportHistoryItem;
import com.lanratra.ibraceletplus.rswaves.util.ConvertUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private IBraceletplusSQLiteHelper helper = IBraceletplusSQLiteHelper.getInstance();

    @Test
    public void runningDataGivesDefaultThenLastValue() {
        // Nothing has written this key yet, so the default passed in comes back.
        assertEquals("4000", helper.getRunningData("P_GOAL_STEP-test", "4000"));
        helper.addRunningData("P_GOAL_STEP-test", "6000");
        helper.addRunningData("P_GOAL_STEP-test", "8000");
        // After two writes to the same key, the second value is returned and the default no longer
        // applies.
        assertEquals("8000", helper.getRunningData("P_GOAL_STEP-test", "4000"));
    }

    @Test
    public void oneBoundBracelet() {
        // The table is cleared first so the empty check does not depend on earlier rows; an empty
        // table yields an item with "" fields, not null.
        helper.deleteDeviceInfoData();
        assertEquals("", helper.getBleDeviceInfo().getBleDeviceAddress());
        helper.insertDeviceInfo(device("Band A", "AA:00:00:00:00:01"));
        // A second insert takes over, so the bound device is the last one inserted, not the first.
        helper.insertDeviceInfo(device("Band B", "BB:00:00:00:00:02"));
        BleDeviceItem bound = helper.getBleDeviceInfo();
        assertEquals("Band B", bound.getBleDeviceName());
        assertEquals("BB:00:00:00:00:02", bound.getBleDeviceAddress());
        // Removing the device clears both the name and the address that getBleDeviceInfo reports.
        helper.deleteDeviceInfoData();
        assertEquals("", helper.getBleDeviceInfo().getBleDeviceName());
        assertEquals("", helper.getBleDeviceInfo().getBleDeviceAddress());
    }

    @Test
    public void alarmsByTypeAndMac() {
        // Three alarms for MAC-A (type 1 with ids 0 and 1, and type 5 with id 0) plus a type 1, id
        // 0 alarm for MAC-B, so leaks across types or MACs would show in the counts.
        helper.insertAlarmInfo(alarm(1, 0), "MAC-A");
        helper.insertAlarmInfo(alarm(1, 1), "MAC-A");
        helper.insertAlarmInfo(alarm(5, 0), "MAC-A");
        helper.insertAlarmInfo(alarm(1, 0), "MAC-B");
        AlarmInfoItem changed = alarm(1, 1);
        changed.setEnable(1);
        changed.setHour(7);
        // The update must change only MAC-A's type 1, id 1 alarm; MAC-B's alarm with the same type
        // stays disabled.
        helper.updateAlarmInfo(changed, "MAC-A");

        ArrayList<AlarmInfoItem> alarms = helper.queryAlarmInfos(1, "MAC-A");
        assertEquals(2, alarms.size());
        // get(1) is the changed alarm, matching the order in which the type 1 rows were inserted
        // for MAC-A.
        assertEquals(1, alarms.get(1).getEnable());
        assertEquals(7, alarms.get(1).getHour());
        assertEquals(0, helper.queryAlarmInfos(1, "MAC-B").get(0).getEnable());
        assertEquals(1, helper.queryAlarmInfos(5, "MAC-A").size());
        // A type with no rows gives an empty list, not null.
        assertEquals(0, helper.queryAlarmInfos(2, "MAC-A").size());
    }

    @Test
    public void unsyncedSportRowsUntilMarked() {
        // Four rows: timestamp 1000, two identical rows at 2000, all three unsynced, and 3000
        // already synced.
        helper.insertSportHistory("MAC-A", "member-1", sport(1000, 0));
        helper.insertSportHistory("MAC-A", "member-1", sport(2000, 0));
        helper.insertSportHistory("MAC-A", "member-1", sport(2000, 0));
        helper.insertSportHistory("MAC-A", "member-1", sport(3000, 1));

        ArrayList<SportHistoryItem> local = helper.querySportHistoryLocal("member-1");
        // Two local rows: the synced 3000 row is left out, and the repeated 2000 row is not
        // counted twice.
        assertEquals(2, local.size());
        // The first row returned is the 2000 one, so rows come back newest first; marking it
        // synced by its id leaves only the 1000 row.
        helper.updateSportHistory(String.valueOf(local.get(0).getId()));
        local = helper.querySportHistoryLocal("member-1");
        assertEquals(1, local.size());
        assertEquals(1000, local.get(0).getTimestamp());
    }

    @Test
    public void weekText() {
        String[] week = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun", "Workday", "Everyday"};
        // 0b11111 is Monday to Friday, which matches the workday mask exactly; 0b1111111 sets all
        // seven days.
        assertEquals("Workday", ConvertUtil.getWeekText(ConvertUtil.getWeekArray(0b11111), week));
        assertEquals("Everyday", ConvertUtil.getWeekText(ConvertUtil.getWeekArray(0b1111111), week));
        // Bits 0 and 6 give Monday and Sunday joined by a space; a single bit, here bit 5, gives
        // just that day's name.
        assertEquals("Mon Sun", ConvertUtil.getWeekText(ConvertUtil.getWeekArray(0b1000001), week));
        assertEquals("Sat", ConvertUtil.getWeekText(ConvertUtil.getWeekArray(0b100000), week));
    }

    private BleDeviceItem device(String name, String address) {
        BleDeviceItem item = new BleDeviceItem();
        item.setBleDeviceName(name);
        item.setBleDeviceAddress(address);
        return item;
    }

    private AlarmInfoItem alarm(int type, int id) {
        AlarmInfoItem item = new AlarmInfoItem();
        item.setType(type);
        item.setAlarm_id(id);
        return item;
    }

    private SportHistoryItem sport(long timestamp, int sync) {
        SportHistoryItem item = new SportHistoryItem();
        // Type and step are the same in every row, and only the timestamp and sync flag vary.
        item.setType(CommonAttributes.sport_run);
        item.setStep(500);
        item.setTimestamp(timestamp);
        item.setSync(sync);
        return item;
    }
}
