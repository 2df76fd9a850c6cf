/*
 * Formats and parses dates as "yyyy-MM-dd HH:mm:ss" using a fixed pool of 32 SimpleDateFormat
 * instances. It picks one by the current thread's hash code and locks it for the call, because
 * SimpleDateFormat keeps mutable state. It also resets chosen Calendar fields of a date.
 */
package golog.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.stream.Stream;

/**
 * 支持线程安全的 Date -> String 转换，及相反的转换
 */
public class DateIsString {

    private static final SimpleDateFormat[] FORMATTERS = Stream.generate(()->new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).limit(32).toArray(SimpleDateFormat[]::new);

    public static String of(Date date) {
        if (date == null) return null;
        // Threads whose hash codes map to the same slot share one formatter and take turns on its
        // lock.
        int i = Math.abs(Thread.currentThread().hashCode()) % FORMATTERS.length;
        SimpleDateFormat formatter = FORMATTERS[i];
        synchronized (formatter) {
            return formatter.format(date);
        }
    }

    public static Date parse(String date) {
        if (date == null) return null;
        int i = Math.abs(Thread.currentThread().hashCode()) % FORMATTERS.length;
        SimpleDateFormat formatter = FORMATTERS[i];
        synchronized (formatter) {
            try {
                return formatter.parse(date);
            } catch (Exception e) {
                // Text that does not match the pattern yields null instead of an exception.
                return null;
            }
        }
    }

    /**
     * 置零 Date 的某些 field
     */
    public static Date clearCalendarFields(Date date, int... calendarFields) {
        // With no fields given, the same Date instance is returned unchanged.
        if (calendarFields.length <= 0) return date;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        for (int calField : calendarFields) {
            // These fields are set instead of cleared: any hour-related field resets the hour of
            // day to 0, DAY_OF_MONTH resets to the 1st, and DAY_OF_YEAR resets to January 1st.
            if (calField == Calendar.AM_PM || calField == Calendar.HOUR || calField == Calendar.HOUR_OF_DAY) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
            } else if (calField == Calendar.DAY_OF_MONTH) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
            } else if (calField == Calendar.DAY_OF_YEAR) {
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.DAY_OF_MONTH, 1);
            } else {
                cal.clear(calField);
            }
        }
        return cal.getTime();
    }

    public static Date clearTimePart(Date date) {
        // For example, a time of 13:45:10.500 becomes 00:00:00.000 on the same day.
        return clearCalendarFields(date, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
    }
}
