/*
 * Receives a finished download: the status code (-1 when no response was obtained), the response,
 * a body stream that may be null, and an extras Bundle where HttpTaskDownload puts the keys below.
 */
package com.talnemex.utils.http;

import android.os.Bundle;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public interface OnDataLoadReadyListener {

	public static final String KEY_CREATE_TIME = "_crT";
	public static final String KEY_COMPLETE_TIME = "_complT";
	public static final String KEY_COOKIE = "_cookie";
	public static final String KEY_STATUS_CODE = "_resCode";
	
	public void onDownloadComplete(int statusCode, HttpResponse response, InputStream is, Bundle extras);

}
