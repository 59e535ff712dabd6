/*
 * Joins the failure and auth callbacks with the cache callback, so createContentETagTask can take
 * one object for both roles.
 */
package com.talnemex.utils.http.tasks;

import com.talnemex.utils.http.OnCachedPageRecieveListener;

public interface ContentDownloadCacheListener extends ContentDownloadEventsListener, OnCachedPageRecieveListener {

}
