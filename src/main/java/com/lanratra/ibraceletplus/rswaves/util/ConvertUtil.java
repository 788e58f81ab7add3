/*
 * Turns a weekday bit mask into a seven-entry array, and the array into display text. getWeekText
 * rebuilds the mask from the array to spot the workday and everyday sets. The two mode mappings
 * return their number unchanged.
 */
package com.lanratra.ibraceletplus.rswaves.util;

public class ConvertUtil {
    /**
     * Bits 0..4 are Monday to Friday; EVERYDAY sets all seven bits.
     */
    private static final int WORKDAY = 0x1F;
    private static final int EVERYDAY = 0x7F;

    /**
     * The weekdays of a bit mask, Monday (bit 0) to Sunday (bit 6): 1 when set, else 0.
     */
    public static int[] getWeekArray(int weekly) {
        int[] days = new int[7];
        for (int i = 0; i < 7; i++) {
            // For example, weekly 0b1000001 (65) gives [1,0,0,0,0,0,1], which is Monday and
            // Sunday.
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
                // Only entries equal to 1 count; any other value is treated as an unset day.
                weekly |= 1 << i;
                text.append(text.length() == 0 ? "" : " ").append(week[i]);
            }
        }
        // Only an exact match counts: Monday to Saturday is 0x3F, which is neither set and yields
        // the joined names.
        if (weekly == WORKDAY) {
            return week[7];
        }
        if (weekly == EVERYDAY) {
            return week[8];
        }
        // With no day set, the result is an empty string.
        return text.toString();
    }

    // the bracelet's day types are the server's modes (mode_walk_id, mode_sleep_id, mode_heart_id,
    // mode_temperature_id) and sport types are numbered from mode_sport_id on both sides, so a
    // record keeps its type both ways
    public static int getModeClient(int serverMode) {
        return serverMode;
    }

    public static int getModeServer(int clientType) {
        return clientType;
    }
}
