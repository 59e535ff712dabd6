/*
 * Formats and parses UTC timestamp strings in a few fixed ISO-style layouts, choosing the parser
 * from the string's length. Each layout has its own ThreadLocal SimpleDateFormat, because
 * SimpleDateFormat keeps mutable state and cannot be shared across threads. All of them use
 * Locale.US and the UTC zone. formatDateString always emits the seconds layout with a literal Z.
 */
package com.talnemex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatHelper {
    private static final String TAG = DateFormatHelper.class.getCanonicalName();
    public static final String DATE_FORMAT_TEMPLATE = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String DATE_FORMAT_TEMPLATE_WITH_SECONDS = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final String DATE_FORMAT_TEMPLATE_DAYS = "yyyy-MM-dd";
    public static final String DATE_FORMAT_TEMPLATE_WITH_SECONDS_AND_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * These are the formatted lengths of DATE_FORMAT_TEMPLATE (20, since the quoted 'T' and 'Z'
     * each print one character) and of the millisecond layout with a literal Z (24).
     */
    public static final int DATE_FORMAT_TEMPLATE_LENGTH = 20;
    public static final int DATE_FORMAT_TEMPLATE_WITH_SECONDS_AND_Z_LENGTH = 24;
    private static final long MS_IN_15_MINS = 15 * 60 * 1000;

    /**
     * The sentinel that parseDateString returns for null or empty input. Its value is the moment
     * the class was loaded.
     */
    public static final Date EMPTY_DATE = new Date();

    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_TEMPLATE, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER_WITH_SECONDS = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            final SimpleDateFormat df = new SimpleDateFormat(
                    DATE_FORMAT_TEMPLATE_WITH_SECONDS, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER_WITH_Z_AND_SECONDS = new
            ThreadLocal<SimpleDateFormat>() {
                @Override
                protected SimpleDateFormat initialValue() {
                    final SimpleDateFormat df = new SimpleDateFormat(
                            DATE_FORMAT_TEMPLATE_WITH_SECONDS_AND_Z, Locale.US);
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return df;
                }
            };
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER_DAYS = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            final SimpleDateFormat df = new SimpleDateFormat(
                    DATE_FORMAT_TEMPLATE_DAYS, Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df;
        }
    };

    /**
     * Returns null instead of throwing on any parse failure, and passes the exception to LogTv.d.
     */
    private static Date safeParseWithTemplate(ThreadLocal<SimpleDateFormat> template, String date) {
        Date res = null;
        try {
            res = template.get().parse(date);
        } catch (Exception ex) {
            LogTv.d(TAG, ex);
        }
        return res;
    }

    public static String formatDateString(Date date) {
        return DATE_FORMATTER.get().format(date);
    }
    public static String formatDateString(long ms) {
        Date date = new Date(ms);
        return formatDateString(date);
    }

    /**
     * Picks the parser by the length of the string.
     * @param date date string
     * @return EMPTY_DATE for null or empty input, null if parsing fails
     */
    public static Date parseDateString(String date) {
        Date res = EMPTY_DATE;

        if (date == null) return res;
        final int len = date.length();
        if (len == 0) // return EMPTY_DATE in case of empty string
            return res;
        // Length 10 uses the day layout, 24 the millisecond layout with a literal Z, and 20 the
        // seconds layout. Any other length, such as 28 for milliseconds with an offset like +0000,
        // goes to the layout whose Z parses a numeric zone. A string of matching length but a
        // different layout fails and returns null.
        if (len == DATE_FORMAT_TEMPLATE_DAYS.length())
            res = safeParseWithTemplate(DATE_FORMATTER_DAYS, date);
        else if (len == DATE_FORMAT_TEMPLATE_WITH_SECONDS_AND_Z_LENGTH)
            res = safeParseWithTemplate(DATE_FORMATTER_WITH_Z_AND_SECONDS, date);
        else if (len == DATE_FORMAT_TEMPLATE_LENGTH)
            res = safeParseWithTemplate(DATE_FORMATTER, date);
        else
            res = safeParseWithTemplate(DATE_FORMATTER_WITH_SECONDS, date);
        return res;
    }

    public static long roundTo15Mins(long currMs) {
        // Integer division truncates toward zero, so 1,000,000 ms becomes 900,000, one block of
        // 900,000 ms. Negative inputs therefore round up toward zero.
        return (currMs / MS_IN_15_MINS) * MS_IN_15_MINS;
    }
}
