package com.app.ehang.copter.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting and parsing in the device's time zone.
 */
public class DateUtil {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String toString(Date date) {
        return toString(date, DEFAULT_FORMAT);
    }

    public static String toString(Date date, String format) {
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static Date parseDate(String text, String format) throws ParseException {
        return new SimpleDateFormat(format, Locale.US).parse(text);
    }

    public static Date getCurDate() {
        return new Date();
    }

    public static String currentTime(String format) {
        return toString(new Date(), format);
    }

    /** the moment one hour before date */
    public static Date getAHourBefore(Date date) {
        return new Date(date.getTime() - 60L * 60 * 1000);
    }

    /** now plus seven days */
    public static Date getAWeekLaterTime() {
        return new Date(System.currentTimeMillis() + 7L * 24 * 60 * 60 * 1000);
    }
}
