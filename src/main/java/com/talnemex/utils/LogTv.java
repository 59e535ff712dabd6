/*
 * Routes every log call through one private method, which builds the tag and message once, prints
 * them to android.util.Log when the global switch or a force flag allows, and hands them by level
 * to each listener in sActiveListeners. That array is a snapshot rebuilt by
 * invalidateActiveLoggers from the switch and from what each logger currently offers, so any
 * change must be followed by that call. createLogHeader writes an application and device report
 * and can append the ring buffer's content.
 */
package com.talnemex.utils;

import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.log.HudLogger;
import com.talnemex.utils.log.ILogEventsListener;
import com.talnemex.utils.log.ILogger;
import com.talnemex.utils.log.LogWriter;

import java.util.ArrayList;
import java.util.Date;

/**
 * Logging facade. The first argument is the tag: a String, a Class, or any object whose class
 * name is used. The remaining arguments are joined into the message, Throwables as stack traces.
 * With no further arguments the first one is the message itself under a default tag.
 * <p>
 * Logging is off by default. While it is on, messages go to android.util.Log and to the ring
 * buffer used for reports; besides that every active logger's listener receives them.
 */
public final class LogTv {

    private static final String DEFAULT_TAG = "TalneMex";

    /**
     * Volatile, so a switch made on one thread is seen by logging threads without a lock.
     */
    private static volatile boolean sLogEnabled = false;

    /**
     * Keeps the latest messages while logging is on; createLogHeader can append them to a report.
     */
    private static final LogWriter sLogWriter = new LogWriter();

    /**
     * The fixed set of loggers; each reports its current listener when invalidateActiveLoggers
     * asks.
     */
    private static final ILogger[] sLoggers = { HudLogger.getInstance() };

    /**
     * Rebuilt by invalidateActiveLoggers and replaced as a whole, so readers need no lock.
     */
    private static volatile ILogEventsListener[] sActiveListeners = new ILogEventsListener[0];

    private LogTv() {}

    public static boolean isLogEnabled() {
        return sLogEnabled;
    }

    public static void setLogEnable(boolean enable) {
        // Written before the rebuild, which reads it to decide whether sLogWriter is included.
        sLogEnabled = enable;
        // Loggers that follow the global switch change their listeners with it.
        invalidateActiveLoggers();
    }

    /**
     * Collects the listeners of the loggers that are currently on. Loggers call this whenever the
     * result of their getEventsListener changes.
     */
    public static synchronized void invalidateActiveLoggers() {
        // One slot more than the loggers, for sLogWriter.
        final ArrayList<ILogEventsListener> listeners = new ArrayList<ILogEventsListener>(sLoggers.length + 1);
        if (sLogEnabled) {
            // The ring buffer listens only while the global switch is on.
            listeners.add(sLogWriter);
        }
        for (ILogger logger : sLoggers) {
            final ILogEventsListener listener = logger.getEventsListener();
            if (listener != null) {
                listeners.add(listener);
            }
        }
        sActiveListeners = listeners.toArray(new ILogEventsListener[listeners.size()]);
    }

    public static void d(Object tag, Object... parts) {
        log(Log.DEBUG, tag, parts, false);
    }

    public static void e(Object tag, Object... parts) {
        log(Log.ERROR, tag, parts, false);
    }

    public static void i(Object tag, Object... parts) {
        log(Log.INFO, tag, parts, false);
    }

    public static void v(Object tag, Object... parts) {
        log(Log.VERBOSE, tag, parts, false);
    }

    public static void w(Object tag, Object... parts) {
        log(Log.WARN, tag, parts, false);
    }

    /**
     * Logs the error to the console even while logging is off.
     */
    public static void forceError(String tag, Throwable e) {
        // Sets force, so the stack trace reaches the console while logging is off; listeners still
        // get it only when they are active.
        log(Log.ERROR, tag, new Object[] { e }, true);
    }

