/*
 * A callback with one method per log level, each taking a tag and a message.
 */
package com.talnemex.utils.log;

/**
 * Receives every message that LogTv routes, already joined into one string.
 */
public interface ILogEventsListener {

    void d(String tag, String message);

    void i(String tag, String message);

    void e(String tag, String message);

    void v(String tag, String message);

    void w(String tag, String message);
}
