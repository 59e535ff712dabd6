/*
 * Singleton logger that sends every message to the on-screen HUDDebug overlay and ignores the tag.
 * Its own enabled flag gates output instead of the global log switch, and changing that flag makes
 * LogTv refresh its active loggers. Errors are drawn in red and the other levels use HUDDebug's
 * default colour.
 */
package com.talnemex.utils.log;

import com.talnemex.utils.LogTv;
import com.talnemex.widgets.HUDDebug;

public final class HudLogger extends SimpleLogger {

    private static HudLogger sInstance = null;

    /**
     * Created on the first call and reused afterwards.
     */
    public static HudLogger getInstance() {
        if (sInstance == null) {
            sInstance = new HudLogger();
        }
        return sInstance;
    }

    private boolean mEnabled = false;

    private HudLogger() {}

    public void setEnabled(boolean enabled) {
        // Only an actual change triggers the logger refresh, so repeating the same value does
        // nothing.
        if (enabled != mEnabled) {
            mEnabled = enabled;
            LogTv.invalidateActiveLoggers();
        }
    }

    @Override
    protected boolean isLogEnabled() {
        return mEnabled;
    }

    @Override
    public void d(String tag, String message) {
        HUDDebug.log(0, message);
    }

    @Override
    public void i(String tag, String message) {
        HUDDebug.log(0, message);
    }

    @Override
    public void e(String tag, String message) {
        // Opaque red, 0xFFFF0000: the alpha and red bytes are 0xFF and green and blue are 0.
        final int color = 0xFF << 24 | (0xFF) << 16 | (0x00 << 8) | (0x00);
        HUDDebug.log(0, color, message);
    }

    @Override
    public void v(String tag, String message) {
        HUDDebug.log(0, message);
    }

    @Override
    public void w(String tag, String message) {
       HUDDebug.log(0, message);
    }
}
