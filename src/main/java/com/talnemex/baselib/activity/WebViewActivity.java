/*
 * Shows one page in a full-screen WebView, hands off links it should not show itself through local
 * broadcasts, and runs configured actions when a loaded URL or the page's HTML matches a pattern.
 * handleIntent, called at the end of onCreate, sets the URL, the title mode, the browser-launch
 * flag and the event patterns. onStart loads mDataUrl and onStop swaps in a blank page, so the
 * page reloads each time the activity becomes visible. After every page finishes, the page's
 * getVid() result comes back through an alert and is stored as a header value, with
 * mIsCalculatingVipId as the guard. The close button and back at the first page both go through
 * handleClose, which runs the close actions before finishing.
 */
package com.talnemex.baselib.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.app.Analytics;
import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parcelables.AdAction;
import com.talnemex.baselib.parcelables.Event;
import com.talnemex.utils.ApiUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.http.tasks.HttpTaskBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Web browser activity.
 *
 */
public class WebViewActivity extends BaseSupportActivity implements View.OnClickListener {
  private static final String TAG = "WebViewActivity";
  /**
   * Schemes kept inside the WebView; handleUrl hands off a URL with any other scheme.
   */
  private static final String[] BROWSER_SCHEMES = {
      "http",
      "https"
  };
  
  /**
   * handleUrl always hands off these hosts, whatever the scheme.
   */
  private static final String[] SPECIFIC_HOSTS = {
      "play.google.com",      // we should redirect to other app
      "market.android.com"    // we should redirect to other app
  };

  /**
   * Intent boolean extra; when true, no link is intercepted. Launches that use a bundle always set
   * the flag true.
   */
  public static final String INTENT_KEY_AVOID_BROWSER_LAUNCH = "brlaunch";
  private static final String BLANK_PAGE = "about:blank";

  private TextView m_title;
  private WebView m_webView;
  private ProgressBar m_progressBar;
  private ProgressBar m_waitIndicator;
  private View mClose;
  /**
   * True when no title was supplied, so onReceivedTitle shows the page's own title.
   */
  private boolean m_useTitle;
  /**
   * Tracks whether the latest load reached 100 percent, unless the digivive bool is set. While it
   * is false, http(s) links that handleUrl does not catch load inside the WebView.
   */
  private boolean mIsInitialized;
  private boolean mAvoidLaunchBrowser;
  private String mDataUrl;
  private String mUrlPattern;
  /**
   * Shared by URL-pattern and content-pattern events; the last such event read in handleEvents
   * wins.
   */
  private Action mActionPattern;
  private String mContentPattern;
  private List<Action> mActionOnResumeList;
  /**
   * Actions for the "on_button_close" condition, run by handleClose.
   */
  private List<Action> mActionOnStopList;
  /**
   * Set after every page load and cleared by the next alert or console message, so only the first
   * such callback counts as the getVid() result.
   */
  private boolean mIsCalculatingVipId;

