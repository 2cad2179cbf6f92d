package com.renmevex.renmevex.vibrentservice.util;

import android.content.Context;

import com.renmevex.renmevex.vibrentservice.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * This class offers utility functions which are useful when dealing with dates and times
 */
public class DateUtils {

    public static final SimpleDateFormat SERVER_DATE_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static final SimpleDateFormat SERVER_DATE_TIME_FORMATTER =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static final SimpleDateFormat SERVER_TIME_FORMATTER =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * 24 * 3600 gives 86,400 seconds; the minute limit below works out to 1,440.
     */
    public static final long MAX_SECONDS_LIMIT_IN_DAY = 24 * 3600L;
    public static final long MAX_MINUTE_LIMIT_IN_DAY = MAX_SECONDS_LIMIT_IN_DAY / 60;
    /**
     * 86,400,000 ms; the 1000L keeps the multiplication in long arithmetic.
     */
    public static final long MAX_MILLISECONDS_LIMIT_IN_DAY = 24 * 3600 * 1000L;
    public static final int MAX_HOUR_LIMIT_IN_DAY = 24;

    public static String toServerDateString(long time) {
        Date date = new Date(time);
        // The zone is reset because the parse methods leave a caller's zone on this shared
        // formatter. The output uses the device's zone; the two methods below do the same.
        SERVER_DATE_FORMATTER.setTimeZone(TimeZone.getDefault());
        return SERVER_DATE_FORMATTER.format(date);
    }

    public static String toServerDateTimeString(long time) {
        Date date = new Date(time);
        SERVER_DATE_TIME_FORMATTER.setTimeZone(TimeZone.getDefault());
        return SERVER_DATE_TIME_FORMATTER.format(date);
    }

    public static String toServerTimeString(long time) {
        Date date = new Date(time);
        SERVER_TIME_FORMATTER.setTimeZone(TimeZone.getDefault());
        return SERVER_TIME_FORMATTER.format(date);
    }

    public static long serverDateTimeToMillis(String time, TimeZone zone) throws ParseException {
        SERVER_DATE_TIME_FORMATTER.setTimeZone(zone);
        Date date = SERVER_DATE_TIME_FORMATTER.parse(time);
        return date.getTime();
    }

    public static long serverTimeToMillis(String time, TimeZone zone) throws  ParseException {
        SERVER_TIME_FORMATTER.setTimeZone(zone);
        // A time-only string is parsed onto the epoch day in the given zone, so "01:00:00" in UTC
        // gives 3,600,000.
        Date date = SERVER_TIME_FORMATTER.parse(time);
        return date.getTime();
    }

    public static long serverDateToMillis(String time, TimeZone zone) throws  ParseException {
        SERVER_DATE_FORMATTER.setTimeZone(zone);
        // Returns the millis of midnight at the start of that date in the given zone.
        Date date = SERVER_DATE_FORMATTER.parse(time);
        return date.getTime();
    }

    /**
     * Joda formatters are immutable, so these can be shared, unlike the SimpleDateFormat fields
     * above.
     */
    public static final DateTimeFormatter THIS_WEEK_DATE_TIME_FORMAT =
            DateTimeFormat.forPattern("EEEE, h:mm a");

    public static final DateTimeFormatter FULL_DATE_TIME_FORMAT =
            DateTimeFormat.forPattern("MMM d, h:mm a");

    public static final DateTimeFormatter THIS_WEEK_DATE_FORMAT =
            DateTimeFormat.forPattern("EEEE");

    public static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormat.forPattern("MMM d");

    public static final DateTimeFormatter FULL_DATE_FORMAT =
            DateTimeFormat.forPattern("MMM d, yyyy");

    private static final DateTimeFormatter TIME_FORMATTER =
            DateTimeFormat.forPattern("h:mm a");

    /**
     * printZeroNever drops zero fields, and no seconds field is appended, so durations are shown
     * only down to the minute.
     */
    private static final PeriodFormatter DURATION_FORMATTER =
            new PeriodFormatterBuilder()
                    .printZeroNever()
                    .appendYears()
                    .appendSuffix(" year", " years")
                    .appendSeparator(" ")
                    .appendWeeks()
                    .appendSuffix(" week", " weeks")
                    .appendSeparator(" ")
                    .appendMonths()
                    .appendSuffix(" month", " months")
                    .appendSeparator(" ")
                    .appendDays()
                    .appendSuffix(" day", " days")
                    .appendSeparator(" ")
                    .appendHours()
                    .appendSuffix(" hour", " hours")
                    .appendSeparator(" ")
                    .appendMinutes()
                    .appendSuffix(" minute", " minutes")
                    .appendSeparator(" ")
                    .toFormatter();

