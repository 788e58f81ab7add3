/*
 * Date helpers that shift a date by days, choose the hour format sent to the bracelet, and build
 * display text from style numbers that index the two pattern tables.
 */
package com.lanratra.ibraceletplus.rswaves.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    // dateStyle: 0 none, 1 year-month-day, 2 month-day
    private static final String[] DATE_STYLES = {"", "yyyy-MM-dd", "MM-dd"};
    // timeStyle: 0 none, 1 hour, 2 hour:minute:second, 3 minute:second, 4 hour:minute
    private static final String[] TIME_STYLES = {"", "HH", "HH:mm:ss", "mm:ss", "HH:mm"};

    public static Date getDateOffset(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add rolls over months and years, so 31 January plus 1 day is 1 February; a
        // negative count goes back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The hour format sent to the bracelet, 1 for 24-hour and 0 for 12-hour, from the setting
     * P_ENABLE_TIME_24 (1 24-hour, 0 12-hour, below 0 as the phone shows time).
     */
    public static int getHourFormat(Context context, int setting) {
        if (setting < 0) {
            return DateFormat.is24HourFormat(context) ? 1 : 0;
        }
        // Any setting of 0 or above other than 1 gives 12-hour.
        return setting == 1 ? 1 : 0;
    }

    public static String getDateString(Date date, int dateStyle, int timeStyle) {
        // The two patterns are joined with a space and trimmed, so a style of 0 on either side
        // leaves no stray space: dateStyle 1 with timeStyle 4 gives "yyyy-MM-dd HH:mm". A style
        // outside its table throws ArrayIndexOutOfBoundsException.
        String pattern = (DATE_STYLES[dateStyle] + " " + TIME_STYLES[timeStyle]).trim();
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String secToTime(int seconds) {
        // Minutes are not wrapped into hours, so 3725 seconds gives "62:05"; Locale.US keeps ASCII
        // digits.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
