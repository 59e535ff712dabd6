package com.talnemex.baselib.recievers.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.recievers.BaseReciever;
import com.talnemex.utils.http.GetParams;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.tasks.HttpTaskDownload;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Makes the authorization request and keeps the resulting params, which are handed out through
 * checkAuth.
 */
public class RecieverHttpAuth extends BaseReciever implements OnDataLoadReadyListener, IAuthController {
	/** Default http authorization url. Note that it can be changed with setAuthUrl*/
	private static final String AUTH_URL = "https://stag.tvservice.example/api/authentication/hbo_device/authenticate.xml"
			+"?platform=android";
	private static final int AUTH_TIMEOUT_MS = 10000;
	
	protected String mAuthUrl = AUTH_URL;
	protected final Bundle mAuthParams = new Bundle();
	
	/**
	 * Until this moment checkAuth does nothing, so repeated checks don't start new authorizations.
	 */
	private long mLastAuthSetTimeoutTill;

	@Override
	public synchronized void setAuthUrl(String authUrl) {
		if (!TextUtils.isEmpty(authUrl)){
			this.mAuthUrl = authUrl;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast always takes the old path, authorizing without an executor.
		checkAuth(null);
	}
	
	@Override
	public synchronized void checkAuth(IAuthDataReciever executor) {
		// Data set within the last getAuthTimeout() ms counts as fresh, so nothing is done.
		if (mLastAuthSetTimeoutTill < System.currentTimeMillis()){
			if (executor==null){ // old method
				makeAuth();
			} else { // new method
				// The executor gets a copy, so it can't change the stored params.
				if (!executor.setAuthData(new Bundle(mAuthParams))){
					makeAuth();
					// makeAuth runs its task inline, so the params may already be refreshed here.
					// The return value is ignored.
					executor.setAuthData(new Bundle(mAuthParams));
				}
			}
		}
	}

	/** Don't override this. Override fillAuthParams to keep correct auth tokens*/
	@Override
	public void onDownloadComplete(int httpStatus, HttpResponse response, InputStream content, Bundle taskInfo) {
		fillAuthParams(mAuthParams, httpStatus, response, content, taskInfo);
		// With the default 10000 ms, a completion at time T blocks checkAuth until T+10000.
		mLastAuthSetTimeoutTill = System.currentTimeMillis() + getAuthTimeout();
	}

	protected int getAuthTimeout() {
		return AUTH_TIMEOUT_MS;
	}
	
	/** Can be override to fill auth params in inherited classes.
	 *  Default implementation - get a "_cookie" value from task request.
	 * In 'authParams' you may provide anything you want, e.g. {@link RecieverHttpResponseBase#KEY_COOKIE} */
	protected void fillAuthParams(Bundle authParams, int httpStatus, HttpResponse response, InputStream content, Bundle taskInfo) {
		// The key matches RecieverHttpResponseBase.KEY_COOKIE, which is what receivers read the
		// cookie from.
		authParams.putString("_cookie", taskInfo.getString("_cookie"));
	}

	protected void makeAuth() {
		final Bundle task = new Bundle();
		final HttpTaskDownload t = new HttpTaskDownload(mAuthUrl, task);
		final ApplicationBase app = ApplicationBase.getTypedInstance();
		GetParams p = new GetParams();
		app.fillAuthParams(p);
		t.addGetParams(p.toList());
		t.setOnReadyListener(this);
		// run() is called on this thread instead of being submitted, so the caller blocks until
		// completion.
		t.run();
	}
}