    /**
     * Get a date time string in a pretty format and associated with a context. If the date occurs
     * on the same day as now, then it will show as Today, if the date occurs yesterday, it will
     * show as Yesterday, if the date falls within the same week, it will show the day of the week,
     * otherwise this will show the month / day with the time (e.g. Feb 1, 3:15 PM)
     * @param context the context to associate with the pretty string
     * @param timeInMillis time in millis which you want to be prettyfied
     * @return the string for the pretty representation of this time
     */
    public static String prettifyDateTime(Context context, long timeInMillis) {
        DateTime date = new DateTime(timeInMillis);
        // today is local midnight, endOfDay is the next midnight, yesterday is the midnight
        // before, and monday is midnight at the start of the current week.
        DateTime today = new DateTime(System.currentTimeMillis()).withTimeAtStartOfDay();
        DateTime endOfDay = today.plus(Days.ONE);
        DateTime yesterday = today.minus(Days.ONE);
        DateTime monday = today.withDayOfWeek(DateTimeConstants.MONDAY);

        if (date.isAfter(endOfDay)) {
            //We shouldn't get dates in the future
            return FULL_DATE_TIME_FORMAT.print(date);
        } else {
            // The checks run newest first, and each one tests for on or after, so a time lands in
            // the first bucket whose start it reaches. For example, on a Wednesday, Monday at 9:00
            // AM prints as "Monday, 9:00 AM".
            if (date.isAfter(today) || date.equals(today)) {
                //Date is today
                return context.getString(R.string.today) + ", " + TIME_FORMATTER.print(date.toLocalTime());
            } else if (date.isAfter(yesterday) || date.equals(yesterday)) {
                //Date is yesterday
                return context.getString(R.string.yesterday) + ", " + TIME_FORMATTER.print(date.toLocalTime());
            } else if (date.isAfter(monday) || date.equals(monday)) {
                //Date is this week
                return THIS_WEEK_DATE_TIME_FORMAT.print(date);
            } else {
                return FULL_DATE_TIME_FORMAT.print(date);
            }
        }

    }

    /**
     * Get a date string in a pretty format and associated with a context. If the date occurs
     * on the same day as now, then it will show as Today, if the date occurs yesterday, it will
     * show as Yesterday, if the date falls within the same week, it will show the day of the week,
     * otherwise this will show the month / day / year (e.g. Feb 1, 2016)
     * @param context the context to associate with the pretty string
     * @param timeInMillis time in millis which you want to be prettyfied
     * @return the string for the pretty representation of this date
     */
    public static String prettifyDate(Context context, long timeInMillis) {
        DateTime date = new DateTime(timeInMillis);
        DateTime today = new DateTime(System.currentTimeMillis()).withTimeAtStartOfDay();
        DateTime endOfDay = today.plus(Days.ONE);
        DateTime yesterday = today.minus(Days.ONE);
        DateTime monday = today.withDayOfWeek(DateTimeConstants.MONDAY);

        // These are the same buckets as in prettifyDateTime, but without the time of day.
        if (date.isAfter(endOfDay)) {
            //We shouldn't get dates in the future
            return FULL_DATE_FORMAT.print(date);
        } else {
            if (date.isAfter(today) || date.equals(today)) {
                //Date is today
                return context.getString(R.string.today);
            } else if (date.isAfter(yesterday) || date.equals(yesterday)) {
                //Date is yesterday
                return context.getString(R.string.yesterday);
            } else if (date.isAfter(monday) || date.equals(monday)) {
                //Date is this week
                return THIS_WEEK_DATE_FORMAT.print(date);
            } else {
                return FULL_DATE_FORMAT.print(date);
            }
        }

    }

    /**
     * Get short date string from a timeInMillis
     * @return the shorter date string
     */
    public static String shortDate(long timeInMillis) {
        DateTime date = new DateTime(timeInMillis);
        return FULL_DATE_FORMAT.print(date);
    }



    /**
     * Get a time string in a pretty format.
     * @param timeInMillis time in millis which you want to be prettyfied
     * @return the string for the pretty representation of this time
     */
    public static String prettifyTime(long timeInMillis) {
        return TIME_FORMATTER.print(timeInMillis);
    }

