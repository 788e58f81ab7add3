package com.lanratra.ibraceletplus.rswaves.util;

import com.lanratra.ibraceletplus.rswaves.CommonAttributes;

public class ConvertUtil {
    private static final int WORKDAY = 0x1F;
    private static final int EVERYDAY = 0x7F;
    // app sport type (sport_*) <-> server mode (mode_*_id); other values are the same on both
    // sides, so each conversion is the inverse of the other
    private static final int[][] MODES = {
            {CommonAttributes.sport_walk, CommonAttributes.mode_walk_id},
            {CommonAttributes.sport_run, CommonAttributes.mode_run_id},
            {CommonAttributes.sport_bike, CommonAttributes.mode_bicycle_id},
            {CommonAttributes.sport_climb, CommonAttributes.mode_climb_id},
            {CommonAttributes.sport_swim, CommonAttributes.mode_swim_id},
            {CommonAttributes.sport_basketball, CommonAttributes.mode_basketball_id},
            {CommonAttributes.sport_football, CommonAttributes.mode_football_id}};

    /**
     * The weekdays of a bit mask, Monday (bit 0) to Sunday (bit 6): 1 when set, else 0.
     */
    public static int[] getWeekArray(int weekly) {
        int[] days = new int[7];
        for (int i = 0; i < 7; i++) {
            days[i] = (weekly >> i) & 1;
        }
        return days;
    }

    /**
     * week holds the labels Monday..Sunday, then workday and everyday: Monday to Friday gives
     * the workday label, all seven days everyday, else the days joined.
     */
    public static String getWeekText(int[] days, String[] week) {
        int weekly = 0;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (days[i] == 1) {
                weekly |= 1 << i;
                text.append(text.length() == 0 ? "" : " ").append(week[i]);
            }
        }
        if (weekly == WORKDAY) {
            return week[7];
        }
        if (weekly == EVERYDAY) {
            return week[8];
        }
        return text.toString();
    }

    public static int getModeClient(int serverMode) {
        return swap(serverMode);
    }

    public static int getModeServer(int clientType) {
        return swap(clientType);
    }

    private static int swap(int value) {
        for (int[] pair : MODES) {
            if (value == pair[0]) {
                return pair[1];
            }
            if (value == pair[1]) {
                return pair[0];
            }
        }
        return value;
    }
}
