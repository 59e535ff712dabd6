/*
 * Puts an LRU memory layer in front of BundlesCache's file storage. Reads go through LruCache,
 * whose create hook falls back to the file and whose entryRemoved hook saves a bundle only when it
 * is evicted. put and serializeAll decide when files are written or deleted.
 */
package com.talnemex.utils;

import android.os.Bundle;
import android.support.v4.util.LruCache;

import java.util.Map;

/**
 * BundlesCache with the last used maxSize bundles kept in memory. Bundles are put into memory
 * only; they reach their files when they drop out of memory (size limit or evictAll) or on
 * serializeAll. A memory miss reads the file.
 */
public class LruBundlesCache extends BundlesCache {

    private final LruCache<String, Bundle> mMemory;

    public LruBundlesCache(int maxSize) {
        // maxSize counts entries, since sizeOf is not overridden and LruCache then counts each
        // bundle as 1.
        mMemory = new LruCache<String, Bundle>(maxSize) {
            @Override
            protected Bundle create(String name) {
                // A non-null result is stored and counts toward maxSize, so a plain read can
                // evict, and so save, another bundle.
                return LruBundlesCache.super.get(name);
            }

            @Override
            protected void entryRemoved(boolean evicted, String name, Bundle oldValue, Bundle newValue) {
                // Replaced or removed entries are not written; evicted ones are saved in the
                // background.
                if (evicted) {
                    LruBundlesCache.super.put(name, oldValue);
                }
            }
        };
    }

    /**
     * Never returns null: a bundle found neither in memory nor in a file is an empty Bundle, which
     * is then kept in memory.
     */
    @Override
    public Bundle get(String name) {
        return mMemory.get(name);
    }

    /**
     * A null bundle drops the entry and deletes its file, as in BundlesCache.
     */
    @Override
    public void put(String name, Bundle data) {
        if (data == null) {
            // remove reports evicted as false, so the dropped bundle is not saved before super.put
            // deletes its file.
            mMemory.remove(name);
            super.put(name, null);
        } else {
            // Replacing an entry drops the old bundle unsaved, and adding one may evict the least
            // recently used.
            mMemory.put(name, data);
        }
    }

    /**
     * Empties the memory; the bundles are saved to their files in the background.
     */
    public void evictAll() {
        mMemory.evictAll();
    }

    /**
     * Writes every bundle held in memory to its file before returning; the memory is kept.
     */
    public void serializeAll() {
        // Iterates a copy, so the memory may change while files are written.
        for (Map.Entry<String, Bundle> entry : mMemory.snapshot().entrySet()) {
            super.put(entry.getKey(), entry.getValue(), true);
        }
    }
}