    /**
     * The class name without its package, e.g. "CastsProviderService" or "Outer$Inner".
     */
    public static String getClassName(Class<?> cls) {
        final String name = cls.getName();
        // A name without a dot gives lastIndexOf -1, so the whole name is kept.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static StringBuilder createLogHeader(StringBuilder sb, ApplicationBase app) {
        return createLogHeader(sb, app, true);
    }

    /**
     * Appends a text description of the application and the device. With appendLogs the messages
     * kept since logging was switched on follow it.
     */
    public static StringBuilder createLogHeader(StringBuilder sb, ApplicationBase app, boolean appendLogs) {
        final DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // null means no connected network and prints as "none".
        final NetworkInfo network = ApplicationBase.GetConnectedNetworkInfo();

        sb.append("Application: ").append(app.getAppName()).append(" (").append(app.getPackageName()).append(")\n");
        sb.append("Version: ").append(Util.getVersionNameFull(app)).append('\n');
        sb.append("Platform: ").append(app.getPlatform()).append('\n');
        sb.append("Store front: ").append(app.getStoreFront()).append('\n');
        sb.append("Language: ").append(app.getLanguage()).append('\n');
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.BRAND).append(", ").append(Build.DEVICE).append(")\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE).append(", API level ").append(Build.VERSION.SDK_INT).append('\n');
        sb.append("Build: ").append(Build.DISPLAY).append('\n');
        sb.append("Display: ").append(dm.widthPixels).append('x').append(dm.heightPixels)
                .append(", density ").append(dm.densityDpi).append('\n');
        sb.append("Network: ").append(network == null ? "none" : network.getTypeName()).append('\n');
        sb.append("Time: ").append(new Date()).append('\n');

        if (appendLogs) {
            sLogWriter.appendLogs(sb);
        }
        return sb;
    }

    private static void log(int level, Object tag, Object[] parts, boolean force) {
        // Read once, so the check below and the loop see the same set even if it is replaced
        // meanwhile.
        final ILogEventsListener[] listeners = sActiveListeners;
        final boolean toConsole = force || sLogEnabled;
        // Nothing would receive the message, so it returns before any text is built.
        if (!toConsole && listeners.length == 0) {
            return;
        }

        final String tagText;
        final String message;
        // Example: d("ready") logs "ready" under "TalneMex", while d(this, "x=", 5) logs "x=5"
        // under this object's class name.
        if (parts.length == 0) {
            tagText = DEFAULT_TAG;
            message = toText(tag);
        } else {
            tagText = getTag(tag);
            final StringBuilder sb = new StringBuilder();
            for (Object part : parts) {
                // Parts are joined with no separator, and a null part becomes "null".
                sb.append(toText(part));
            }
            message = sb.toString();
        }

        if (toConsole) {
            Log.println(level, tagText, message);
        }
        for (ILogEventsListener listener : listeners) {
            // VERBOSE and any level not listed, such as Log.ASSERT, go to v.
            switch (level) {
                case Log.DEBUG:
                    listener.d(tagText, message);
                    break;
                case Log.ERROR:
                    listener.e(tagText, message);
                    break;
                case Log.INFO:
                    listener.i(tagText, message);
                    break;
                case Log.WARN:
                    listener.w(tagText, message);
                    break;
                default:
                    listener.v(tagText, message);
                    break;
            }
        }
    }

    private static String getTag(Object tag) {
        if (tag == null) {
            return DEFAULT_TAG;
        } else if (tag instanceof String) {
            return (String) tag;
        } else if (tag instanceof Class) {
            return getClassName((Class<?>) tag);
        }
        // Any other object is named by its runtime class, so passing this gives the caller's
        // class.
        return getClassName(tag.getClass());
    }

    private static String toText(Object part) {
        // A Throwable becomes its full stack trace instead of just its message.
        return part instanceof Throwable ? Log.getStackTraceString((Throwable) part) : String.valueOf(part);
    }
}
