package com.talnemex.utils;

import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.talnemex.baselib.app.ApplicationBase;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FileUtil {

    /**
     * Closes and ignores every failure; a null stream is also swallowed.
     */
    public static void closeSilent(final Closeable stream) {
        try {
            stream.close();
        } catch (final Throwable ignored) { }
    }

    /**
     * Paths of this application's folders on every external storage that is mounted, the primary
     * one first. With writableOnly, storages mounted read-only are left out.
     */
    public static List<String> getStorageList(final boolean writableOnly) {
        final List<String> list = new ArrayList<String>();
        // One folder per storage volume; an entry is null while its volume is unavailable.
        final File[] dirs = ContextCompat.getExternalFilesDirs(ApplicationBase.getInstance(), null);
        for (final File dir : dirs) {
            if (dir != null) {
                final String state = EnvironmentCompat.getStorageState(dir);
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || (!writableOnly && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
                    list.add(dir.getAbsolutePath());
                }
            }
        }
        return list;
    }

}
