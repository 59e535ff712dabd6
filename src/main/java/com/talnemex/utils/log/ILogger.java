/*
 * A logger that exposes its event listener; callers check it for null before using it.
 */
package com.talnemex.utils.log;

/**
 * A log sink known to LogTv. A null listener means the logger is currently off.
 */
public interface ILogger {

    ILogEventsListener getEventsListener();
}
