/*
 * Base for loggers that are their own event listener: getEventsListener returns this when logging
 * is enabled and null otherwise, and the global LogTv switch is the default test.
 */
package com.talnemex.utils.log;

import com.talnemex.utils.LogTv;

public abstract class SimpleLogger implements ILogger, ILogEventsListener {

    @Override
    public ILogEventsListener getEventsListener() {
        return !isLogEnabled() ? null : this;
    }

    protected boolean isLogEnabled(){
        return LogTv.isLogEnabled();
    }
}
