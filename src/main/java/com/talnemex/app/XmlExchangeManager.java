/*
 * Turns URL requests arriving as local broadcasts into downloads, parses the XML replies into
 * Bundles and sends each result back as an Intent. Each request is recorded in a UrlMap under its
 * cache name, so a URL that is already in flight is ignored until its entry is removed. The task
 * is then sent to one of three executors, and its reply goes through a SAX parser that hands each
 * element to the page parser registered for it. Parsed pages return through onPageRecieved, and
 * createIntent merges in the stored request extras. sendIntent then delivers the Intent on the
 * main thread, first locally and then as an ordered broadcast. Redirect, auth and auth-result
 * callbacks from the parsers submit follow-up tasks. registerBroadcasts must be called before
 * requests can arrive, and onDestroy stops the download pools.
 */
package com.talnemex.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.baselib.parsers.ItemParser;
import com.talnemex.baselib.parsers.OnPageRecievedListener;
import com.talnemex.baselib.parsers.PagesParserResponse;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.tv.parsers.PageParserAccount;
import com.talnemex.tv.parsers.PageParserAdVast;
import com.talnemex.tv.parsers.PageParserAdvertisement;
import com.talnemex.tv.parsers.PageParserAuth;
import com.talnemex.tv.parsers.PageParserAuthResult;
import com.talnemex.tv.parsers.PageParserAuthWebView;
import com.talnemex.tv.parsers.PageParserAuthenticate;
import com.talnemex.tv.parsers.PageParserCastDescription;
import com.talnemex.tv.parsers.PageParserCasts;
import com.talnemex.tv.parsers.PageParserCastsRoot;
import com.talnemex.tv.parsers.PageParserChannel;
import com.talnemex.tv.parsers.PageParserContent;
import com.talnemex.tv.parsers.PageParserDevices;
import com.talnemex.tv.parsers.PageParserForbidden;
import com.talnemex.tv.parsers.PageParserMarket;
import com.talnemex.tv.parsers.PageParserMessage;
import com.talnemex.tv.parsers.PageParserRedirect;
import com.talnemex.tv.parsers.PageParserResult;
import com.talnemex.tv.parsers.PageParserSearch;
import com.talnemex.tv.parsers.PageParserStream;
import com.talnemex.tv.parsers.PageParserStreams;
import com.talnemex.tv.parsers.PageParserSubscription;
import com.talnemex.tv.parsers.PageParserSubscriptions;
import com.talnemex.tv.parsers.PageParserVideoDetails;
import com.talnemex.tv.parsers.PageParserVideos;
import com.talnemex.tv.parsers.PageParserVodChannel;
import com.talnemex.utils.BundlesCache;
import com.talnemex.utils.Download;
import com.talnemex.utils.DownloadUsingETag;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.http.CachingHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Менеджер соединений по XML сценарию
 *
 */
