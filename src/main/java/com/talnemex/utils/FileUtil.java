package com.talnemex.utils;

import java.io.Closeable;

public abstract class FileUtil {

    /**
     * Closes and ignores every failure; a null stream is also swallowed.
     */
    public static void closeSilent(final Closeable stream) {
        try {
            stream.close();
        } catch (final Throwable ignored) { }
    }

}
