/*
 * Converts between milliseconds, minutes and hours, and formats durations and last-worked times
 * for display. Day, week and month boundaries all come from getFirstSecondOfTheDate on a UTC
 * calendar, so the device time zone never moves them. The company-time methods read UserModel's
 * current company time and fall back to the device clock when it is null.
 */
package com.garvero.timedoctor.utils;

import android.content.Context;
import android.content.res.Resources;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.frontend.FrontendConstants;
import com.garvero.timedoctor.service.model.UserModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar arithmetic on company time. Company-time dates carry the company's wall clock in their
 * UTC fields, so days, weeks and months are taken in UTC.
 */
public class DateTimeHelper {

    public static final String TIME_DIMENSION_MINUTE = "min";
    public static final String TIME_DIMENSION_HOUR = "h";

    public static int fromMinutesToMiliseconds(int minutes) {
        // The result fits in an int only up to 35791 minutes.
        return minutes * 60000;
    }

    public static int fromHoursToMiliseconds(int hours) {
        // The result fits in an int only up to 596 hours.
        return hours * 3600000;
    }

    public static int fromTimeToMiliseconds(int hours, int minutes) {
        return fromHoursToMiliseconds(hours) + fromMinutesToMiliseconds(minutes);
    }

    public static int fromMilisecondsToMinutes(Integer miliseconds) {
        // Null gives 0, and partial minutes are dropped: 119999 gives 1.
        return miliseconds == null ? 0 : miliseconds / 60000;
    }

    public static int getHoursFromTimeInMinutes(int minutes) {
        // Example: 135 minutes gives 2 here and 15 from getMinutesFromTimeInMinutes.
        return minutes / 60;
    }

    public static int getMinutesFromTimeInMinutes(int minutes) {
        return minutes % 60;
    }

    /**
     * A duration as a clock, e.g. 5400000 with "HH:mm" gives "01:30".
     */
    public static String formatMsToString(long miliseconds, String pattern) {
        // Locale.US keeps the digits ASCII, and UTC stops the zone from shifting the duration;
        // with HH, durations of a day or more wrap, so 90000000 ms (25 h) gives "01:00".
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(miliseconds));
    }

    /**
     * A duration in hours and minutes, e.g. "1 h 5 min" in short units or "1 hour 5 minutes";
     * compact gives "1h 5m".
     */
    public static String formatMsToDetailedString(long miliseconds, boolean shortUnits, Resources resources, boolean compact) {
        // The sign is dropped and seconds are truncated: -3900000 ms gives 65 minutes, which is 1
        // hour 5 minutes.
        int minutesTotal = (int) (Math.abs(miliseconds) / 60000);
        int hours = minutesTotal / 60;
        int minutes = minutesTotal % 60;
        String hoursText = compact ? hours + "h" : shortUnits ? hours + " " + TIME_DIMENSION_HOUR : resources.getQuantityString(R.plurals.hours, hours, hours);
        String minutesText = compact ? minutes + "m" : shortUnits ? minutes + " " + TIME_DIMENSION_MINUTE : resources.getQuantityString(R.plurals.minutes, minutes, minutes);
        // With zero hours only minutes are shown, so 300000 gives "5 min"; zero minutes are still
        // shown after hours, as in "2 h 0 min".
        return hours > 0 ? hoursText + " " + minutesText : minutesText;
    }

    /**
     * When someone last worked, relative to now, e.g. "5 min ago", "today 14:30", "yesterday" or
     * "12 Mar"; "" when either date is unknown.
     */
    public static String formatDateToWorkTimestampString(Date lastWorkedOn, Date now, Context context) {
        if (lastWorkedOn == null || now == null)
            return "";
        // A lastWorkedOn later than now gives a negative count and falls into "just now".
        long minutesAgo = (now.getTime() - lastWorkedOn.getTime()) / 60000;
        if (minutesAgo < 1)
            return context.getString(R.string.timestampJustNow);
        if (minutesAgo < 60)
            return context.getString(R.string.timestampMinutesAgo, minutesAgo);
        Date today = getFirstSecondOfTheDate(now);
        if (!lastWorkedOn.before(today))
            return context.getString(R.string.timestampToday, formatMsToString(lastWorkedOn.getTime() - today.getTime(), FrontendConstants.FORMAT_TIME_WORKED_TEAM_VIEW_SHORT));
        // "Yesterday" covers the 24 hours before today's midnight.
        if (!lastWorkedOn.before(new Date(today.getTime() - 24 * 3600000L)))
            return context.getString(R.string.timestampYesterday);
        // Older dates show day and month in the device locale, read from the UTC fields.
        SimpleDateFormat format = new SimpleDateFormat("d MMM", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(lastWorkedOn);
    }

    /**
     * Milliseconds from now to the next midnight of company time.
     */
    public static long getIntervalUntilMidnightCompanyTime() {
        Date now = UserModel.instance().getActualCompanyTime();
        if (now == null)
            now = new Date();
        // Example: at 23:15 company time this gives 2700000 ms.
        return getFirstSecondOfTheNextDate(now).getTime() - now.getTime();
    }

    public static Date earlierDate(Date first, Date second) {
        // Null-tolerant: a single null yields the other date, and two nulls yield null.
        if (first == null)
            return second;
        if (second == null)
            return first;
        return first.before(second) ? first : second;
    }

    public static Date laterDate(Date first, Date second) {
        if (first == null)
            return second;
        if (second == null)
            return first;
        return first.after(second) ? first : second;
    }

    public static Date getFirstSecondOfTodayCompanyTime() {
        Date now = UserModel.instance().getActualCompanyTime();
        return getFirstSecondOfTheDate(now != null ? now : new Date());
    }

    public static Date getFirstSecondOfDateTwoWeeksBackCompanyTime() {
        // Midnight fourteen calendar days before today's company-time midnight.
        Calendar calendar = utcCalendar(getFirstSecondOfTodayCompanyTime());
        calendar.add(Calendar.DAY_OF_MONTH, -14);
        return calendar.getTime();
    }

    public static Date getFirstSecondOfTheDate(Date date) {
        if (date == null)
            return null;
        Calendar calendar = utcCalendar(date);
        // The clock fields are zeroed on a UTC calendar, which matches how company time is stored.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getLastSecondOfTheDate(Date date) {
        if (date == null)
            return null;
        // One millisecond before the next midnight, so 23:59:59.999.
        return new Date(getFirstSecondOfTheNextDate(date).getTime() - 1);
    }

    public static Date getFirstSecondOfTheNextDate(Date date) {
        if (date == null)
            return null;
        Calendar calendar = utcCalendar(getFirstSecondOfTheDate(date));
        // Adding through the calendar rolls over month and year ends.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    // Weeks start on Monday.
    public static Date getFirstSecondOfTheWeek(Date date) {
        if (date == null)
            return null;
        Calendar calendar = utcCalendar(getFirstSecondOfTheDate(date));
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 gives Monday 0 and Sunday
        // 6; for Wednesday (4) this steps 2 days back.
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        return calendar.getTime();
    }

    public static Date getFirstSecondOfTheMonth(Date date) {
        if (date == null)
            return null;
        Calendar calendar = utcCalendar(getFirstSecondOfTheDate(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private static Calendar utcCalendar(Date date) {
        // Every boundary calculation goes through this calendar, so the device zone never affects
        // the results.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return calendar;
    }
}
