/*
 * Provides the device's user agent string, found once and kept in a static instance whatever
 * Context later calls pass. getUserAgent tries WebSettings.getDefaultUserAgent when ApiHelper
 * allows it, then a throwaway WebView, then the http.agent system property. It moves on while the
 * result is empty and logs each failure. The constructor also derives a 7-bit copy for getEncoded,
 * and both getters turn null into an empty string.
 */
package com.talnemex.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Callable;

public class UserAgent {

    private static UserAgent sInstance;

    public static final UserAgent getInstance(final Context ctx) {
	if (sInstance == null) {
	    sInstance = getUserAgent(ctx);
	}
	return sInstance;
    }

    private final String mUserAgent;
    private final String mUserAgentEncoded;

    private UserAgent(String userAgent) {
	this.mUserAgent = userAgent;
	this.mUserAgentEncoded = encodeUserAgent(userAgent);
    }

    /**
     * Ascii 7-bit encoded user agent
     */
    public String getEncoded() {
	return mUserAgentEncoded == null ? "" : mUserAgentEncoded;
    }

    public String getAsString() {
	return mUserAgent == null ? "" : mUserAgent;
    }

    @Override
    public String toString() {
	return "UserAgent [mUserAgent=" + mUserAgent + "]";
    }

    private static String encodeUserAgent(String userAgent) {
	if (userAgent == null) {
	    return null;
	}
	byte[] res = null;
	try {
	    res = userAgent.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	    LogTv.e("UserAgent", e);
	}
	String s;
	try {
	    // Reading UTF-8 bytes as US-ASCII makes every byte above 127 a replacement character;
	    // those are then turned into '?' below, so the result stays 7-bit.
	    s = new String(res, "US-ASCII");
	} catch (UnsupportedEncodingException e) {
	    s = new String(res);
	}
	// Example: Café encodes é as two UTF-8 bytes, so the encoded form is Caf??.
	return s.replaceAll("[^\\x00-\\x7F]", "?");
    }

    private static UserAgent getUserAgent(Context ctx) {
	String userAgent = null;

	if (ApiHelper.HAS_GET_DEFAULT_USER_AGENT) {
	    try {
		userAgent = getUserAgentApi17(ctx);
	    } catch (Throwable e) {
		LogTv.e("getUserAgentApi17", e);
	    }
	}
	if (TextUtils.isEmpty(userAgent)) {
	    try {
		userAgent = getUserAgentFromWebView(ctx);
	    } catch (Throwable e) {
		LogTv.e("getUserAgentFromWebView", e);
	    }
	}
	if (TextUtils.isEmpty(userAgent)) {
	    try {
		userAgent = System.getProperty("http.agent");
	    } catch (Throwable e) {
		LogTv.e("System.getProperty", e);
	    }
	}
	return new UserAgent(userAgent);
    }

    @TargetApi(17)
    private static final String getUserAgentApi17(Context ctx) {
	return WebSettings.getDefaultUserAgent(ctx);
    }

    private static final String getUserAgentFromWebView(final Context ctx) {
	String userAgent = null;
	try {
	    // The WebView is built inside a Callable that is handed to
	    // ThreadUtils.runOnUiThreadBlockingNoException, and it is destroyed once its user agent
	    // string is read.
	    Callable<String> ua = new Callable<String>() {

		@Override
		public String call() throws Exception {
		    WebView testView = new WebView(ctx);
		    WebSettings ViewSettings = testView.getSettings();
		    String usAgent = ViewSettings.getUserAgentString();
		    testView.destroy();
		    return usAgent;
		}
	    };
	    userAgent = ThreadUtils.runOnUiThreadBlockingNoException(ua);
	} catch (RuntimeException ex) {
	    LogTv.e("DeviceType", ex);
	}
	return userAgent;
    }
}
