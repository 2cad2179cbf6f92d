package com.renmevex.renmevex.ble.lib.measurement;

/**
 * Date and time carried in a measurement (the Date Time field of a BLE reading). Values are kept
 * as the device sent them: month 1-12, day 1-31, 24-hour clock.
 */
public class Timestamp {
    private final int mYear;
    private final int mMonth;
    private final int mDay;
    private final int mHour;
    private final int mMinute;
    private final int mSecond;

    public Timestamp(int year, int month, int day, int hour, int min, int sec) {
        mYear = year;
        mMonth = month;
        mDay = day;
        mHour = hour;
        mMinute = min;
        mSecond = sec;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    public int getSecond() {
        return mSecond;
    }
}
