/*
 * Shows an HTML advertisement in a WebView as a full-screen loading banner. onCreateView takes the
 * advert's HTML, adds statistics parameters to it and loads it under a base URL derived from the
 * advert id. It reports the banner as loaded once page progress reaches 90. Link navigation is
 * intercepted and turned into intents sent through mLocalBroadcast, and a tap on a non-link area
 * triggers sendAction. When mUrlLog is non-null, every loaded resource and click is appended to
 * it. The WebView follows the fragment's resume, pause and destroy steps.
 */
package com.talnemex.tv.market.ui.fragments.ads;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.AdAction;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.utils.ApiUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.SimpleSHA1;
import com.talnemex.widgets.HUDDebug;

public class FullScreenLoadingBannerHtml extends FullScreenLoadingBannerBase implements View.OnTouchListener {

    private static final String TAG = "AdvertisementHtml";
    /**
     * Page-load percentage at which the banner counts as loaded.
     */
    private static final int MIN_PROGRESS = 90;
    private WebView mWebView;

	public static final FullScreenLoadingBannerHtml newInstanceHTML(Bundle args) {
		if ( args == null) {
			args = new Bundle();
		}
	    final FullScreenLoadingBannerHtml fragment = new FullScreenLoadingBannerHtml();
	    args.putString("aTag", TAG);
	    fragment.setArguments(args);
	    return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationBase.getInstance().syncCookieStore(getActivity());
    }

	private ProgressBar mProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Application.getInstance().syncCookieStore(getActivity());
		mWebView = null;
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		mWebView = (WebView) view.findViewById(R.id.webview);
		mProgress=(ProgressBar)view.findViewById(R.id.fullscreen_loading_html_progress);

