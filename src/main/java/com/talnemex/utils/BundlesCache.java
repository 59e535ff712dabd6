/*
 * Persists Bundles as files in one cache directory, keyed by a name or by a name that ParcelUtil
 * derives from a URL. Writes go through ParcelUtil.serialize, normally on a cached thread pool.
 * Because of that, a get issued right after an asynchronous put may still read the old file.
 */
package com.talnemex.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BundlesCache {
    public static final String TAG_VALUE_EMPTY = "emptyBundle";
    private final File mCacheDir;
    private final ExecutorService mFileSaveService;

    public BundlesCache() {
        this(ApplicationBase.getInstance().getPagesCacheDir());
    }

    public BundlesCache(String cacheFolder) {
        this(new File(ApplicationBase.getInstance().getPagesCacheDir(), cacheFolder));
    }

    /**
     * Only the last path element is created (mkdir, not mkdirs). A plain file at that path is
     * deleted and replaced by a directory.
     */
    public BundlesCache(File cacheDir) {
        mCacheDir = cacheDir;
        if (!mCacheDir.exists()) {
            mCacheDir.mkdir();
        } else if (!mCacheDir.isDirectory()) {
            mCacheDir.delete();
            mCacheDir.mkdir();
        }

        mFileSaveService = Executors.newCachedThreadPool();
    }

    public void put(String name, Bundle data) {
        serialize(name, data, false);
    }

    public void put(String name, Bundle data, boolean saveNow) {
        serialize(name, data, saveNow);
    }

    /**
     * deserialize never returns null, so an entry for which ParcelUtil yields null comes back as
     * an empty Bundle. The ParcelUtil class loader is set so that parcelables stored inside can be
     * read.
     */
    public Bundle get(String name) {
        Bundle res = deserialize(name);
        if (res != null) {
            res.setClassLoader(getClassLoader());
        }
        return res;
    }

    /**
     * Goes through put, so the write is asynchronous.
     */
    public void putByUrl(String url, Bundle data) {
        String fileName = ParcelUtil.GetCacheName(url);
        put(fileName, data);
    }

    public Bundle getByUrl(String url) {
        String fileName = ParcelUtil.GetCacheName(url);
        Bundle res = get(fileName);
        return res;
    }

    protected void serialize(final String fileName, final Bundle data, boolean saveNow) {
        // A null or empty name is ignored without any write.
        if (!TextUtils.isEmpty(fileName)) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    File ff = new File(mCacheDir, fileName);
                    // A null or empty Bundle removes the cached file instead of writing it.
                    if (data != null && data.size() > 0) {
                        ParcelUtil.serialize(ff, data);
                    } else {
                        ff.delete();
                    }
                }
            };

            if (saveNow) {
                r.run();
            } else {
                mFileSaveService.submit(r);
            }
        }
    }

    protected Bundle deserialize(String fileName) {
        Bundle res = null;
        if (fileName != null) {
            res = ParcelUtil.deserialize(new File(mCacheDir, fileName));
        }
        if (res == null) {
            res = new Bundle();
        }
        return res;
    }

    private ClassLoader getClassLoader() {
        return ParcelUtil.mBundleClassLoader;
    }
}
