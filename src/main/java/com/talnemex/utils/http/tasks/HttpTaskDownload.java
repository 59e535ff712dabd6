/*
 * Download task that records request metadata in an extras Bundle and hands the response body
 * stream to an OnDataLoadReadyListener. The constructor stamps the creation time and URL into the
 * extras. onTaskComplete adds the status code and cookie, opens the body unless it is reported as
 * nearly empty, passes it through the onStreamCreated hook for subclasses, and then notifies the
 * listener in all cases.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.OnHttpRequestCreatedListener;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpTaskDownload extends HttpTaskNoAnswer {

	public static final String COOKIE = "Cookie";
	public static final String SET_COOKIE = "Set-Cookie";

	private static final String CONTENT_LENGTH = "content-length";
	private static final int MAGIC_CONSTANT_MIN_CONTENT_LENGHT = 3;

	private final Bundle mExtras;

	private OnDataLoadReadyListener mReadyListener;
	private Object mTag;

	private OnHttpRequestCreatedListener mCreatedListener;

	public HttpTaskDownload(String url, Bundle extras) {
		super(url);
		if (extras == null) {
			mExtras = new Bundle();
			mExtras.putLong(OnDataLoadReadyListener.KEY_CREATE_TIME, System.currentTimeMillis());
		} else {
			// A creation time already in the caller's Bundle is kept, so a reused Bundle keeps its
			// first timestamp.
			if (!extras.containsKey(OnDataLoadReadyListener.KEY_CREATE_TIME))
				extras.putLong(OnDataLoadReadyListener.KEY_CREATE_TIME, System.currentTimeMillis());
			mExtras = extras;
		}
		mExtras.putString(HttpTaskCreateHelper.KEY_URL, url);
	}

	public void setOnRequestCreatedListener(OnHttpRequestCreatedListener listener) {
		mCreatedListener = listener;
	}

	public void setOnReadyListener(OnDataLoadReadyListener listener) {
		mReadyListener = listener;
	}

	public Bundle getExtras() {
		return mExtras;
	}

	public void setCookie(String cookie) {
		addHeaderParam(COOKIE, cookie);
	}

	public void setTag(Object object) {
		mTag = object;
	}

	public Object getTag() {
		return mTag;
	}

	@Override
	protected void onHttpRequestCreated(HttpRequestBase request) {
		super.onHttpRequestCreated(request);
		if (mCreatedListener != null)
			mCreatedListener.onHttpRequestCreated(request);
	}

	@Override
	protected void onTaskComplete(int statusCode, HttpResponse responce) {
		super.onTaskComplete(statusCode, responce);
		InputStream is = null;
		mExtras.putInt(OnDataLoadReadyListener.KEY_STATUS_CODE, statusCode);
		readCookie(mExtras, responce);
		try {
			// The stream is read only inside the listener call below; HttpTaskBase consumes the
			// entity once this method returns, so listeners must not keep the stream for later.
			if (!checkEmptyResponse(responce)) {
				HttpEntity entity = responce.getEntity();
				is = entity.getContent();
				is = onStreamCreated(is, responce);
			}
		} catch (Exception e) {
		} finally {
			// The listener is notified even on failure, with a null stream
			if (mReadyListener != null)
				mReadyListener.onDownloadComplete(statusCode, responce, is, mExtras);
		}
	}

	protected InputStream onStreamCreated(InputStream originalStream, HttpResponse responce) {
		return originalStream;
	}

	private void readCookie(Bundle extras, HttpResponse response) {
		if (response != null) {
			// Takes only the last Set-Cookie header; an empty value leaves any earlier KEY_COOKIE
			// in the extras untouched.
			Header h = response.getLastHeader(SET_COOKIE);
			if (h != null) {
				String c = h.getValue();
				if (!TextUtils.isEmpty(c))
					extras.putString(OnDataLoadReadyListener.KEY_COOKIE, c);
			}
		}
	}

	/**
	 * Returns true when Content-Length is below 3. For example, a length of 2 gives true, and the
	 * listener then gets a null stream; a missing header means the body is read.
	 */
	private boolean checkEmptyResponse(HttpResponse responce) {
		Header lengthHeader = responce.getFirstHeader(CONTENT_LENGTH);
		return lengthHeader != null
				&& Integer.parseInt(lengthHeader.getValue()) < MAGIC_CONSTANT_MIN_CONTENT_LENGHT;
	}

}