		// The WebView is set up only when an advert exists, which is also the case in which
		// inflateLayout supplies the HTML layout.
		if (mAdvert != null) {
			String data = Advertisement.addStatistic(mAdvert.mHtmlData, getCategoryId(), getChannelId(), getTimeElapsed());
			clearCache(mWebView);
			LogTv.d(TAG, "load data - ", data);
			WebSettings webSettings = mWebView.getSettings();
			configUserAgent(webSettings);
			configJavaScriptSettings(webSettings);
			webSettings.setUseWideViewPort(true);
			webSettings.setBuiltInZoomControls(false);
			configCacheSettings(webSettings);
			mWebView.loadDataWithBaseURL(makeBaseUrl(mAdvert.mId), data, "text/html", "UTF-8", null);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.setOnTouchListener(this);

			WebViewClient webViewClient = new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					LogTv.d(TAG, "override loading url: " + url);
					return handleUrlWithRules(url, mAdvert);
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					LogTv.d(TAG, "override loading resource: " + url);
					handleLoadResource(url);
					super.onLoadResource(view, url);
				}
			};

			mWebView.setWebViewClient(webViewClient);
			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					LogTv.d(TAG, "WebView progress - " + newProgress);
					// Progress can be reported several times at or above 90, so onBannerLoaded may
					// run more than once.
					if (newProgress >= MIN_PROGRESS) {
						onBannerLoaded();
					}
				}
			});
		}
		return view;
	}

	@Override
	protected void preventJumping(boolean hasBanner) {
		// The WebView is hidden when hasBanner is true and shown otherwise.
		final int state = hasBanner ? View.INVISIBLE : View.VISIBLE;
		mWebView.setVisibility(state);
	}

	@Override
	protected View inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return mAdvert != null ? inflater.inflate(R.layout.fullscreen_loading_banner_html, container, false) : super.inflateLayout(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Up and cancel events end a tap. A hit-test type of UNKNOWN_TYPE means the touch was not
		// on a link or image, so the ad action is sent and the event is consumed. Consuming move
		// events keeps them from reaching the WebView. Other events, such as down, pass through.
		switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_CANCEL:
				showDebugInfo();

                WebView.HitTestResult result = mWebView.getHitTestResult();
                if (result != null) {
                    if (result.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                        sendAction();
                        return true;
                    }
                }
				return false;
		    case MotionEvent.ACTION_MOVE:
				return true;
		}
		return false;
	}
		
	@Override
	public void onResume() {
		ApiUtils.webViewOnResume(mWebView);
		super.onResume();
	}


	@Override
	public void onPause() {
		super.onPause();
		ApiUtils.webViewOnPause(mWebView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        try {
            if (mWebView != null) {
                if (mViewGroup != null) {
                    mViewGroup.removeView(mWebView);
                }
                clearCache(mWebView);
                mWebView.removeAllViews();
                mWebView.destroy();
            }
        } catch (Exception e) { }
    }

    /**
     * The same id always gives the same base URL, and different ads get different origins, because
     * the URL embeds the SHA-1 of the id.
     */
    private String makeBaseUrl(final String id) {
        String str = "http://ads-" + SimpleSHA1.SHA1(id, id);
        LogTv.d(TAG, "BaseUrl-", str);
        return str;
    }

	/**
	 * Debug logging runs first, and a true result from showDebugInfo consumes the click. If the
	 * advert has actions, the first action with type 0 builds and broadcasts an intent and
	 * consumes the URL. Without such an action, false lets the WebView load the URL. An advert
	 * with no actions falls back to handleUrlDefault.
	 */
	private boolean handleUrlWithRules(String url, Advertisement advert) {
		if (mUrlLog != null) {
			mUrlLog = mUrlLog + "\r\n" + "Click: ";
			handleLoadResource(url);
			CopyToClipboard(url);
		}

		if ( showDebugInfo()) {
			return true;
		}

		if (!advert.noActions()) {
			for (AdAction act: advert.mActions) {

			    if ((act.mType == 0) ) {
					Intent intent = AdAction.getIntent(url,act.mDefaultBrowser);
					if (intent != null) {
						sendBroadcast(intent);
					}
					LogTv.d(TAG, "handle LINK. ", url);
					HUDDebug.log(1, Color.BLUE, "Html: handle link " + url);
					return true;
				}
			}
			return false;
		}
        return handleUrlDefault(url);
    }

	/**
	 * Returns true only when the URL is non-empty and an intent could be built for it.
	 */
	private boolean handleUrlDefault(String url) {
		if (!TextUtils.isEmpty(url)) {
	        HUDDebug.log(1, Color.BLUE,"Html: handle default " + url);

			Intent intent = AdAction.getIntent(url,false);
			if (intent != null) {
				sendBroadcast(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * A null mUrlLog turns logging off. An empty log takes the URL as its first line, and later
	 * URLs go on new lines indented by two spaces.
	 */
	private void handleLoadResource(String url) {
		if (mUrlLog != null) {
			if (TextUtils.isEmpty(mUrlLog)) {
				mUrlLog = url;
			} else {
				mUrlLog = mUrlLog + "\r\n" + "  " + url;
			}
		}
	}

	private void configJavaScriptSettings(WebSettings webSettings) {
		webSettings.setJavaScriptEnabled(true);
	}

	private void configCacheSettings(WebSettings webSettings) {
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAllowFileAccess(false);
	}

	private void clearCache(WebView view) {
    }

	private void configUserAgent(WebSettings webSettings) {
		// The WebView's own user agent is kept when the application's is empty.
		String userAgent = ApplicationBase.getInstance().getUserAgent();
		if ( !TextUtils.isEmpty(userAgent)) {
			webSettings.setUserAgentString(userAgent);
		}
	}

	@Override
	public void onBannerLoaded() {
		// mProgress comes from the HTML layout, so this relies on onCreateView having found it.
		mProgress.setVisibility(View.INVISIBLE );
		super.onBannerLoaded();
	}

	private void sendBroadcast(Intent intent) {
		mLocalBroadcast.sendBroadcast(intent);
	}
}