    /**
     * Get a pretty representation of a week (e.g. this week, last week, week of November 22)
     * @param context context to be associated with the string
     * @param week the DateTime which should be as accurate to the start of the week as possible
     * @return the string to represent this DateTime
     */
    public static String prettifyWeek(Context context, DateTime week) {
        String representation;

        // Midnight today. thisWeek becomes this Monday (today itself if today is Monday), and
        // weekEnd becomes Sunday 23:59:59.999 of the same week.
        DateTime today = DateTime.now().withMillisOfDay(0);
        DateTime thisWeek = moveBackwardToDay(today, DateTimeConstants.MONDAY);
        DateTime weekEnd = moveForwardToDay(today, DateTimeConstants.SUNDAY).withTime(23, 59, 59, 999);
        // Both bounds are inclusive.
        if ((week.isAfter(thisWeek) || week.equals(thisWeek)) && (week.isBefore(weekEnd) || week.equals(weekEnd))) {
            representation = context.getString(R.string.this_week);
        } else {
            //Test last week
            thisWeek = thisWeek.minusWeeks(1);
            // Both bounds move back exactly seven days to test for last week.
            weekEnd = weekEnd.minusWeeks(1);
            if ((week.isAfter(thisWeek) || week.equals(thisWeek)) && (week.isBefore(weekEnd) || week.equals(weekEnd))) {
                representation = context.getString(R.string.last_week);
            } else {
                // Other weeks are labelled by their Monday, which prettifyDate shows with month,
                // day and year.
                week = moveBackwardToDay(week, DateTimeConstants.MONDAY);
                representation = context.getString(R.string.week_of) + " " + DateUtils.prettifyDate(context, week.getMillis());
            }
        }

        return representation;
    }

    /**
     * Move a DateTime object backward to the specified day of the week
     * @param currentTime current DateTime object
     * @param jodaDayOfWeek specified day of the week
     * @return the moved DateTime object
     */
    public static DateTime moveBackwardToDay(DateTime currentTime, int jodaDayOfWeek) {
        DateTime moved = currentTime;
        // jodaDayOfWeek must be 1 (MONDAY) to 7 (SUNDAY). Any other value never matches and the
        // loop does not end. The loop takes at most six steps and keeps the time of day; a date
        // that is already on that day is returned unchanged.
        while (moved.getDayOfWeek() != jodaDayOfWeek) {
            moved = moved.minusDays(1);
        }

        return moved;
    }

    /**
     * Move a DateTime object forward to the specified day of the week
     * @param currentTime current DateTime object
     * @param jodaDayOfWeek specified day of the week
     * @return the moved DateTime object
     */
    public static DateTime moveForwardToDay(DateTime currentTime, int jodaDayOfWeek) {
        DateTime moved = currentTime;
        // The same rule applies as in moveBackwardToDay, but stepping forward.
        while (moved.getDayOfWeek() != jodaDayOfWeek) {
            moved = moved.plusDays(1);
        }

        return moved;
    }

    /**
     * Get the pretty string representation of a duration in milliseconds.
     * @param durationInMs the duration in milliseconds
     * @return the string representation of the duration
     */
    public static String prettifyDuration(long durationInMs) {
        // A Period built from millis fills only hours, minutes, seconds and millis, so 90,000,000
        // ms prints as "25 hours" rather than in days.
        Period period = new Period(durationInMs);
        return DURATION_FORMATTER.print(period);
    }


    /**
     * Get a short string representation of a duration in milliseconds, using its largest unit.
     * @param durationInMs the duration in milliseconds
     * @return the string representation of the duration
     */
    public static String prettifyMajorDuration(long durationInMs) throws ParseException {

        String prettyFormat = "";
        Period period = new Period(durationInMs);
        Duration duration = period.toStandardDuration();
        // Each getStandard value is the total in that unit, not a remainder; for example, 90
        // minutes gives 1 hour and 90 minutes.
        long days = duration.getStandardDays();
        long hours = duration.getStandardHours();
        long minutes = duration.getStandardMinutes();
        long seconds = duration.getStandardSeconds();
        long months = -1;
        long years = -1;
        long weeks =-1;
        long daysInMonth = 30;
        long monthsInYear = 12;
        long daysInWeek = 7;
        long minutesInHour = 60;

        // Months use a fixed 30 days and need more than 30 days, so exactly 30 days falls through
        // to weeks and gives "4 week". Years need 12 such months, which means at least 360 days.
        if (days > daysInMonth) {
            months = days / daysInMonth;
        }
        if (months >= monthsInYear) {
            years = months / monthsInYear;
        }
        if (days >= daysInWeek) {
            weeks = days / daysInWeek;
        }

        // This is the default when every larger unit is zero; for example, 45 minutes gives "45
        // min".
        prettyFormat = "" + minutes+" min";
        // The largest nonzero unit wins: 45 days gives "1 month" and 10 days gives "1 week".
        if (years > 0) {
            prettyFormat = "" + years + " year";
        } else if (months > 0) {
            prettyFormat = "" + months + " month";
        } else if (weeks > 0) {
            prettyFormat = "" + weeks + " week";
        }
        else if (days > 0) {
            prettyFormat = "" + days + " day";
        } else if (hours > 0) {
            prettyFormat = "" + hours + " hrs";
            if (minutes > 0) {
                // Turns the total minutes into the remainder within the hour, so 90 minutes
                // becomes "1 hrs 30 min".
                minutes = minutes - (hours * minutesInHour);
                prettyFormat += " " + minutes+" min";
            }
        } else if (minutes <= 0) {
            prettyFormat = "" + seconds + " seconds";
        }

        return prettyFormat;
    }

}
