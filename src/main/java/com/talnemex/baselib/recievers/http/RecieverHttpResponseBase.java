package com.talnemex.baselib.recievers.http;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.utils.ApiUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.tasks.HttpTaskCreateHelper;
import com.talnemex.utils.http.tasks.HttpTaskDownload;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

public abstract class RecieverHttpResponseBase<T extends HttpTaskDownload> extends RecieverHttpBase<T> implements NeedAuthListener, IAuthDataReciever, OnDataLoadReadyListener {
	/** Just a key of cookie for this auth parameters. */
	public static final String KEY_COOKIE = "_cookie";

	/** Cookie that has been accepted by that reciever*/
	private String mCookie;
	/**
	 * Runs during field initialization, before subclass fields are set, so overrides can't rely on
	 * them.
	 */
	private final List<NameValuePair> mGenericParams = initGenericParams();

	@Override
	public boolean setAuthData(Bundle authParams) {
		String cookie = ApiUtils.getString(authParams, KEY_COOKIE, "");
		boolean setCookie = true;
		// An empty cookie clears the stored one. That only counts as a change if one was stored.
		if (TextUtils.isEmpty(cookie)){
			setCookie = mCookie!=null;
			cookie = null;
		} else {
			// True only if the cookie actually differs, so sending the same one again returns
			// false and the controller authorizes again.
			setCookie = mCookie==null || !TextUtils.equals(cookie, mCookie);
		}
		if (setCookie){
			mCookie = cookie;
		}
		return setCookie;
	}

	/** Override this method to fill authorization and other fields (e.g. extra params) in your task
	 * if you override that... Don't forget to call super 
	 * @param t task to fill*/
	@Override
	protected void onTaskCreated(T t, Bundle taskInfo) {
		super.onTaskCreated(t, taskInfo);
		// A cookie in the task bundle takes priority over the accepted one.
		String c = taskInfo.getString(KEY_COOKIE);
		if (!TextUtils.isEmpty(c)){
			t.setCookie(c);
		} else {
			if (!TextUtils.isEmpty(mCookie))
				t.setCookie(mCookie);
		}
		HttpTaskCreateHelper.fillParams(t, taskInfo);
		//fill standard params for task
		t.addGetParams(mGenericParams);
		//set this class as a task listener
		t.setOnReadyListener(this);
	}

	/** Override this to provide generic params; it is called while the object is being constructed **/
	protected abstract List<NameValuePair> initGenericParams();

	@Override
	public void onDownloadComplete(int httpStatus, HttpResponse response, InputStream content, Bundle taskInfo) {
		try {
			// A 200 with no body is treated as a failure.
			if (httpStatus== HttpStatus.SC_OK && content != null) {
				parseContent(content, taskInfo.getString(KEY_URL), taskInfo);
			} else if (httpStatus == HttpStatus.SC_UNAUTHORIZED) {
				onUnauthorized(content, taskInfo);
			} else {
				onFailure(taskInfo);
			}
		} catch (Exception e) {
			LogTv.e(this, e);
			onFailure(taskInfo);
		}
	}

	/** Called each time when content loaded normally.
	 * @param content content to parse
	 * @param url url to load
	 * @param params parameters of load*/
	protected abstract void parseContent(InputStream content, String url, Bundle params);

	/** Called when task was unauthorized
	 * @param params parameters, in case we need to use it again */
	protected abstract void onUnauthorized(InputStream content, Bundle params);
}
