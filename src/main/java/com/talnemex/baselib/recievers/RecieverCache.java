/*
 * Stores page bundles by URL from broadcasts, in a cache constructed with 16. Broadcasts flagged
 * "cached" are skipped, so data served from the cache is not stored again. Removing a page stores
 * an empty bundle and clears the URL's caching tag. getCachedPage treats an empty bundle as a
 * miss, clears the tag too and returns null.
 */
package com.talnemex.baselib.recievers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LruBundlesCache;
import com.talnemex.utils.http.CachingHeaders;

public class RecieverCache extends BaseReciever {
	public static final String KEY_IS_CACHED = "cached";
	
	private final LruBundlesCache mCache;
	private final CachingHeaders mCachingHeaders;
	
	public RecieverCache() {
		mCache = new LruBundlesCache(16);
		
		final ApplicationBase app = ApplicationBase.getInstance();
		mCachingHeaders = app.getCachingHeaders();
	}	
	
	/**
	 * Synchronized with onReceive, so a lookup never overlaps a store.
	 */
	public synchronized Bundle getCachedPage(String url) {
		Bundle data = mCache.getByUrl(url);
		if (data.isEmpty()) {
			mCachingHeaders.setTag(url, null);
			data = null;
		}
		
		return data;
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		if (!intent.getBooleanExtra(KEY_IS_CACHED, false)) {
			final Bundle bb = getData(intent);
			final String url = intent.getStringExtra("url");
			
			savePage(bb, url);
		}
	}

	protected void savePage(Bundle data, String url) {
		// Broadcasts without a URL are dropped, since the URL is the cache key.
		if (!TextUtils.isEmpty(url)) {
			mCache.putByUrl(url, data);
		}
	}
	
	public void serializeAll() {
		mCache.serializeAll();
	}
	
	public void removePageFromCache(String url) {
		mCache.putByUrl(url, Bundle.EMPTY);
		mCachingHeaders.setTag(url, null);
	}

	protected Bundle getData(Intent intent) {
		return intent.getBundleExtra("bundle");
	}	

}
