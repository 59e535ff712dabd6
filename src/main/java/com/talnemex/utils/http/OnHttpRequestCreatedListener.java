/*
 * HttpTaskDownload calls it with each built request before the request is sent, so callers can
 * adjust it.
 */
package com.talnemex.utils.http;

import org.apache.http.client.methods.HttpRequestBase;

public interface OnHttpRequestCreatedListener {

	public void onHttpRequestCreated(HttpRequestBase request);

}
