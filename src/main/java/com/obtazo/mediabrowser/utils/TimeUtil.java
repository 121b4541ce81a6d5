/*
 * Static helpers for epoch-millisecond timestamps: calendar comparisons against another time or
 * the current clock, SimpleDateFormat renderings, and conversions between millisecond durations
 * and colon-separated text. No state is shared; every call builds its own Calendar or formatter,
 * which uses the default time zone and locale.
 */
package com.obtazo.mediabrowser.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeUtil {
    private static final long CHAT_TIME_SPAN = 180000;

    /**
     * 获取是否是同一天
     *
     * @param thisTime
     *            时间1
     * @param thatTime
     *            时间2
     * @return boolean 是同一天
     */
    public static boolean isSameDay(final long thisTime, final long thatTime) {
        // A zero thatTime counts as absent and gives false. Otherwise the result is true when both
        // fall on the same calendar date in the default time zone.
        if (thatTime == 0) {
            return false;
        }
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(thisTime);
        Calendar that = Calendar.getInstance();
        that.setTimeInMillis(thatTime);
        if (time.get(Calendar.YEAR) != that.get(Calendar.YEAR)
                || time.get(Calendar.DAY_OF_YEAR) != that.get(Calendar.DAY_OF_YEAR)) {
            return false;
        }
        return true;
    }

    /**
     * 是否是今天
     *
     * @param mms_time
     *            时间
     * @return boolean
     */
    public static boolean isToday(final long mms_time) {
        // True only when year and day of year both match the current clock; the same date in
        // another year gives false.
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());

        Calendar today = Calendar.getInstance();

        today.setTimeInMillis(mms_time);

        if (today.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
            int days = today.get(Calendar.DAY_OF_YEAR)
                    - current.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是昨天
     *
     * @param mms_time
     *            时间
     * @return boolean
     */
    public static boolean isYesterday(final long mms_time) {
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(System.currentTimeMillis());

        // Stepping the current date back one day lets Calendar roll the year, so on 1 January the
        // match is 31 December of the previous year.
        current.add(Calendar.DAY_OF_YEAR, -1);

        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(mms_time);

        if (yesterday.get(Calendar.YEAR) == current.get(Calendar.YEAR)) {
            int days = yesterday.get(Calendar.DAY_OF_YEAR)
                    - current.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * 是否与今天同一周
     *
     * @param mms_time
     *            时间
     * @return boolean
     */
    public static boolean isSameWeekWithToday (final long mms_time) {
        Calendar current = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        
        current.setTimeInMillis(System.currentTimeMillis());
        today.setTimeInMillis(mms_time);

        // Week numbers follow the default locale's first day of week, so the same pair of dates
        // can give different results under different locales.
        if (current.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && current.get(Calendar.WEEK_OF_YEAR) == today.get(Calendar.WEEK_OF_YEAR) ) {
            return true;
        }
        return false;
    }

    /**
     * 检查是否切换AM和PM
     *
     * @param mms_time 时间
     * @return boolean 切换AM和PM
     */
    public static boolean isNotSameAmPm(long mms_time) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(mms_time);

        // One Calendar is reused: AM_PM is read for the given time before it is reset to now, and
        // only the half of the day is compared, so dates are ignored.
        int lastampm = time.get(Calendar.AM_PM);

        time.setTimeInMillis(System.currentTimeMillis());

        int tosampm = time.get(Calendar.AM_PM);

        if (lastampm != tosampm) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取时间字符串
     *
     * @param millsSeconds
     *            毫秒数
     * @return String
     */
    public static String getTimeStringDetail(long millsSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // format receives the long as a Number, which SimpleDateFormat treats as milliseconds
        // since the epoch.
        return sdf.format(millsSeconds);
    }

    /**
     * 获取时间字符串
     *
     * @param millsSeconds
     *            毫秒数
     * @return String
     */
    public static String getSimpleTimeStringDetail(long millsSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(millsSeconds);
    }

    /**
     * 获取时和分
     *
     * @param millsSeconds
     *            毫秒数
     * @param is12Hour
     * @return String
     */
    public static String getHourAndMinute(long millsSeconds, boolean is12Hour) {
        SimpleDateFormat sdf;
        if (is12Hour) {
            // The AM/PM marker comes first and hh gives 01 to 12, for example "PM 03:07" in an
            // English locale.
            sdf = new SimpleDateFormat("a hh:mm");
        } else {
            sdf = new SimpleDateFormat("HH:mm");
        }
        return sdf.format(millsSeconds);
    }

    /**
     * Week hour and minute.
     *
     * @param millsSeconds the mills seconds
     * @return the string
     */
    public static String getWeekHourAndMinute(long millsSeconds){
        SimpleDateFormat sdf;
        // EEEE is the full weekday name in the default locale.
        sdf = new SimpleDateFormat("EEEE HH:mm");
        return sdf.format(millsSeconds);
    }

    public static String getSimpleWeek(long millsSeconds){
    	SimpleDateFormat sdf;
    	sdf = new SimpleDateFormat("EEEE");
        return sdf.format(millsSeconds);
    }

    public static String millionSeconds2StringColon(long millionSeconds ) {
        long hour = 0;
        long minute = 0;
        long seconds = 0;

        // Example: 3725000 ms gives 3725 s, hour 1, 125 s left, minute 2, second 5, so "01:02:05";
        // 1 to 999 ms show as one second and zero or negative shows all zeros.
        if (millionSeconds > 0) {
            seconds = millionSeconds / 1000;

            if (seconds > 0) {
                hour = seconds / 60 / 60;
                seconds = seconds - hour * 3600;

                minute = seconds / 60;
                seconds = seconds % 60;
            } else {
                seconds = 1;
            }
        }

        // %02d sets only a minimum width, so 100 hours prints as "100:00:00".
        return String.format("%1$02d:%2$02d:%3$02d", hour , minute, seconds);
    }

    public static String durationToString(long duration) {
        // Negative input returns zeros; a positive value under one second also gives "00:00:00",
        // whereas millionSeconds2StringColon shows it as one second.
        if (duration < 0) {
            return "00:00:00";
        }
        try {
            int totalSec = (int)(duration / 1000);
            int minute = totalSec / 60;
            int sec = totalSec % 60;
            // Example: 3725000 ms is 3725 s, 62 minutes and 5 s; 62 exceeds 59, so it splits into
            // 1 hour and 2 minutes, giving "01:02:05".
            if (minute > 59) {
                int hour = minute / 60;
                minute = minute % 60;
                return String.format("%02d:%02d:%02d", hour , minute, sec);
            }

            return String.format("%02d:%02d:%02d",0 , minute, sec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "00:00:00";
    }

    public static long durationToLong(String duration) {
        long totalSec = 0;

        if (null == duration || duration.isEmpty()) {
            return totalSec;
        }

        try {
            // Anything after the last dot is dropped without rounding, so "01:02:05.900" is read
            // as "01:02:05".
            int index = duration.lastIndexOf(".");
            if (index != -1) {
                duration = duration.substring(0, duration.lastIndexOf("."));
            }

            String[] times;
            times = duration.split(":");

            // Three parts are hours, minutes and seconds; two are minutes and seconds; any other
            // count leaves the total at 0. Example: "01:02:05" gives 3600 + 120 + 5 = 3725 s,
            // returned as 3725000 ms.
            if (times.length == 3) {
                totalSec += Long.parseLong(times[0]) * 60 * 60;
                totalSec += Long.parseLong(times[1]) * 60;

                totalSec += Long.parseLong(times[2]);
            } else if (times.length == 2) {
                totalSec += Long.parseLong(times[0]) * 60;
                totalSec += Long.parseLong(times[1]);
            }

            return totalSec * 1000;
        } catch (Exception e) {
            // A part that is not a whole number, such as "1a", throws NumberFormatException and
            // the method returns 0.
            e.printStackTrace();
        }

        return 0;
    }
}
