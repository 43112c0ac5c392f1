package com.garvero.timedoctor.utils;

import com.garvero.timedoctor.service.model.UserModel;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar arithmetic on company time. Company-time dates carry the company's wall clock in their
 * UTC fields, so days, weeks and months are taken in UTC.
 */
public class DateTimeHelper {

    public static Date earlierDate(Date first, Date second) {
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
        Calendar calendar = utcCalendar(getFirstSecondOfTodayCompanyTime());
        calendar.add(Calendar.DAY_OF_MONTH, -14);
        return calendar.getTime();
    }

    public static Date getFirstSecondOfTheDate(Date date) {
        if (date == null)
            return null;
        Calendar calendar = utcCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getLastSecondOfTheDate(Date date) {
        if (date == null)
            return null;
        return new Date(getFirstSecondOfTheNextDate(date).getTime() - 1);
    }

    public static Date getFirstSecondOfTheNextDate(Date date) {
        if (date == null)
            return null;
        Calendar calendar = utcCalendar(getFirstSecondOfTheDate(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    // Weeks start on Monday.
    public static Date getFirstSecondOfTheWeek(Date date) {
        if (date == null)
            return null;
        Calendar calendar = utcCalendar(getFirstSecondOfTheDate(date));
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
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return calendar;
    }
}
