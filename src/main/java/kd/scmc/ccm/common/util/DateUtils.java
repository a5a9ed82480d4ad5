/*
 * Gives the first and the last millisecond of a date's day, using the default time zone of
 * Calendar. getEndOfDay builds on getStartOfDay.
 */
package kd.scmc.ccm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {
    /**
     * 当天 00:00:00.000
     */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Resetting hour, minute, second and millisecond keeps the date fields, e.g. 15:30:12.345
        // becomes 00:00:00.000 of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天 23:59:59.999
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartOfDay(date));
        // Adding one day to midnight and then taking away one millisecond gives the last instant,
        // e.g. 15:30 gives 23:59:59.999 of the same day.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }
}
