/*
 * Keeps the most recent 1024 log events in a ring buffer and prints them on demand as logcat-like
 * text. The d/i/e/v/w callbacks store an event stamped with the current time. appendLogs writes a
 * header, then each stored event from oldest to newest as date, level, tag, process id and
 * message. Writing is paused while appendLogs runs, so events logged during the dump are dropped.
 */
package com.talnemex.utils.log;

import android.os.Process;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogWriter implements ILogEventsListener {

    private static final String DATE_FORMAT_TEMPLATE_WITH_SECONDS = "MM-dd' 'HH:mm:ss.SSS";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_TEMPLATE_WITH_SECONDS, Locale.US);
            df.setTimeZone(TimeZone.getDefault());
            return df;
        }
    };

    /**
     * Built once, for example "(1234): ", and printed between the tag and the message.
     */
    private final String mPid = "(" + Process.myPid() + "): ";

    private int     mCurrentIndex;
    private Date    mDate = new Date();

    private final LogEvent[] mEvents;
    /**
     * 2^10 = 1024; the power-of-two size lets index & mask replace a modulo, for example 1030 &
     * 1023 = 6.
     */
    private final static int CAPACITY = (int)Math.pow(2, 10);
    private int              mCapacityMask = CAPACITY - 1;

    private boolean mWriteLogsDisable;

    public LogWriter() {
        mEvents           = new LogEvent [CAPACITY];
        // CAPACITY is positive, so this starts false.
        mWriteLogsDisable = CAPACITY <= 0;
    }

    @Override
    public void d(String tag, String message) {
        addEvent(Log.DEBUG, tag, message);
    }

    @Override
    public void i(String tag, String message) {
        addEvent(Log.INFO, tag, message);
    }

    @Override
    public void e(String tag, String message) {
        addEvent(Log.ERROR, tag, message);
    }

    @Override
    public void v(String tag, String message) {
        addEvent(Log.VERBOSE, tag, message);
    }

    @Override
    public void w(String tag, String message) {
        addEvent(Log.WARN, tag, message);
    }

    public StringBuilder appendLogs(StringBuilder builder) {

        appendHeader(builder);

        mWriteLogsDisable = true;

        // Starts at mCurrentIndex, the next slot to be overwritten, which holds the oldest event
        // once the buffer has wrapped. Before that, those slots are null and skipped. After 1030
        // events, i runs from 1030 to 2053 and visits slots 6..1023, then 0..5.
        for (int i=mCurrentIndex, end=mCurrentIndex+CAPACITY; i<end; i++) {
            appendLogEvent(mEvents[i & mCapacityMask], builder);
        }

        mWriteLogsDisable = false;

        return builder;
    }

    private StringBuilder appendLogEvent(LogEvent event, StringBuilder builder) {
        if (event != null) {
            // One Date is reset for each event instead of allocating a new one.
            mDate.setTime(event.timestamp);
            builder.append(DATE_FORMATTER.get().format(mDate)).append(" ");
            builder.append(getTypeString(event.type));
            builder.append(event.tag == null ? "NULL" : event.tag);
            builder.append(mPid);
            // A null tag or message is printed as "NULL".
            builder = builder.append(event.message == null ? "NULL" : event.message).append("\n");
        }
        return builder;
    }

    private StringBuilder appendHeader(StringBuilder builder) {
        builder.append("\n\n===================================\n\n");
        builder.append("\n=============").append("Log Writer").append("============\n\n");
        return builder.append("\n===================================\n\n");
    }

    private void addEvent(int type, String tag, String message) {
        if (!mWriteLogsDisable) {
            final LogEvent event = new LogEvent(System.currentTimeMillis(), type, tag, message);
            // The counter keeps growing and only its low ten bits pick the slot, so the slot stays
            // within 0..1023.
            mEvents[mCurrentIndex++ & mCapacityMask] = event;
        }
    }

    /**
     * Maps levels to logcat-style prefixes; any other value, such as Log.ASSERT, prints "WTF/".
     */
    private static final String getTypeString(final int type) {
        String s;
        switch (type) {
            case Log.VERBOSE:
                s = "V/";
                break;
            case Log.DEBUG:
                s = "D/";
                break;
            case Log.INFO:
                s = "I/";
                break;
            case Log.WARN:
                s = "W/";
                break;
            case Log.ERROR:
                s = "E/";
                break;
            default:
                s = "WTF/";
        }
        return s;
    }

    /**
     * Fixed record of one logging call.
     */
    private final static class LogEvent {

        private final long timestamp;
        private final int type;
        private final String tag;
        private final String message;

        public LogEvent(long timestamp, int type, String tag, String message) {
            this.timestamp = timestamp;
            this.type = type;
            this.tag = tag;
            this.message = message;
        }
    }
}