  @Override
  public void onCreate(/*@Nullable*/ Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ApplicationBase.getInstance().syncCookieStore(this);
    mIsInitialized = false;
    mIsCalculatingVipId = false;
    final Resources res = getResources();
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_webview);
    mClose = findViewById(R.id.close);
    mClose.setOnClickListener(this);    
    mActionOnResumeList = new ArrayList<>();
    mActionOnStopList = new ArrayList<>();
    m_progressBar = (ProgressBar) findViewById(R.id.progress);
    m_waitIndicator = (ProgressBar) findViewById(R.id.waiting);
    m_title = (TextView) findViewById(R.id.name);
    m_webView = (WebView) findViewById(R.id.webview);
    m_webView.setBackgroundColor(res.getColor(R.color.black));
    m_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    m_webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogTv.d(this, "override - ", url);
        boolean result = false;
        if (!mAvoidLaunchBrowser) {
          if (handleUrl(url)) {
            result = true;
          } else if (mIsInitialized) {
            openInBrowser(url);
            result = true;
          }
        }
        return result;
      }
      
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LogTv.e(this, "on recieved error. code -", errorCode);
        // The description and the failing URL are joined into one analytics label.
        sendHtmlErrorAnalytics(description + ". Url: " + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
      }
      
      @Override
      public void onPageFinished(WebView view, String url) {
        // Runs on every finished page, including redirects and about:blank.
        handleUrlPattern(url);
        LogTv.d(this, "on page finished. url - ", url);
        if (!TextUtils.isEmpty(mContentPattern)) {
          // The HTML comes back through the HTMLOUT bridge registered below, and htmlOutInterface
          // checks it against mContentPattern.
          final String code = "javascript:window.HTMLOUT.showHTML('"
              + url
              + "',document.getElementsByTagName('html')[0].innerHTML);";
          m_webView.loadUrl(code);
        }
        // Must be set before the alert call so that onJsAlert treats the alert message as the VID.
        mIsCalculatingVipId = true;

        // The alert carries getVid()'s return value to onJsAlert as a string. If the call throws,
        // the error arrives as a console message and clears the flag instead.
        view.loadUrl("javascript:alert(getVid())");
        view.loadUrl("javascript:playVideo()");

      }
    });
    
    m_webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // Any console message ends the wait, so a later alert is never taken for the VID.
        if (mIsCalculatingVipId) {
          mIsCalculatingVipId = false;
        }
        super.onConsoleMessage(message, lineNumber, sourceID);
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (mIsCalculatingVipId) {
          mIsCalculatingVipId = false;
          LogTv.d(TAG, "VIP header received - " + message);
          PreferenceUtil.setString("X-User-VID", message);
          HttpTaskBase.sVipHeader = message;
        }
        result.confirm();
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        result.cancel();
        return true;
      }

      @Override
      public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        result.cancel();
        return true;
      }

      @Override
      public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // Leaving the page is always allowed.
        result.confirm();
        return true;
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        LogTv.d(this, "Progress - ", newProgress);
        m_progressBar.setProgress(newProgress);
        // Both bars show while loading and hide at 100.
        final int visibility = newProgress < 100? View.VISIBLE: View.INVISIBLE;
        m_progressBar.setVisibility(visibility);
        m_waitIndicator.setVisibility(visibility);
        // Close stays disabled up to 50 percent; progress 40 keeps it disabled and 60 enables it.
        mClose.setEnabled(newProgress > 50);
        if (!getResources().getBoolean(R.bool.digivive)) {
          // Reset on every progress change, so a new load sets it back to false until that load
          // completes.
          mIsInitialized = newProgress >= 100;
        }
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        if (m_useTitle) {
          m_title.setText(m_webView.getTitle());
        }
      }
    });
    // This name must match the window.HTMLOUT object that onPageFinished calls.
    m_webView.addJavascriptInterface(new htmlOutInterface(), "HTMLOUT");
    final WebSettings viewSettings = m_webView.getSettings();
    viewSettings.setBuiltInZoomControls(true);
    configUserAgent(viewSettings);
    configJavaScriptSettings(viewSettings);
    configCacheSettings(viewSettings);
    handleIntent(getIntent());
  }

  @Override
  protected void addUiFragments(/*@NonNull*/ final FragmentManager fm) {
    // empty
  }

  @Override
  protected void addNoUiFragments(/*@NonNull*/ final FragmentManager fm) {
    // empty
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    LogTv.d(this, "set data url - ", mDataUrl);
    // Reloads on every start, because onStop replaced the page with about:blank.
    m_webView.loadUrl(mDataUrl);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    //TODO Handle on resume list of actions
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    // Replacing the page unloads its scripts and media while the activity is hidden.
    m_webView.loadUrl(BLANK_PAGE);
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the WebView history first and acts like the close button at the first
    // page. Other keys get the default handling.
    boolean result = true;
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_BACK:
        if (m_webView.canGoBack()) {
          m_webView.goBack();
        } else {
          handleClose();
        }
        break;
      default:
        result = super.onKeyDown(keyCode, event);
        break;
    }
    return result;
  }

  @Override
  public void onClick(View v) {
    handleClose();
  }

  private void openInBrowser(String url) {
    // When the intent is null nothing is broadcast, but the activity still finishes.
    final Intent intent = AdAction.getIntent(url, true);
    if (intent != null) {
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    final Handler handler = new Handler();
    // Finishes 700 ms after the broadcast instead of at once.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        finish();
      }
    }, 700);
  }
  
  private boolean handleUrl(String url) {
    final Uri uri = Uri.parse(url);
    final String scheme = uri.getScheme();
    final String host = uri.getHost();

    for (String specificHost : SPECIFIC_HOSTS) {
      if (specificHost.equals(host)) {
        openInBrowser(url);
        return true;
      }
    }
    
    for (String supported : BROWSER_SCHEMES) {
      if (supported.equals(scheme)) {
        return false;
      }
    }
    openInBrowser(url);
    return true;
  }

  private boolean handleUrlPattern(String url) {
    boolean result = false;
    if (mUrlPattern != null) {
      if (url != null && url.contains(mUrlPattern)) {
        handleAction(mActionPattern);
        result = true;
      }
    }
    return result;
  }
  
  /**
   *  Handles close button press.
   */
  private void handleClose() {
    // If no close action broadcast or exited, the activity finishes itself.
    final boolean onStopActionPerformed = handleAction(mActionOnStopList);
    if (!onStopActionPerformed) {
      finish();
    }
  }
  
  private void sendHtmlErrorAnalytics(String error) {
    Analytics.sendAction("Advertisements", "Web View Error", error, 0L);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configJavaScriptSettings(WebSettings viewSettings) {
    viewSettings.setJavaScriptEnabled(true);
  }

  private void configCacheSettings(WebSettings viewSettings) {
    viewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
  }
  
  private void configUserAgent(WebSettings viewSettings) {
    final String userAgent = ApplicationBase.getInstance().getUserAgent();
    if(!TextUtils.isEmpty(userAgent)) {
      viewSettings.setUserAgentString(userAgent);
    }
  }

  private void handleEvents(List<Event> events) {
    if (events != null && events.size() != 0) {
      for (Event event : events) {
        // Type 1 handles "on_resume" and "on_button_close", type 0 sets the URL pattern and type 2
        // sets the content pattern. Other types and conditions are ignored.
        final int type = event.mConditionType;
        final String condition = event.mCondition;
        if (type == 1) {
          if ("on_resume".equals(condition)) {
            mActionOnResumeList.add(event.getAction());
          } else if ("on_button_close".equals(condition)) {
            mActionOnStopList.add(event.getAction());
          }
        } else if (type == 0) {
          mUrlPattern = condition;
          mActionPattern = event.getAction();
        } else if (type == 2) {
          mContentPattern = condition;
          mActionPattern = event.getAction();
        }
      }
    }
  }

  private boolean handleAction(List<Action> actions) {
    boolean result = false;
    // Runs every action without stopping at the first success; returns true if any one of them
    // acted.
    for (Action action : actions) {
      if (handleAction(action)) {
        result = true;
      }
    }
    return result;
  }

  private boolean handleAction(Action action) {
    boolean result = false;
    if (action != null) {
      final Intent intent = action.getIntent();
      if (intent != null) {
        // A positive delay schedules the broadcast on the app executor, so a delay of 5 sends it
        // five seconds later even if the activity has finished. Zero or a negative delay sends it
        // now.
        if (action.mDelayInSeconds > 0) {
          ApplicationBase.getInstance()
              .getExecutor()
              .schedule(new Runnable() {
                @Override
                public void run() {
                  ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
                }
              }, action.mDelayInSeconds, TimeUnit.SECONDS);
        } else {
          ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
        }
        // Under digivive the activity finishes right after sending or scheduling.
        if (getResources().getBoolean(R.bool.digivive)) {
          finish();
        }
        result = true;
      } else if (action.getType() == Action.ACTION_TYPE_EXIT) {
        moveTaskToBack(true);
        result = true;
      }
    }
    return result;
  }

	private void handleIntent(Intent intent) {
    // Two launch forms: a plain intent with a data URL, a title and the flag, or a "bundle" extra
    // that carries events, an optional "title" and "href".
    final Bundle bundle =intent.getBundleExtra("bundle");
    // Cleared first, so a content pattern can only come from this intent's events.
    mContentPattern = null;
    if (bundle == null) {
      final String title = intent.getStringExtra(Intent.EXTRA_TITLE);
      // A missing or empty title makes the page's own title show instead.
      m_useTitle = TextUtils.isEmpty(title);
      if (m_useTitle) {
        m_title.setText(null);
      } else {
        m_title.setText(title);
      }
      mAvoidLaunchBrowser = intent.getBooleanExtra(INTENT_KEY_AVOID_BROWSER_LAUNCH, false);
      mDataUrl = intent.getDataString();
    } else {
      final List<Event> events = bundle.getParcelableArrayList("items");
      handleEvents(events);

      if (bundle.containsKey("title")) {
        m_useTitle = false;
        m_title.setText(bundle.getString("title"));
      } else {
        m_useTitle = true;
        m_title.setText(null);
      }
      // mDataUrl is passed as the fallback and is still null when this runs from onCreate.
      mDataUrl = ApiUtils.getString(bundle, "href", mDataUrl);
      // Bundle launches always keep every link inside the WebView.
      mAvoidLaunchBrowser = true;
    }
  }

  /**
   * Page script calls showHTML on a WebView background thread. When the HTML contains
   * mContentPattern as a substring, it runs the pattern action.
   */
  private final class htmlOutInterface {
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showHTML(String url, String html) {
        LogTv.d(TAG, "html: " + url + "\n" + html);
        if (html.contains(mContentPattern)) {
          handleAction(mActionPattern);
        }
    }
  }
}
