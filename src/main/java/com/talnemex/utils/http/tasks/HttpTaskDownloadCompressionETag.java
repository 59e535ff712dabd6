/*
 * Adds conditional-GET support to the compressed download task. Validators saved from an earlier
 * 200 response are sent again as request headers, and a 304 reply goes to a listener instead of
 * the normal completion path. The validators live in the application-wide CachingHeaders store,
 * keyed by the request URL unless setETagUrlKey replaces the key. Setting
 * KEY_IGNORE_CACHING_HEADERS in the extras turns all of this off: no store is taken, no headers
 * are added and nothing is saved.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.http.CachingHeaders;
import com.talnemex.utils.http.OnCachedPageRecieveListener;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpTaskDownloadCompressionETag extends HttpTaskDownloadCompression {

    protected static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    protected static final String IF_NONE_MATCH = "If-None-Match";

    protected static final String ETAG = "ETag";
    protected static final String LAST_MODIFIED = "Last-Modified";

    /**
     * Read from the extras in the constructor and again in onCreateHttpRequest; when true, the
     * store and the key are left null.
     */
    public static final String KEY_IGNORE_CACHING_HEADERS = "cachingHeadersIgnore";

    private String mUrlKey;
    private OnCachedPageRecieveListener mCacheListener;
    private final CachingHeaders mCachingHeaders;

    public HttpTaskDownloadCompressionETag(String sUrl, Bundle extras) {
        super(sUrl, extras);
        if (!getExtras().getBoolean(KEY_IGNORE_CACHING_HEADERS, false)) {
            mCachingHeaders = ApplicationBase.getInstance().getCachingHeaders();
            mUrlKey = sUrl;
        } else {
            mCachingHeaders = null;
            mUrlKey = null;
        }
    }

    /**
     * Must be called before the request is created to change which stored validators are sent. The
     * same key is used when validators are saved after a 200.
     */
    public void setETagUrlKey(final String key) {
        mUrlKey = key;
    }

    public void setOnCacheListener(final OnCachedPageRecieveListener cacheListener) {
        mCacheListener = cacheListener;
    }

    @Override
    protected HttpRequestBase onCreateHttpRequest() {
        if (!getExtras().getBoolean(KEY_IGNORE_CACHING_HEADERS, false) &&
            !TextUtils.isEmpty(mUrlKey) && isHttpGet()) {
            // Only GET requests are made conditional. The separate checks below allow an entry to
            // hold just one of the two validators.
            final CachingHeaders.CachingHeaderData headerData = mCachingHeaders.getData(mUrlKey);
            if (headerData != null) {
                if (!TextUtils.isEmpty(headerData.etag)) {
                    addHeaderParam(IF_NONE_MATCH, headerData.etag);
                }
                if (!TextUtils.isEmpty(headerData.lastModified)) {
                    addHeaderParam(IF_MODIFIED_SINCE, headerData.lastModified);
                }
            }
        }
        // The validators are added to the header list before delegating, so they go out with the
        // request the superclass builds.
        return super.onCreateHttpRequest();
    }

    @Override
    protected void onTaskComplete(int statusCode, final HttpResponse response) {
        // A 304 goes to the listener, with the task extras, only when a listener is set. Without
        // one, it takes the normal completion path like any other status.
        if (statusCode == 304 && mCacheListener != null)
            mCacheListener.onCachedPageRecieve(getExtras());
        else
            super.onTaskComplete(statusCode, response);

        // Validators are refreshed only after a 200, and only after the completion handling above
        // has run. If neither ETag nor Last-Modified has a non-empty value, null is stored for the
        // key; e.g. a 200 with an empty ETag and no Last-Modified passes null to setTag.
        if (mCachingHeaders != null && !TextUtils.isEmpty(mUrlKey) && statusCode == 200) {
            CachingHeaders.CachingHeaderData data = null;
            final Header eTagHdr = response.getFirstHeader(ETAG);
            final Header lastModifiedHdr = response.getFirstHeader(LAST_MODIFIED);
            if (eTagHdr != null || lastModifiedHdr != null) {
                final String token = eTagHdr != null ? eTagHdr.getValue() : null;
                final String lastModified = lastModifiedHdr != null ? lastModifiedHdr.getValue() : null;
                if (!TextUtils.isEmpty(token) || !TextUtils.isEmpty(lastModified))
                    data = new CachingHeaders.CachingHeaderData(token, lastModified);
            }
            mCachingHeaders.setTag(mUrlKey, data);
        }
    }
}