public final class XmlExchangeManager implements OnPageRecievedListener, PageParserAuth.OnNeedAuthListener,
        PageParserRedirect.OnRedirectListener, PageParserAuthResult.OnAuthResultListener {

    /**
     * Any URL containing this substring is sent to the two-thread mCastsLoader pool as a plain
     * XmlDownloadTask, whatever its other request flags are.
     */
    public static final String BROADCASTS_TEMPLATE = "broadcasts.xml";
    private static final String TAG = "XMLExchangeManager";

    /**
     * Result bundles carry their outgoing action under this key; createIntent builds the Intent
     * from it and sendFailure sets it to INTENT_FILTER_MESSAGE.
     */
    private static final String KEY_INTENT_FILTER = "intentFilter";

    /**
     * mMarketLaunch listens for this action, rewrites the intent's action to INTENT_FILTER_MARKET,
     * stamps the current time and sends the intent on again.
     */
    public static final String INTENT_FILTER_MARKET_LAUNCH = ".page_launch_market";
    private static final String INTENT_FILTER_MARKET = ".page_market";
    private static final String INTENT_FILTER_MESSAGE = ".page_message";


    public static final String RECIEVED_ACCOUNT = "accountUpdate";
    public static final String RECIEVED_CHANNEL_PREVIEW = "chPrv";
    public static final String RECIEVED_CHANNEL_CASTS = "chCastRd";
    public static final String RECIEVED_MARKET = "marketPage";

    public static final String MARKET_URL = "marketUrl";
    public static final String TRANSMIT_SEND_URL = "sendUrl";

    public static final String CHANNEL_SELECTED = "chSel";
    public static final String CACHED = "cached";

    public static final String KEY_MESSAGE_NO_FRAGMENT = "message_no_fragment";
    public static final String KEY_MESSAGE = "message";

    /**
     * When the request extras contain this key, its value replaces the result intent's action (see
     * UrlMap.remove(String, Intent)), so a caller can route the reply to its own receiver.
     */
    public static final String EXTRAS_KEY_RESPONSE_INTENT_ACTION = "respAction";
    /**
     * submitNewTask reads this entry from the stored request extras, casts it to Map<String,
     * String> and adds it to the task's POST parameters.
     */
    public static final String EXTRAS_KEY_POST_PARAMS = "postParams";

    /**
     * The request intent's extras Bundle, which is stored with the pending entry and later copied
     * onto the result intent.
     */
    public static final String INTENT_KEY_REQUEST_EXTRAS = "reqExtras";

    /**
     * The time the pending entry was created, copied onto the result intent; the market relaunch
     * stamps the current time instead.
     */
    public static final String INTENT_KEY_TASK_CREATE_TIME = "creTime";
    public static final String INTENT_KEY_TAG = "intentTag";
    public static final String INTENT_KEY_URL = "url";
    /**
     * After a 200 reply the response ETag is written into the pending entry's extras under this
     * key, so it travels on the result intent.
     */
    public static final String INTENT_KEY_E_TAG = "ETag";
    /**
     * The result intent carries the parsed page under this key, and cached entries wrap their page
     * content under the same key, which onCachedPageRecieved reads.
     */
    public static final String INTENT_KEY_BUNDLE = "bundle";

    public static final String INTENT_KEY_COOKIE = "Cookie";

    /**
     * A request with this flag set to true resets mIsFirstUrl, so the next XmlDownloadTask built
     * appends app_launch=1 to its URL.
     */
    public static final String INTENT_KEY_APP_LAUNCH = "applnch";

    /**
     * mUrlSend reads these request flags. When absent, GET params default to 2 and POST params to
     * 0, and a POST value of 1 sends the URL down the auth-task path.
     */
    public static final String INTENT_KEY_FORCE_REDOWNLOAD = "forceDwnl";
    public static final String INTENT_KEY_FORCE_CACHE = "firstCache";
    public static final String INTENT_KEY_SEND_ONLY = "sendOnly";
    public static final String INTENT_KEY_CACHE_ONLY = "cacheOnly";
    public static final String INTENT_KEY_PARAMS_GET = "getPar";
    public static final String INTENT_KEY_PARAMS_POST = "postPar";

    // values for channels pages

    private static final String CHANNELS = "channels";
    /**
     * Keys under which initParser and initAuthResultParser register their page parsers in
     * PagesParserResponse.
     */
    private static final String ADS = "ads";
    private static final String BROADCASTS = "broadcasts";
    private static final String BROADCAST = "broadcast";
    private static final String ACCOUNT = "account";
    private static final String MARKET = "market";
    private static final String CONTENT = "content";
    private static final String SUBSCRIPTION = "subscription";
    private static final String VIDEO_DETAILS = "video";
    private static final String SUBSCRIPTIONS_PAGE = "subscriptions_page";
    private static final String CHANNEL = "channel";
    private static final String DEVICES = "devices";
    private static final String SEARCH = "search";
    private static final String REDIRECT = "redirect";
    private static final String STREAMS = "streams";
    private static final String STREAM = "stream";
    private static final String RESULT = "result";
    private static final String MESSAGE = "message";
    private static final String FORBIDDEN = "forbidden";
    private static final String VIDEOS = "videos";
    private static final String VOD = "vod";
    private static final String VAST = "vast";
    private static final String AUTHENTICATE = "authenticate";
    private static final String WEBVIEW = "webview";

    /**
     * Taken from the most recent request intent and set on every result intent created afterwards,
     * including results of tasks started by earlier requests.
     */
    private ComponentName m_ComponentName;

    /**
     * Read when a request asks for the cache and when a download returns 304.
     */
    private final BundlesCache mCache = Application.getInstance().getParcelCache();

    /**
     * Read and cleared by the XmlDownloadTask constructor, so only the first download after
     * construction or after an app-launch request carries app_launch=1.
     */
    private boolean mIsFirstUrl = true;

    /**
     * sendIntent posts every delivery through this main-looper handler, so receivers always run on
     * the main thread whichever worker produced the result.
     */
    private Handler mMainHandler;
    /**
     * Serialises use of the shared mParser across download threads; the parsers for auth and
     * 401/403 replies are used without this lock.
     */
    private final Lock mParserLock;

    /**
     * Pending requests keyed by cache name. put refuses duplicates, and removal happens when the
     * result or failure intent is built or when a task finishes.
     */
    private final UrlMap mTasksTime;

    /**
     * Message sent to receivers for every network, status or parsing failure of a download.
     */
    private final String mDownloadFailureMessage;

    private final LocalBroadcastManager mLocalBroadcast;

    private final Context mContext;

    /**
     * Built once by initParser and shared by every XmlDownloadTask; changeParser can register
     * further page parsers on it at runtime.
     */
    private final ItemParser mParser;
    /**
     * Parses 401/403 reply bodies; it calls back into onNeedAuth or onNeedUserAuth.
     */
    private final ItemParser mNeedAuthParser;

    /**
     * The action mUrlSend is registered for in registerBroadcasts.
     */
    private final String mIntentFilterUrlSend;

    /**
     * Category added, together with this package, to each ordered broadcast sent by sendIntent.
     */
    private final String mCategory;

    /**
     * Creates the receivers and pools but registers nothing; call registerBroadcasts to start
     * receiving requests.
     */
    public XmlExchangeManager(Context ctx) {
        mMainHandler = new Handler(ctx.getMainLooper());
        mParserLock = new ReentrantLock();
        mTasksTime = new UrlMap();
        mCategory = ctx.getString(R.string.app_name);
        mDownloadFailureMessage = ctx.getString(R.string.cannot_open_channel);
        mLocalBroadcast = LocalBroadcastManager.getInstance(ctx);
        mContext = ctx;
        mParser = initParser();
        mNeedAuthParser = new PageParserAuth(this);

        mIntentFilterUrlSend = ".page_send_url";
        mUrlSend = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String url = intent.getStringExtra(INTENT_KEY_URL);
                boolean sendOnly = intent.getBooleanExtra(INTENT_KEY_SEND_ONLY, false);
                boolean forceRedownload = intent.getBooleanExtra(INTENT_KEY_FORCE_REDOWNLOAD, false);
                boolean forceCache = intent.getBooleanExtra(INTENT_KEY_FORCE_CACHE, false);
                // Missing extras fall back to POST params 0, GET params 2 and request method -1,
                // and these values are passed unchanged to the Download task.
                int usesParamsPost = intent.getIntExtra(INTENT_KEY_PARAMS_POST, 0);
                int usesParamsGet = intent.getIntExtra(INTENT_KEY_PARAMS_GET, 2);
                int requestMethod = intent.getIntExtra("reqMethod", -1);
                Bundle extras = intent.getBundleExtra(INTENT_KEY_REQUEST_EXTRAS);
                String cookie = intent.getStringExtra(INTENT_KEY_COOKIE);

                // Only a true flag sets mIsFirstUrl; a false or absent flag leaves it as it is.
                if (intent.getBooleanExtra(INTENT_KEY_APP_LAUNCH, false)) {
                    mIsFirstUrl = true;
                }

                // Stored before the task is submitted, so the result of this request is built with
                // this component unless a later request replaces it first.
                m_ComponentName = intent.getComponent();
                // The force-cache flag is passed as useCache, which makes recieveUrlTask answer
                // from the parcel cache instead of the network.
                recieveUrlTask(url, forceRedownload, forceCache, usesParamsGet, usesParamsPost, sendOnly, extras, cookie, requestMethod);
            }
        };
        mMarketLaunch = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The received intent itself is changed and sent on, so all of its extras reach
                // the market receivers.
                intent.setAction(INTENT_FILTER_MARKET);
                intent.putExtra(INTENT_KEY_TASK_CREATE_TIME, System.currentTimeMillis());
                sendIntent(intent);
            }
        };
        // Normal downloads and auth tasks use the cached pool, and broadcasts pages use two fixed
        // threads. Send-only tasks use two threads when the boolean resource is true, otherwise
        // four on multi-core devices and two on single-core ones.
        mDownloadExecutor = Executors.newCachedThreadPool();
        mCastsLoader = Executors.newFixedThreadPool(2);
        if (Application.getInstance().getResources().getBoolean(R.bool.digivive)) {
            mWithoutResExecutor = Executors.newFixedThreadPool(2);
        } else {
            mWithoutResExecutor = Executors.newFixedThreadPool(Application.availableProcessors() > 1 ? 4 : 2);
        }
    }

    /**
     * @param xmlPart the page for which changed parser
     * @param pageParser parser
     */
    public void changeParser(String xmlPart, ItemParser pageParser) {
        // initParser always returns a PagesParserResponse, so in practice this branch is always
        // taken; any other parser type makes the call do nothing.
        if (mParser instanceof PagesParserResponse) {
            ((PagesParserResponse) mParser).addPageParser(xmlPart, pageParser);
        }
    }

    /**
     * A null bundle gives a null intent, which sendIntent ignores. Otherwise the intent takes its
     * action from KEY_INTENT_FILTER and carries url, tag and the whole bundle. It also picks up
     * the pending entry's time and extras, so a request with respAction "x" gets an intent whose
     * action is "x".
     */
    private Intent createIntent(Bundle taskResult) {
        Intent resultIntent = null;
        if (taskResult != null) {

            resultIntent = new Intent(taskResult.getString(KEY_INTENT_FILTER));
            String url = taskResult.getString(INTENT_KEY_URL);
            String tag = taskResult.getString(INTENT_KEY_TAG);
            LogTv.d(TAG, "Creating Intent. url - ", url, ". tag - ", tag);
            resultIntent.putExtra(INTENT_KEY_URL, url);
            resultIntent.putExtra(INTENT_KEY_TAG, tag);
            resultIntent.putExtra(INTENT_KEY_BUNDLE, taskResult);
            resultIntent.setComponent(m_ComponentName);
            // Removing the entry here is what lets the same URL be requested again, and it copies
            // request extras over url or tag when they use the same keys.
            mTasksTime.remove(url, resultIntent);
        }
        return resultIntent;
    }

    @Override
    public void onPageRecieved(Bundle page) {
        // The receive time is stamped into the page before it is wrapped, so it is stored with the
        // page inside INTENT_KEY_BUNDLE.
        page.putLong("crTime", System.currentTimeMillis());
        Intent result = createIntent(page);
        sendIntent(result);
    }

    /**
     * @param page - страница из кеша
     * @param url - адрес страницы
     */
    public void onCachedPageRecieved(Bundle page, String url) {

        // Cached entries are wrappers, and the parsed page sits under INTENT_KEY_BUNDLE; a wrapper
        // without it triggers a fresh download.
        Bundle content = page.getBundle(INTENT_KEY_BUNDLE);
        if (content == null) {
            LogTv.d(TAG, "empty page in cache. Redownload");
            redownloadPage(url, page);
        } else {
            LogTv.d(TAG, "Cache page. url - " + url);
            try {
                // Only errors raised while building and posting the intent reach this catch,
                // because delivery runs later on the main thread.
                Intent cast = createIntent(content);
                sendIntent(cast);
            } catch (Exception e) {
                e.printStackTrace();
                LogTv.e(TAG, "brocken page in cache. Redownload");
                redownloadPage(url, page);
            }
        }
    }

    private void redownloadPage(String url, Bundle parent) {
        // Clearing the stored ETag stops the server from answering 304 again, which would lead
        // back to the same cached entry. The pending entry is not removed, so the new task
        // finishes under it; GET and POST settings come from the wrapper, defaulting to 2 and 0.
        CachingHeaders.Get().setTag(url, null); // removing etag
        submitNewTask(url, parent.getInt(INTENT_KEY_PARAMS_GET, 2), parent.getInt(INTENT_KEY_PARAMS_POST, 0), true, false);
    }

    @Override
    public void onNeedAuth(String url, String parentUrl) {
        LogTv.d(TAG, url);
        submitNewAuthTask(url, parentUrl);
    }

    @Override
    public void onNeedUserAuth(String url, String baseUrl, String message) {
        LogTv.d(TAG, "Received user auth task: " + url);

        // Asks the UI for user credentials; the base URL and server message travel as extras under
        // baseUrl and EXTRA_TITLE.
        Intent intent = new Intent(".user_auth");
        intent.putExtra(INTENT_KEY_URL, url);
        intent.putExtra("baseUrl", baseUrl);
        intent.putExtra(Intent.EXTRA_TITLE, message);
        sendIntent(intent);
    }

    @Override
    public void redirect(String redirectURl, String parentUrl) {
        // Moves the parent's pending entry, with its creation time and extras, to the redirect
        // URL. If the parent had no entry, put gets a null task and records the current time with
        // no extras. If the redirect URL is already pending, put returns false, nothing is
        // submitted and the parent entry is already gone.
        if (mTasksTime.put(redirectURl, mTasksTime.remove(parentUrl))) {
            LogTv.d(TAG, "Recieve redirect load url task: " + redirectURl);
            submitNewTask(redirectURl, 2, 0, false, false);
        }
    }

    @Override
    public void onAuthResult(String message, boolean result, String requestUrl) {
        LogTv.d(TAG, "on auth result. status - ", result, ". message - ", message, ". parenturl - ", requestUrl);
        // A successful auth re-requests the original URL with GET params 2, POST params 0 and no
        // forced download.
        if (result) {
            submitNewTask(requestUrl, 2, 0, false, false);
        } else {
            sendFailure(message, requestUrl);
        }
    }

    /**
     * Delivery happens in two stages on the main thread. sendBroadcastSync runs the local
     * receivers before it returns, and the action is read only after that. A local receiver that
     * clears the action therefore stops the ordered broadcast, which is sent only to this package
     * with the app-name category.
     */
    private void sendIntent(final Intent intent) {
        if (intent != null) {

            mMainHandler.post(new Runnable() {

                @Override
                public void run() {
                    LogTv.d(TAG, "Send intent.First Action: ", intent.getAction(), ".Intent - ", intent.hashCode());
                    mLocalBroadcast.sendBroadcastSync(intent);
                    String action = intent.getAction();
                    LogTv.d(TAG, "On local handled Intent - ", intent.hashCode(), ". Action - ", action);
                    if (!TextUtils.isEmpty(action)) {
                        intent.addCategory(mCategory);
                        intent.setPackage(mContext.getPackageName());
                        mContext.sendOrderedBroadcast(intent, null);
                    }
                }
            });

        }

    }

    /**
     * Empty URLs and URLs already pending are dropped without a reply. Otherwise the extras are
     * stored with the current time, and the request is answered from the cache or from a new task.
     */
    private void recieveUrlTask(String url, boolean forceDownload, boolean useCache, int usesParamsGet, int usesParamsPost, boolean sendOnly,
            Bundle extraParams, String cookie, int requestType) {
        LogTv.d(TAG, "recieving url task - ", url);
        if (!TextUtils.isEmpty(url) && mTasksTime.put(url, extraParams)) {
            if (useCache) {
                Bundle temp = mCache.getByUrl(url);

                onCachedPageRecieved(temp, url);
            } else {
                submitNewTask(url, usesParamsGet, usesParamsPost, forceDownload, sendOnly, cookie, requestType);
            }
        }
    }

    /**
     * CHANNELS and VAST are added as root parsers and the others as page parsers. AUTHENTICATE and
     * WEBVIEW get a null parent URL here, while the auth-result parser binds them to the request
     * being authorised.
     */
    private ItemParser initParser() {
        PagesParserResponse ppr = new PagesParserResponse();
        ppr.addRootParser(CHANNELS, new PageParserCastsRoot(this));
        ppr.addPageParser(ADS, new PageParserAdvertisement(this));
        ppr.addPageParser(BROADCASTS, new PageParserCasts(this));
        ppr.addPageParser(BROADCAST, new PageParserCastDescription(this));
        ppr.addPageParser(ACCOUNT, new PageParserAccount(this));
        ppr.addPageParser(MARKET, new PageParserMarket(this));
        ppr.addPageParser(CONTENT, new PageParserContent(this));
        ppr.addPageParser(SUBSCRIPTION, new PageParserSubscription(this));
        ppr.addPageParser(VIDEO_DETAILS, new PageParserVideoDetails(this));
        ppr.addPageParser(SUBSCRIPTIONS_PAGE, new PageParserSubscriptions(this));
        ppr.addPageParser(CHANNEL, new PageParserChannel(this));
        ppr.addPageParser(SEARCH, new PageParserSearch(this));
        ppr.addPageParser(REDIRECT, new PageParserRedirect(this));
        ppr.addPageParser(STREAMS, new PageParserStreams(this));
        ppr.addPageParser(STREAM, new PageParserStream(this));
        ppr.addPageParser(RESULT, new PageParserResult(this));
        ppr.addPageParser(MESSAGE, new PageParserMessage(this));
        ppr.addPageParser(FORBIDDEN, new PageParserForbidden(this));
        ppr.addPageParser(DEVICES, new PageParserDevices(this));
        ppr.addPageParser(VIDEOS, new PageParserVideos(this));
        ppr.addPageParser(VOD, new PageParserVodChannel(this));
        ppr.addRootParser(VAST, new PageParserAdVast(this));
        ppr.addPageParser(AUTHENTICATE, new PageParserAuthenticate(this, null));
        ppr.addPageParser(WEBVIEW, new PageParserAuthWebView(this, null));
        return ppr;
    }

    /**
     * A fresh instance is built for each XmlAuthTask, so each auth reply is tied to its own
     * parentUrl.
     */
    private ItemParser initAuthResultParser(String parentUrl) {
        PagesParserResponse ppr = new PagesParserResponse();
        ppr.addPageParser(FORBIDDEN, new PageParserForbidden(this));
        ppr.addPageParser(AUTHENTICATE, new PageParserAuthenticate(this, parentUrl));
        ppr.addPageParser(RESULT, new PageParserAuthResult(this, parentUrl));
        ppr.addPageParser(WEBVIEW, new PageParserAuthWebView(this, parentUrl));
        ppr.addPageParser(MESSAGE, new PageParserMessage(this));
        return ppr;
    }

    /**
     * The short form passes no cookie and request type -1.
     */
    private void submitNewTask(String url, int paramsSetGet, int paramsSetPost, boolean forceDownload, boolean sendOnly) {
        submitNewTask(url, paramsSetGet, paramsSetPost, forceDownload, sendOnly, null, -1);
    }

    /**
     * Routing is checked in this order. A broadcasts.xml URL goes to mCastsLoader as
     * XmlDownloadTask even when sendOnly or a cookie is set. Otherwise POST params 1 start an auth
     * task with the account URL as parent. Otherwise sendOnly, then a non-empty cookie, chooses
     * the task class.
     */
    private void submitNewTask(String url, int paramsSetGet, int paramsSetPost, boolean forceDownload, boolean sendOnly, String cookie,
            int requestType) {

        try {
            if (url.contains(BROADCASTS_TEMPLATE)) {
                mCastsLoader.submit(new XmlDownloadTask(url, paramsSetGet, paramsSetPost, forceDownload, requestType));
            } else {
                if (paramsSetPost == 1) {
                    submitNewAuthTask(url, Application.getAppResources().getString(R.string.account_xml_url));
                } else {
                    Download task = null;
                    if (sendOnly) {
                        task = new SendOnlyDownloadTask(url, paramsSetGet, paramsSetPost, requestType);
                    } else if (!TextUtils.isEmpty(cookie)) {
                        task = new XmlDownloadTaskCookie(url, cookie, paramsSetGet, paramsSetPost, forceDownload, requestType);
                    } else {
                        task = new XmlDownloadTask(url, paramsSetGet, paramsSetPost, forceDownload, requestType);
                    }

                    // The lookup uses the cache name of url, so POST params stored under any form
                    // of the URL that has the same cache name are found.
                    @SuppressWarnings("unchecked")
                    Map<String, String> postParams = (Map<String, String>) mTasksTime.getExtraParam(url, EXTRAS_KEY_POST_PARAMS);
                    if (postParams != null) {
                        task.HttpPostParams().putAll(postParams);
                    }

                    // Send-only tasks use their own pool, so fire-and-forget calls never wait
                    // behind page downloads.
                    if (sendOnly) {
                        mWithoutResExecutor.submit(task);
                    } else {
                        mDownloadExecutor.submit(task);
                    }
                }
            }
        } catch (Throwable e) {
            LogTv.e(TAG, e.getMessage());
            e.printStackTrace();
        }

    }

    private void submitNewAuthTask(String url, String parentUrl) {
        try {
            LogTv.d(TAG, "Submit new Auth Task url: " + url);
            // Auth tasks share the cached pool with ordinary downloads and always send POST
            // parameters (flag 1).
            mDownloadExecutor.submit(new XmlAuthTask(url, 1, parentUrl));
        } catch (Throwable e) {
            LogTv.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * shutdownNow interrupts running downloads of both pools and discards queued ones.
     */
    public void onDestroy() {
        mDownloadExecutor.shutdownNow();
        mCastsLoader.shutdownNow();
    }

    /**
     * Downloads an auth page with GET params 2 and request type -1, and parses the reply with its
     * own parser bound to the request being authorised.
     */
    private final class XmlAuthTask extends Download {

        private final ItemParser mAuthParser;

        /**
         * @param url - page authorization 
         * @param usesParamsPost - отправлять параметры post 
         */
        public XmlAuthTask(String url, int usesParamsPost, String parentUrl) {
            super(url, 2, usesParamsPost, -1);
            mAuthParser = initAuthResultParser(parentUrl);
        }

        @Override
        protected int OnDownloadComplete(URI requestURI, int httpStatus, HttpResponse source, InputStream content) throws IOException {
            LogTv.d(TAG, "On Auth complete status code : " + httpStatus + ". url: " + m_url);
            try {
                
                // Unlike page downloads, 304 with a body is parsed here; 204 is ignored quietly
                // and any other status sends the failure message.
                if ((httpStatus == HttpURLConnection.HTTP_OK || httpStatus == HttpURLConnection.HTTP_NOT_MODIFIED) && content != null) {
                    SAXPageParser parser = new SAXPageParser(mAuthParser, content, m_url);
                    parser.run();
                } else {
                    if (httpStatus != HttpURLConnection.HTTP_NO_CONTENT) {
                        sendFailure(mDownloadFailureMessage, m_url);
                    }
                }
                
            } catch (Exception ignore) {
                sendFailure(mDownloadFailureMessage, m_url);
            } finally {
                // The entry under the auth URL is removed whatever the outcome, before the base
                // class sees the response.
                mTasksTime.remove(m_url);
            }

            int res = super.OnDownloadComplete(requestURI, httpStatus, source, content);
            // After the base handling, the cookie string stored under AUTH_COOKIES for the request
            // host is copied into the AUTH_COOKIE preference.
            String auth_cookie  = PreferenceUtil.getCookieString("AUTH_COOKIES", requestURI.getHost());
            PreferenceUtil.setString("AUTH_COOKIE", auth_cookie);
            LogTv.d(TAG, "set auth cookie");
            return res;

        }
    }

    /**
     * Goes through createIntent, so it consumes the pending entry for requestUrl and applies its
     * extras. A request whose extras set respAction therefore gets its failure under that action
     * instead of the message filter.
     */
    public void sendFailure(String errorMessage, String requestUrl) {
        LogTv.d(TAG, "send failure - " + errorMessage);
        Bundle bb = new Bundle();
        bb.putString(INTENT_KEY_URL, requestUrl);
        bb.putString(KEY_MESSAGE, errorMessage);
        bb.putString(KEY_INTENT_FILTER, INTENT_FILTER_MESSAGE);
        Intent intent = createIntent(bb);
        sendIntent(intent);
        
    }

    private final ExecutorService mDownloadExecutor;
    private final ExecutorService mCastsLoader;
    private final ExecutorService mWithoutResExecutor;

    /**
     * Every method first maps the URL through ParcelUtil.GetCacheName, so any forms of a URL that
     * share a cache name share one entry. The synchronized methods guard the map, and the other
     * methods delegate to them.
     */
    private static final class UrlMap {

        /**
         * Holds a pending request's creation time, which never changes, and its request extras,
         * which setExtra creates on first write.
         */
        private static final class DownloadTask {

            private final long time;

            private Bundle extras;

            public DownloadTask(long time, Bundle extras) {
                this.time = time;
                this.extras = extras;
            }

            public void setExtra(String name, String value) {
                if (extras == null) {
                    extras = new Bundle();
                }
                extras.putString(name, value);
            }

            public Object getExtra(String name) {
                return extras == null ? null : extras.get(name);
            }
        }

        private final HashMap<String, DownloadTask> mUrlTime;

        public UrlMap() {
            mUrlTime = new HashMap<String, UrlMap.DownloadTask>();
        }

        public boolean put(String url) {
            return put(url, System.currentTimeMillis(), null);
        }

        public boolean put(String url, Bundle extras) {
            return put(url, System.currentTimeMillis(), extras);
        }

        /**
         * Moves an existing entry's time and extras to a new URL; a null task records a fresh
         * entry with the current time.
         */
        public boolean put(String url, DownloadTask task) {
            return task == null ? put(url) : put(url, task.time, task.extras);
        }

        /**
         * Returns false and stores nothing when the URL has no pending entry.
         */
        public boolean setETag(String url, String etag) {
            return setExtraParam(url, INTENT_KEY_E_TAG, etag);
        }

        /**
         * The first put wins: a duplicate returns false and leaves the existing time and extras as
         * they were.
         */
        public synchronized boolean put(String url, long time, Bundle extras) {
            url = ParcelUtil.GetCacheName(url);
            if (mUrlTime.containsKey(url)) {
                return false;
            } else {
                mUrlTime.put(url, new DownloadTask(time, extras));
                return true;
            }
        }

        public synchronized boolean setExtraParam(String url, String key, String value) {
            url = ParcelUtil.GetCacheName(url);
            DownloadTask task = mUrlTime.get(url);
            if (task != null) {
                task.setExtra(key, value);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns null both when nothing is pending and when the entry has no such extra.
         */
        public synchronized Object getExtraParam(String url, String key) {
            url = ParcelUtil.GetCacheName(url);
            DownloadTask task = mUrlTime.get(url);
            
            return task == null ? null : task.getExtra(key);
            
        }

        public synchronized DownloadTask remove(String url) {
            url = ParcelUtil.GetCacheName(url);
            return mUrlTime.remove(url);
        }

        /**
         * Copies the creation time and every stored extra onto dest, then lets respAction replace
         * dest's action when it is non-empty.
         */
        public void remove(String url, Intent dest) {
            DownloadTask dt = remove(url);
            if (dt != null) {
                dest.putExtra(INTENT_KEY_TASK_CREATE_TIME, dt.time);
                Bundle extras = dt.extras;
                if (extras != null) {
                    dest.putExtras(extras);
                    String action = extras.getString(EXTRAS_KEY_RESPONSE_INTENT_ACTION);
                    if (!TextUtils.isEmpty(action)) {
                        dest.setAction(action);
                    }
                }
            }
        }

        /**
         * Always returns a Bundle, which is empty when nothing was pending or the entry had no
         * extras.
         */
        public Bundle removeTask(String url) {
            Bundle extras = null;
            DownloadTask dt = remove(url);
            if (dt != null) {
                extras = dt.extras;
            }
            if (extras == null) {
                extras = new Bundle();
            }
            return extras;
        }
    }

    /**
     * mUrl keeps the URL as requested. It is used for tracking, cache lookups and parsing, while
     * the URL actually fetched may have app_launch=1 appended.
     */
    private class XmlDownloadTask extends DownloadUsingETag {

        protected final String mUrl;

        /**
         * Downloads an xml page and parses it into a bundle
         * 
         * @param url : URL of xml page
         */
        public XmlDownloadTask(String url, int usesParamsGet, int usesParamsPost, boolean forceDownload, int requestType) {
            mUrl = url;

            if (mIsFirstUrl) {
                if (url.contains("?")) {
                    url += "&" + "app_launch=1";
                } else {
                    url += "?" + "app_launch=1";
                }
                mIsFirstUrl = false;
            }
            // Setup receives the possibly changed URL, while mUrl keeps the original.
            Setup(url, usesParamsGet, usesParamsPost, forceDownload, requestType);
        }

        @Override
        protected int OnDownloadComplete(URI requestURI, int httpStatus, HttpResponse source, InputStream content) throws IOException {
            LogTv.d(TAG, "OnDownload completer status code : ", httpStatus, ". url: ", m_url);
            try {
                if (httpStatus == HttpURLConnection.HTTP_OK && content != null) {
                    try {
                        // The ETag goes into the pending entry before parsing, so a result built
                        // during parsing carries it.
                        String etag = getETag(source, httpStatus);
                        mTasksTime.setETag(mUrl, etag);

                        mParserLock.lock();

                        SAXPageParser parser = new SAXPageParser(mParser, content, mUrl);
                        parser.run();

                    } finally {
                        mParserLock.unlock();
                        // If the parser has already delivered the page through onPageRecieved, the
                        // entry is gone and this removal does nothing; otherwise it frees the URL
                        // for new requests.
                        mTasksTime.remove(mUrl);
                    }
                } else {
                    // 401/403 replies with a body are parsed for auth instructions, without the
                    // parser lock.
                    if ((httpStatus == HttpURLConnection.HTTP_UNAUTHORIZED || httpStatus == HttpURLConnection.HTTP_FORBIDDEN)
                            && content != null) {
                        try {
                            SAXPageParser parser = new SAXPageParser(mNeedAuthParser, content, mUrl);
                            parser.run();

                        } finally {
                            mTasksTime.remove(mUrl);
                        }
                    } else if (httpStatus != HttpURLConnection.HTTP_NOT_MODIFIED && httpStatus != HttpURLConnection.HTTP_NO_CONTENT) {
                        sendFailure(mDownloadFailureMessage, mUrl);
                    } else {
                        // 304 sends the cached copy through onCachedPageRecieved, which either
                        // sends it (removing the entry) or downloads it again with the ETag
                        // cleared; 204 just drops the entry and sends nothing.
                        if (httpStatus != HttpURLConnection.HTTP_NO_CONTENT) {
                            // 304: page is unchanged, take it from the cache
                            LogTv.d(TAG, "read from cache. url - " + mUrl);
                            Bundle temp = mCache.getByUrl(mUrl);
                            onCachedPageRecieved(temp, mUrl);
                        } else {
                            mTasksTime.remove(mUrl);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendFailure(mDownloadFailureMessage, mUrl);
            }

            // The base class handles the response after this code, for every status.
            return super.OnDownloadComplete(requestURI, httpStatus, source, content);
        }
    }

    /**
     * Sends a request whose reply is not parsed; on completion it only clears the pending entry so
     * the URL can be sent again.
     */
    private class SendOnlyDownloadTask extends Download {

        protected final String mUrl;

        public SendOnlyDownloadTask(String url, int usesParamsGet, int usesParamsPost, int requestType) {
            super(url, usesParamsGet, usesParamsPost, requestType);
            mUrl = url;
        }

        @Override
        protected int OnDownloadComplete(URI requestURI, int httpStatus, HttpResponse source, InputStream content) throws IOException {
            mTasksTime.remove(mUrl);
            return super.OnDownloadComplete(requestURI, httpStatus, source, content);
        }
    }

    private final BroadcastReceiver mUrlSend;
    private final BroadcastReceiver mMarketLaunch;

    /**
     * Both receivers listen through LocalBroadcastManager only, so requests must be sent as local
     * broadcasts. Pair each call with unregisterBroadcasts.
     */
    public void registerBroadcasts(Context context) {

        mLocalBroadcast.registerReceiver(mUrlSend, new IntentFilter(mIntentFilterUrlSend));
        mLocalBroadcast.registerReceiver(mMarketLaunch, new IntentFilter(INTENT_FILTER_MARKET_LAUNCH));
    }

    public void unregisterBroadcasts(Context context) {
        mLocalBroadcast.unregisterReceiver(mUrlSend);
        mLocalBroadcast.unregisterReceiver(mMarketLaunch);
    }

    /**
     * Sends a caller-supplied Cookie header and records the reply's Set-Cookie value in the
     * pending entry's extras before the page is parsed, so the value reaches the result intent.
     */
    private final class XmlDownloadTaskCookie extends XmlDownloadTask {
        private static final String SET_COOKIE = "Set-Cookie";

        private static final String COOKIE = "Cookie";

        private final String mCookieRequest;

        /**
         * Downloads an xml page with the given cookie and parses it into a bundle
         * 
         * @param url : URL of xml page
         */
        public XmlDownloadTaskCookie(String url, String cookie, int usesParamsGet, int usesParamsPost, boolean forceDownload, int requestType) {
            super(url, usesParamsGet, usesParamsPost, forceDownload, requestType);
            mCookieRequest = cookie;
        }

        @Override
        protected HttpRequestBase GetHttpRequest() throws IOException {
            HttpRequestBase req = super.GetHttpRequest();
            // setHeader replaces any Cookie header the base request already set.
            req.setHeader(COOKIE, mCookieRequest);
            return req;
        }

        @Override
        protected int OnDownloadComplete(URI requestURI, int httpStatus, HttpResponse source, InputStream content) throws IOException {
            try {
                // If the reply has no Set-Cookie header, getFirstHeader returns null and the
                // exception is logged; the parent handling still runs.
                String cook = source.getFirstHeader(SET_COOKIE).getValue();
                if (!TextUtils.isEmpty(cook)) {
                    mTasksTime.setExtraParam(mUrl, INTENT_KEY_COOKIE, cook);
                }
            } catch (Exception e) {
                LogTv.e(TAG, e);
            }
            return super.OnDownloadComplete(requestURI, httpStatus, source, content);
        }
    }
}
