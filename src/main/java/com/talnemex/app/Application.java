/*
 * Serves as the app's process-wide Application. At startup it reads display and feature settings
 * from resources and builds the user agent, an optional proxy, one shared HTTP client and three
 * query parameter sets (generic, authorization, advertisements), which the rest of the app reads
 * through getters and AddParams. onCreate fixes the order: config first, then user agent, proxy
 * and subscriber id, then the parameter sets that embed them, and last the client, which reads the
 * user agent and proxy back through getInstance. Cookies are copied both ways between that client
 * and the WebView, and a usage history stored as a parcel decides when a rating prompt may appear.
 */
package com.talnemex.app;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Parcel;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talnemex.R;
import com.talnemex.baselib.app.ApplicationSupportBase;
import com.talnemex.baselib.prefs.RegistrationUtils;
import com.talnemex.tv.market.ui.MarketUiFactory2;
import com.talnemex.utils.BundlesCache;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.DeviceType;
import com.talnemex.utils.Email;
import com.talnemex.utils.Gender;
import com.talnemex.utils.Images;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.LruBundlesCache;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.PermissionUtil;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.talnemex.utils.dialogs.DialogParentalLock;
import com.talnemex.utils.http.GetParams;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class Application extends ApplicationSupportBase {

	/**
	 * Returns the base class's theApp cast to this type; createHttpClient uses it to read the user
	 * agent and proxy, so those must be set before the client is built.
	 */
	public static Application getInstance()
	{
		return (Application)theApp;
	}

	
	/**
	 * Build-time settings read from resources in one pass. It is a non-static inner class because
	 * the constructor calls the enclosing Application's getResources(), so it can only be built
	 * once an Application instance exists; onCreate builds it and keeps it in the static
	 * m_configParams.
	 */
	public class ConfigParams
	{
		public final	String				app_name;
		public final	String				config_user_agent;
		public final	String				config_proxy;
		public final	String				config_proxy_port;
		public final	String				config_platform;
		public final	String				config_storefront;
		public final	boolean				registration_enabled;
		public final	int					gallery_spacing;
		public final	int 				logo_jump;
		public final	int 				vod_preview_width;
		public final	int 				fullscreen_vod_width;
		public final	int 				preview_width;
		public final	int 				market_category_logo_width;
		public final	int 				market_screenshot_width;
		public final	int 				market_screenshot_height;
		public final	int 				market_details_separator_height;
		public final	int 				banner_height;
		public final	int 				cast_time_width_24;
		public final	int 				cast_time_width_am_pm;
		public final	int 				timetable_begin;
		public final	int 				timetable_end;
		public final	boolean 			is_3d;
		public 	final	boolean				user_rating_enabled;

		public ConfigParams()
		{
			Resources res = getResources();

			app_name = res.getString(R.string.app_name);
			config_user_agent = res.getString(R.string.config_user_agent);
			config_proxy = res.getString(R.string.config_proxy);
			config_proxy_port = res.getString(R.string.config_proxy_port);
			config_platform = res.getString(R.string.config_platform);
			config_storefront = res.getString(R.string.config_storefront);
			registration_enabled = res.getBoolean(R.bool.registration_enabled);
			// getDimension returns a float pixel value that the cast truncates, while
			// getDimensionPixelSize rounds, so a fractional dimension can come out one pixel apart
			// depending on which style a field uses.
			gallery_spacing = (int) res.getDimension(R.dimen.gallery_spacing);
			logo_jump = res.getDimensionPixelSize(R.dimen.logo_jump);
			vod_preview_width = res.getDimensionPixelSize(R.dimen.vod_width);
			fullscreen_vod_width = (int)res.getDimension(R.dimen.fullscreen_vod_width);
			preview_width = (int)res.getDimension(R.dimen.preview_width);
			market_category_logo_width = res.getDimensionPixelSize(R.dimen.market_category_logo_width);
			market_screenshot_width = res.getDimensionPixelSize(R.dimen.market_screenshot_width);
			market_screenshot_height = res.getDimensionPixelSize(R.dimen.market_screenshot_height);
			market_details_separator_height = res.getDimensionPixelSize(R.dimen.market_details_separator_height);
			banner_height = (int)res.getDimension(R.dimen.banner_height);
			cast_time_width_24 = res.getDimensionPixelSize(R.dimen.cast_time_width_24);
			cast_time_width_am_pm = res.getDimensionPixelSize(R.dimen.cast_time_width_am_pm);
			timetable_begin = res.getInteger(R.integer.timetable_begin);
			timetable_end = res.getInteger(R.integer.timetable_end);
			// The resource is an integer flag, and any non-zero value means true.
			is_3d = (res.getInteger(R.integer.is_3d) != 0);
			user_rating_enabled = false;
		}
	};

	/**
	 * Created in onCreate and shared statically; getMarketUiFactory2 returns null before that.
	 */
	protected static MarketUiFactory2 mUiFactory2;

	/**
	 * The single HTTP client for the process, built at the end of onCreate; getHttpClient and the
	 * cookie methods all work on it.
	 */
	protected static	DefaultHttpClient	m_httpClient;
	/**
	 * Starts true, so NeedToUpdateAccount reports true exactly once per Application instance.
	 */
	private				boolean				m_needToUpdateAccount = true;
	private static		ConfigParams		m_configParams;
	private				long				mAdXmlResponseTime = 0;
	/**
	 * Static, yet reset to true on every onCreate, so each process start begins with the start
	 * advertisement enabled.
	 */
	private	static		boolean				m_bShowStartAdv;
	
	private static final String TAG = "Application";

	private static final String
			STR_ADV_DUBUG = "adv_debug"
		,	STR_HLS_ENABLED = "hls_enabled";

	private static final String
			PARAM_LOCATION = "location";
	
	private static final String 
		PARAM_ADV_WIDTH = "adbanner_width",
		PARAM_ADV_HEIGHT = "adbanner_height";
	
	/**
	 * Queue of the thread running onCreate, which for an Application is the main thread;
	 * AddIdleHandler adds handlers to it.
	 */
	protected MessageQueue					m_mainQueue;

	/**
	 * Built by fillParams; AddParams copies from one of them, chosen by type number.
	 */
	protected GetParams						m_paramsGeneric;
	protected GetParams						m_paramsAuthorization;
	protected GetParams						m_paramsAdvertisements;
	protected ArrayList<NameValuePair>[]	m_Params;
	private int								m_nAdvWidth;
	private int								m_nAdvHeight;
	protected AdCacheManager				m_adCacheManager;


	public static final String				KEY_INTENT_PUSH = "app_push_bundle";


	protected Account						m_account;

	protected String						m_userAgent;
	protected HttpHost						m_proxy;
	/**
	 * Line number and subscriber id are read only when READ_PHONE_STATE is granted and stay null
	 * otherwise. When m_imsi is present, it is sent as oid in all three parameter sets.
	 */
	protected String						m_msisdn;
	protected String						m_imsi;
	private static final String 
		PREF_MSISDN = "msisdn",
		PREF_IMSI = "imsi",
		PREF_PLAY_COMPAIGN = "playStoreCompaign";
	

	/**
	 * Device-name fragments from mpeg4_only_devices, checked by isH264Supported against the
	 * lower-cased Build.DEVICE.
	 */
	protected						String[] mMpeg4Devices;

	/**
	 * Set on the first authorization request and kept, so the market parameter is added only once
	 * per process.
	 */
	protected						String mCompaign;
	
	protected PlaybackPositions		m_vodPositions;

	
	private static final String
		FILE_NAME_STAT = "usageStatistic3";

	private static final int
		MIN_USAGE_DAYS = 1;


	/**
	 * At most ten per-day entries, oldest first; null means rating statistics are off.
	 */
	protected List<UsageStatistics> m_UsageStat;
	/**
	 * Time of the last rating prompt in milliseconds; a saved zero marks statistics as disabled.
	 */
	protected long							m_LastAskTime;

	private static final long
		  STATISTIC_PERIOD = 0
		, SILENT_PERIOD =    120000;	// in mills, 2 mins


	/**
	 * Builds the shared client with 60-second connect and read timeouts, circular redirects
	 * allowed, the ASCII-only user agent, and the configured proxy if any. Plain sockets serve
	 * port 80 and the default SSL factory serves 443, behind a thread-safe connection manager so
	 * many threads can share one client.
	 */
	private	static	DefaultHttpClient createHttpClient()
	{
		ConnectionKeepAliveStrategy myStrategy = new ConnectionKeepAliveStrategy() {
			
			// Uses the server's Keep-Alive timeout, given in seconds and converted to
			// milliseconds, so timeout=5 yields 5000. If there is no usable timeout element,
			// including one with a non-numeric value, the connection is kept for 30000 ms.
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
				long keepAlive = 30 * 1000;
			     while (it.hasNext()) {
			         HeaderElement he = it.nextElement();
			         String param = he.getName();
			         String value = he.getValue();
			         if (value != null && param.equalsIgnoreCase("timeout")) {
			             try {
			                 return Long.parseLong(value) * 1000;
			             } catch(NumberFormatException ignore) {
			             }
			         }
			     }
			     return keepAlive;
			}
		};
		
		
        HttpParams params = new BasicHttpParams();

		String userAgent = Application.getInstance().getUserAgent();
        params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        params.setBooleanParameter("http.protocol.allow-circular-redirects", true);
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        // Read through getInstance, so m_proxy must be set before this runs; null means direct
        // connections.
        HttpHost proxy = Application.getInstance().GetProxy();
        if(proxy != null)
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry =	new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();

        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        
       DefaultHttpClient httpclient = new DefaultHttpClient(cm, params);
       httpclient.getCookieStore().getCookies();
       httpclient.setKeepAliveStrategy(myStrategy);
       
       
       return httpclient;
		
	}

    /**
     * Returns the client built in onCreate, or null before onCreate has run.
     */
    @Override
	public synchronized DefaultHttpClient getHttpClient()
	{
		return m_httpClient;
	}

	/**
	 * This method synchronizes the cookies stored in httpclient CookieStore with the cookies shared by webkit
	 * The CookieSyncManager must be instantiated before the webkit jobs any request.
	 */
    @SuppressWarnings("deprecation")
	@Override
	public synchronized void syncCookieStore(final Context ctx)
	{
		// A null context falls back to the application context.
		CookieSyncManager.createInstance( ctx == null ? getApplicationContext() : ctx);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		CookieStore httpCookieStore = m_httpClient.getCookieStore();
		// The client's store is locked while it is read, so changes from other threads can't
		// interleave with the copy.
		synchronized (httpCookieStore) {
			// drop expired cookies
			httpCookieStore.clearExpired( new Date());
			// get cookies from session
			List<Cookie> cookies = httpCookieStore.getCookies();

			cookieManager = CookieManager.getInstance();
			if (cookies != null) {
				try {
					for (Cookie cookie : cookies) {
						// Only name, value and domain are passed to the WebView; the path, expiry
						// and secure flag of the client cookie are not carried over.
						String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
						cookieManager.setCookie( cookie.getDomain(), cookieString);
					}
					// The sync runs once, after all cookies are set. An exception from any cookie
					// stops the rest of the copy but is only printed, so the caller never sees it.
					CookieSyncManager.getInstance().sync();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Clears three stores: the cookies kept in preferences, the WebView cookie manager and the
	 * HTTP client's store. It then syncs the WebView side so the removal is persisted.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public synchronized void clearCookies(final Context ctx)
	{
		PreferenceUtil.clearCookies();
		CookieSyncManager.createInstance( ctx == null ? getApplicationContext() : ctx);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieStore httpCookieStore = m_httpClient.getCookieStore();
		httpCookieStore.clear();
		CookieSyncManager.getInstance().sync();

	}

	/**
	 * Copies the cookies the WebView holds for the URL in strCookies into the HTTP client, the
	 * reverse of syncCookieStore. The header is split on semicolons and each piece at its first
	 * equals sign, so a=1; b=x=y gives a with 1 and b with x=y, and pieces without an equals sign
	 * are skipped. Each cookie's domain is the URL's host, or the raw argument when it has none.
	 */
	public synchronized void getCookieFromWebView(String strCookies)
	{
		// get cookies from web view
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(strCookies);
		if (cookies == null)
			return;

		CookieStore httpCookieStore = m_httpClient.getCookieStore();

		// build cookie objects from array of strings
		String[] arrayCookies = cookies.split(";");
		String host = Uri.parse(strCookies).getHost();
		for(String strCookie : arrayCookies)
		{
			String[] cookieComponents = strCookie.trim().split("=", 2);
			if(cookieComponents.length == 2)
			{
				String value = "";
				String name = cookieComponents[0];
				if(cookieComponents.length>1)
					value = cookieComponents[1];
				BasicClientCookie cookie = new BasicClientCookie(name, value);
				cookie.setDomain(host != null ? host : strCookies);
				synchronized (httpCookieStore) {
					httpCookieStore.addCookie(cookie);

				}
			}
		}
	}

	public final static Resources getAppResources()
	{
		return theApp.getResources();
	}

	/**
	 * Returns a new empty cache on every call, so nothing is shared between callers; getLruCache
	 * likewise returns a fresh instance bounded by maxSize.
	 */
	public BundlesCache getParcelCache() {
        return new BundlesCache();
    }

    public LruBundlesCache getLruCache(int maxSize) {
        return new LruBundlesCache(maxSize);
    }

	public MarketUiFactory2 getMarketUiFactory2() {
		return mUiFactory2;
	}

	@Override
    public Email getEmail() {
        final String email = RegistrationUtils.getEmailSummary(mSharedPreferences, getResources());
        return Email.parse(email);
    }

	@Override
    public String getBirthday() {
        // A missing birthday becomes an empty string rather than null, which fillAuthParams and
        // fillAdvertisementsParams rely on when they call replace on it.
        final String bb = RegistrationUtils.getBirthdayServerFormat(mSharedPreferences, getResources());
        return bb != null ? bb : "";
    }

	@Override
    public Gender getGender() {
        final String gender = mSharedPreferences.getString( getResources().getString(R.string.preferences_gender), null);
        return Gender.parse(gender);
    }

	/**
	 * These config getters read m_configParams, so they are valid only after onCreate has built
	 * it.
	 */
	@Override
	public String getAppName() {
		return m_configParams.app_name;
	}

	@Override
	public String getStoreFront() {
		return m_configParams.config_storefront;
	}

    @Override
	public String getPlatform() {
		return m_configParams.config_platform;
	}
    
    public final PlaybackPositions GetPlaybackPositions()
    {
    	return m_vodPositions;
    }

	
	public final AdCacheManager getAdCacheManager()
	{
		return m_adCacheManager;
	}

	/**
	 * Non-positive times give an empty string; other times are shown as a numeric date plus time
	 * in the device's locale format.
	 */
	public String formatDateTimeForVod(long dtmDate)
	{
		if(dtmDate <= 0)
			return "";
		return DateUtils.formatDateTime(getApplicationContext(),dtmDate,DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
	}

	/**
	 * Reduces m_userAgent to ASCII. The text is encoded as UTF-8 and those bytes are decoded as
	 * US-ASCII, which turns every byte above 0x7F into a replacement character; the regex then
	 * turns each of those into a question mark. A two-byte UTF-8 letter therefore ends up as two
	 * question marks.
	 */
	@Override
    public String getUserAgent()
	{
        byte[] ss = null;
        try {
            ss = m_userAgent.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            LogTv.e(this, ignored);
        }
        try {
            return new String(ss, "US-ASCII").replaceAll("[^\\x00-\\x7F]", "?");
        } catch (UnsupportedEncodingException ignored) {
            return new String(ss);
        }
	}
	
	public final HttpHost GetProxy()
	{
		return m_proxy;
	}

	/**
	 * This setter and addAdvertisementParam do nothing until fillParams has created
	 * m_paramsAdvertisements.
	 */
	@Override
	public void setLocationForAdvertisment(String strLocationName)
	{
		if(m_paramsAdvertisements != null)
			m_paramsAdvertisements.add(PARAM_LOCATION, strLocationName);
	}
	
	@Override
	public void addAdvertisementParam(String name, String value)
	{
		if(m_paramsAdvertisements != null)
			m_paramsAdvertisements.add(name, value);
	}

	@Override
	public String getUserAgreementPath()
	{
		// Null when ApplicationInit holds no account bundle.
		Bundle account = ApplicationInit.getAccount();
		return account != null ? account.getString("agreement_path") : null;
	}

	/**
	 * Replaces both banner size parameters only when both values are positive and at least one
	 * differs from the stored size. For example, after startup on a 1080 by 1920 screen, (320, 50)
	 * replaces both, a repeat of (320, 50) changes nothing, and (0, 50) is ignored. Unlike the
	 * other advertisement setters it has no null check, so fillParams must have run first.
	 */
	public void setAdvSize(int aWidth, int aHeight)
	{
		if(aWidth > 0 && aHeight > 0 &&
				(aWidth != m_nAdvWidth || aHeight != m_nAdvHeight))
		{
			m_paramsAdvertisements.replace(PARAM_ADV_WIDTH, String.valueOf(aWidth));
			m_paramsAdvertisements.replace(PARAM_ADV_HEIGHT, String.valueOf(aHeight));
			m_nAdvWidth = aWidth;
			m_nAdvHeight = aHeight;
		}
	}
	
	public String getAdsServer(){
		String adsServer = mSharedPreferences.getString("AdsServer", null);
		return adsServer;
	}

	public void setAdsServer(String adsServer){
		mSharedPreferences.edit().putString("AdsServer", adsServer).commit();
	}

	public long getAdXmlResponseTime()
	{
		return mAdXmlResponseTime;
	}
	
	public void setAdXmlResponseTime(long aTime)
	{
		mAdXmlResponseTime = aTime;
	}

    /**
     * Sends the push registration id to baseUrl, but only when both are non-empty. The id is
     * appended with & when the URL already has a query and with ? otherwise, so base?x=1 becomes
     * base?x=1&gcm=1&registration_id= followed by the id. The request goes out as a local
     * broadcast to whichever receiver handles .page_send_url, marked send-only with getPar 1 and
     * postPar 0.
     */
    @Override
	public void registerOnPushServer(String baseUrl)
	{
		if (!TextUtils.isEmpty(baseUrl))
		{	
			String regId = PreferenceUtil.getString( "regId", "");
			if (!TextUtils.isEmpty(regId))
			{
				baseUrl = baseUrl+ (baseUrl.contains("?") ? "&gcm=1&registration_id=" : "?gcm=1&registration_id=") + regId;
				{
					final Intent sendIntent = new Intent(".page_send_url");

					sendIntent.putExtra("url", baseUrl);
					sendIntent.putExtra("sendOnly", true);	// does not need results
					sendIntent.putExtra("getPar", 1);
					sendIntent.putExtra("postPar", 0);
					
					getLocalBroadcastManager().sendBroadcast(sendIntent);
				}
			}
		}
	}
	
	public boolean isAdvDubugEnabled()
	{
		return mSharedPreferences.getBoolean(STR_ADV_DUBUG, false);
	}
	
	public void setAdvDubug(boolean bEnabled)
	{
		mSharedPreferences.edit().putBoolean(STR_ADV_DUBUG, bEnabled).commit();
	}
	
	/**
	 * HLS is a three-state preference: 1 means enabled, 0 means disabled, and a missing key (read
	 * as -1) or any other value means neither. Both isHlsEnabled and isHlsDisabled return false
	 * until setHls stores 0 or 1.
	 */
	public boolean isHlsEnabled()
	{
		return mSharedPreferences.getInt(STR_HLS_ENABLED, -1) == 1;
	}
	
	public boolean isHlsDisabled()
	{
		return mSharedPreferences.getInt(STR_HLS_ENABLED, -1) == 0;
	}

	public void setHls(int bEnable)
	{
		mSharedPreferences.edit().putInt(STR_HLS_ENABLED, bEnable).commit();
	}

	public boolean ShowStartAdv()
	{
		return m_bShowStartAdv;
	}
	
	public void ShowStartAdv(boolean bShow)
	{
		m_bShowStartAdv = bShow;
	}

	public boolean isRegistered() {
        return RegistrationUtils.isRegistrationValid(this);
    }
	
	/**
	 * The codec and protocol getters return fixed values that do not depend on the device.
	 */
	public String GetVideoCodec()
	{
		return "h264";
	}
	
	public String GetAudioCodec()
	{
		return "mp4a";
	}
	
	public String GetProtocol()
	{
		return "rtsp";
	}

	public static ConfigParams GetConfigParams()
	{
		return m_configParams;
	}


	/**
	 * Returns false when the lower-cased Build.DEVICE contains any fragment from
	 * mpeg4_only_devices. The match is a substring test, so a fragment ab also matches abc. An
	 * empty device name skips the loop and counts as supported.
	 */
	public boolean isH264Supported()
	{
		String strDevice = Build.DEVICE.toLowerCase();
        if(!TextUtils.isEmpty(strDevice))
        {
        	for(int i = 0; i < mMpeg4Devices.length; i++)
        	{
        		if(strDevice.contains(mMpeg4Devices[i]))
        		{
        			return false;
        		}
        	}
        }
		
		return true;
	}
	
	/**
	 * Adds a duration to today's entry, creating the entry if needed, and saves the whole history.
	 * Days are compared through UsageStatistics.getDateToLong on a GMT calendar. The list is
	 * trimmed before the lookup, so with ten entries the oldest is dropped even when today's entry
	 * already exists, and the list never exceeds ten. Does nothing while statistics are off.
	 */
	public void addToStatistics(long nDuration, boolean bHttpStr)
	{
		if(m_UsageStat == null)
		{
			return;
		}
		
		if(m_UsageStat.size() >= 10)
		{
			m_UsageStat.remove(0);
		}
		
		final GregorianCalendar todayCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		long curDate = UsageStatistics.getDateToLong(todayCal);
		
		for(UsageStatistics st :  m_UsageStat)
		{
			if(st.getDate() == curDate)
			{
				st.add(nDuration, bHttpStr);
				SaveStatistic();
				return;
			}
		}
		
		// new statistic day
		UsageStatistics st = new UsageStatistics();
		st.add(nDuration, bHttpStr);
		m_UsageStat.add(st);
		SaveStatistic();
	}
	
	/**
	 * Returns false while statistics are off, within SILENT_PERIOD of the last prompt, or when the
	 * history is empty. Otherwise it needs at least MIN_USAGE_DAYS entries reporting hard usage.
	 * The span is the gap between the first and last entry dates divided by 86400000; with
	 * STATISTIC_PERIOD at zero, any span of zero or more passes, so even a single entry (0 - 0 =
	 * 0) is checked.
	 */
	public boolean isHardUsage()
	{
		if(m_UsageStat == null)
		{
			return false;
		}
		
		long curTime = System.currentTimeMillis();
		
		if(curTime - m_LastAskTime < SILENT_PERIOD)
		{
			return false;
		}
		
		if(m_UsageStat.isEmpty())
		{
			return false;
		}
		
		int nCountHardUsageDays = 0;

		long nMinDay = m_UsageStat.get(0).getDate();
		long nMaxDay = m_UsageStat.get(m_UsageStat.size() - 1).getDate();
		
		long dayPeriod = (nMaxDay - nMinDay) / (1000 * 60 * 60 * 24);

		dayPeriod = dayPeriod - STATISTIC_PERIOD;
		if(dayPeriod < 0)
		{
			return false;
		}
		
		for(UsageStatistics st :  m_UsageStat)
		{
			if(st.isHardUsage())
			{
				nCountHardUsageDays++;
			}
		}
		
		return nCountHardUsageDays >= MIN_USAGE_DAYS;
	}
	

	/**
	 * Passing true records now as the last prompt time, which restarts the silent period. Passing
	 * false clears the history and zeroes the time, so the saved file holds only that zero.
	 * Because onCreate reads the list only when the saved time is positive, statistics then stay
	 * off in later runs too.
	 */
	public void enableRateDialog(boolean bEnable)
	{
		// update ask time
		if(bEnable)
		{
			m_LastAskTime = System.currentTimeMillis();
		}
		else
		{
			m_UsageStat = null;			// disable for next parts too
			m_LastAskTime = 0;
		}
		SaveStatistic();
	}
	
	/**
	 * The file holds the last prompt time followed by the typed list when one exists. onCreate
	 * reads them back in the same order, so the two must change together.
	 */
	private void SaveStatistic()
	{
		Parcel ParStat = Parcel.obtain();
		
		ParStat.writeLong(m_LastAskTime);
		if(m_UsageStat != null)
		{
			ParStat.writeTypedList(m_UsageStat);
		}
		
		ParcelUtil.Pack(ParStat, getCacheFile(FILE_NAME_STAT));
		ParStat.recycle();
	}
	
	@Override
    public void onCreate() {
		
		// Built before the superclass setup and before every later step here that reads
		// GetConfigParams(): the user agent fallback, the proxy, the parameter sets and the rating
		// flag.
		m_configParams = new ConfigParams();
		
		super.onCreate();

        if (LogTv.isLogEnabled()) {
            try {
                LogTv.d(this, "*** OnCreate " + getPackageName());
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionName = Util.getVersionName(this) + "(" + String.valueOf(pi.versionCode) + ")";
                LogTv.d(this, "Version - " + versionName);
                LogTv.d(this, "API - " + Build.VERSION.SDK_INT);
                LogTv.d(this, "Release - " + Build.VERSION.RELEASE);
            } catch (PackageManager.NameNotFoundException ignored) {
                ignored.printStackTrace();
            }
        }

        m_mainQueue = Looper.myQueue();

		// Uses a private preferences file named after the package plus _preferences; the email,
		// birthday, gender, HLS, ad-debug and ad-server accessors all read it.
		mSharedPreferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);

        RegistrationUtils.handleOldBirthdayFormat(mSharedPreferences, getResources());

		// When DeviceType gives no user agent, the config template is used instead. It receives,
		// in order, the OS release, the lower-cased language-country pair such as en-us, the model
		// and the display build id.
		m_userAgent = DeviceType.getUserAgent(this);
		if(TextUtils.isEmpty(m_userAgent))
		{
			m_userAgent = String.format(GetConfigParams().config_user_agent, Build.VERSION.RELEASE,
					(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()).toLowerCase(), Build.MODEL, Build.DISPLAY );
		}

        String proxy = GetConfigParams().config_proxy;
		String proxy_port = GetConfigParams().config_proxy_port;
		if(!TextUtils.isEmpty(proxy))
		{
			// An empty port means 80. The port text is trimmed and parsed, so a non-numeric value
			// throws here during startup.
			m_proxy = new HttpHost(proxy, TextUtils.isEmpty(proxy_port) ? 80 : Integer.parseInt(proxy_port.trim()), "http");
		}

		
		// Subscriber data is read before fillParams, which adds m_imsi as oid to the parameter
		// sets. It is also mirrored into preferences.
		if (PermissionUtil.hasPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			if(tm != null)
			{
				m_msisdn = tm.getLine1Number();
				m_imsi = tm.getSubscriberId();
				PreferenceUtil.setString(PREF_IMSI, m_imsi);
				PreferenceUtil.setString(PREF_MSISDN, m_msisdn);
			}
		}
		
		Resources res = getResources();
		mMpeg4Devices = res.getStringArray(R.array.mpeg4_only_devices);

		fillParams();
		
		mUiFactory2 = new MarketUiFactory2();
		
		initDisplaySizePreferences();
		
		// Loads rating statistics from the cache file. An empty file means a first run: the last
		// prompt time is set one SILENT_PERIOD in the past so isHardUsage is eligible at once, and
		// an empty list is started. A stored time of zero leaves m_UsageStat null, which keeps
		// statistics off. The parcel is recycled whichever branch runs.
		if(GetConfigParams().user_rating_enabled)
		{
			Parcel ParStat = ParcelUtil.Unpack(getCacheFile(FILE_NAME_STAT), 65536);
			try
			{
				if(ParStat.dataSize() > 0)
				{
					m_LastAskTime = ParStat.readLong();
					if(m_LastAskTime > 0)
					{
						m_UsageStat = ParStat.createTypedArrayList(UsageStatistics.CREATOR);
					}
				}
				else
				{
					m_LastAskTime = System.currentTimeMillis() - SILENT_PERIOD;
					m_UsageStat = new ArrayList<UsageStatistics>(7);
				}
			}
			finally				
			{
				ParStat.recycle();
			}
		}
		
		m_vodPositions = new PlaybackPositions();
		m_bShowStartAdv = true;
		
		// Built last, because createHttpClient reads the user agent and proxy set above.
		m_httpClient = createHttpClient();
		m_adCacheManager = new AdCacheManager();


        // The digivive flag forces the Scale preference to 0 on every start.
        if (getResources().getBoolean(R.bool.digivive)) {
            PreferenceUtil.setInt("Scale", 0);
        }

	}

	/**
	 * Rebuilds all three parameter sets from scratch, each filled by its own method.
	 * getAuthorizationParams later adds the campaign and login to the authorization set in place.
	 */
	@Override
	public void fillParams()
	{
		super.fillParams();
		
		m_paramsAuthorization =  new GetParams();
		fillAuthParams(m_paramsAuthorization);
		
		m_paramsAdvertisements = new GetParams();
		fillAdvertisementsParams(m_paramsAdvertisements);
		
		m_paramsGeneric = new GetParams();
		fillGenericParams(m_paramsGeneric);
			
	}

	@Override
	public void fillGenericParams(GetParams genericGetParams)
	{

		super.fillGenericParams(genericGetParams);
		
		Resources res = getResources();
		
		DisplayMetrics dm = new DisplayMetrics();
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(dm);
	    
        final int logoSizePx = res.getDimensionPixelSize(R.dimen.logo_width);
        final int marketLogoSizePx = res.getDimensionPixelSize(R.dimen.market_item_logo_width);

        // logo_size holds one size, or two comma-separated sizes when the list and market logo
        // widths differ, for example 96,128.
        String linksize = String.valueOf(logoSizePx);
        if(logoSizePx != marketLogoSizePx)
        {
            linksize += "," + String.valueOf(marketLogoSizePx);
        }
        genericGetParams.add("logo_size", linksize);

        genericGetParams.add("category_logo_size", String.valueOf(GetConfigParams().market_category_logo_width));
		genericGetParams.add("screenshot_size", String.valueOf(GetConfigParams().market_screenshot_width));
		// Uses the shorter display side, so the value is the same in either orientation.
		genericGetParams.add("banner_width",    String.valueOf(Math.min(dm.widthPixels, dm.heightPixels)));
		genericGetParams.add("banner_height",   String.valueOf(GetConfigParams().banner_height));
		genericGetParams.add(Images.createSizeParamAspect(res, R.dimen.gridview_column_width, 0.75f, "c"));
		genericGetParams.add(Images.createSizeParam(res, R.dimen.fullscreen_preview_width, R.dimen.fullscreen_preview_height, ""));
					
		if(!TextUtils.isEmpty(m_imsi))
		{
			genericGetParams.add(new BasicNameValuePair("oid", m_imsi));
		}
	}
	
	@Override
	public void fillAuthParams(GetParams authGetParams)
	{
		super.fillAuthParams(authGetParams);
		
		Resources res = getResources();
		
		// inapp.1 is announced only when the in_app_purchase flag is set and
		// Util.isGooglePlayServicesAvailable returns 0.
		authGetParams.add("features", res.getBoolean(R.bool.in_app_purchase) && (Util.isGooglePlayServicesAvailable(this) == 0)
				? "vod.2;inapp.1"
				: "vod.2");

		authGetParams.add("locale", getLanguage());
		
		if (!TextUtils.isEmpty(m_imsi)) {
			authGetParams.add("oid", m_imsi);
		}

        Email email = getEmail();
        // Dots in the birthday become dashes, so 1.2.3 becomes 1-2-3. Email, birthday and gender
        // are sent together only when all three are valid, never partly.
        String birthday = getBirthday().replace(".","-");
        Gender gender = getGender();

        final boolean isAllUserFieldsValid = email.isValid() && !TextUtils.isEmpty(birthday) && gender.isValid();

        if(isAllUserFieldsValid) {
            authGetParams.add("email", email.toString());
            authGetParams.add("birthday", birthday);
            authGetParams.add("gender", gender.toString());
        }

		// The lock state is captured when the set is filled, so a later change shows only after
		// fillParams runs again.
		authGetParams.add("parent_control", DialogParentalLock.lockIsActive() ? "1" : "0");
	}	
	
	/**
	 * Describes the device for ad requests and also saves the computed device string in
	 * preferences. It records the starting banner size as the full display size, which setAdvSize
	 * later compares against.
	 */
	public void fillAdvertisementsParams(GetParams params) 
	{
		DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        String did = DeviceIdUtils.getDeviceId();
        final String device = DeviceIdUtils.getDevice(dm.widthPixels, dm.heightPixels);
		
		PreferenceUtil.setString("device", device);
		String platform = GetConfigParams().config_platform;
        String locale = getLanguage();
        String sf = GetConfigParams().config_storefront;

        params.add("network_type", DeviceIdUtils.getConnectionType(this));
        params.add("appversion", Util.getVersionNameFull(this));
		params.add("did", did);
		params.add("device", device);
		params.add("android_id", Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
		params.add("platform", platform);
		params.add("language", locale);
		params.add("sf", sf);
		
		if (!TextUtils.isEmpty(m_imsi)) {
			params.add("oid", m_imsi);
		}

        Email email = getEmail();
        final String birthday = getBirthday().replace(".","-");
        final Gender gender = getGender();

        final boolean isAllUserFieldsValid = email.isValid() && !TextUtils.isEmpty(birthday) && gender.isValid();
        
        if(isAllUserFieldsValid) {
            params.add("email", email.toString());
            params.add("birthday", birthday);
            params.add("gender", gender.toString());
        }
        
		m_nAdvWidth = dm.widthPixels; 
		m_nAdvHeight = dm.heightPixels;
		
		params.add(PARAM_ADV_HEIGHT, String.valueOf(m_nAdvHeight));
		params.add(PARAM_ADV_WIDTH, String.valueOf(m_nAdvWidth));
		params.add("os", Build.VERSION.RELEASE);
	}
	
	public boolean UseAdsAuthentication()
	{
		return true;
	}
	
	public void onRegistrationFinished(Activity ctx)
	{
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(".activity_main_launch"));
	}
	
	public void AddIdleHandler(MessageQueue.IdleHandler idleHandler)
	{
		m_mainQueue.addIdleHandler(idleHandler);
	}
	
	/**
	 * Appends one prepared set to params: type 1 is authorization (with campaign and login
	 * refreshed), type 2 is generic plus the current network type, and type 3 is advertisements.
	 * Type 0 and any unknown number add nothing, and a null list throws.
	 */
	public void AddParams(int nType, List<NameValuePair> params) throws Exception
	{
		if(params == null)
		{
			throw new Exception("AddParams: params == null");
		}
		LogTv.d(TAG, "AddParams type - ", nType);
		final ArrayList<NameValuePair> paramsToAdd = new ArrayList<NameValuePair>();
		switch(nType)
		{
		case 0:
			return;
		case 1:	
			paramsToAdd.addAll(getAuthorizationParams().toList());
			break;
			case 2:
                paramsToAdd.addAll(m_paramsGeneric.toList());
                // Computed on each call rather than stored, so it follows the current connection.
                paramsToAdd.add(new BasicNameValuePair("network_type",
                        DeviceIdUtils.getConnectionType(getApplicationContext())));
				break;
			case 3:
                paramsToAdd.addAll(m_paramsAdvertisements.toList());
                break;
		}
		params.addAll(paramsToAdd);
	}
	
	/**
	 * On the first call per process the campaign comes from preferences, or else from the
	 * google_play_compaign resource, which is then saved. It is added as market only once, because
	 * mCompaign stays set afterwards. Login and pw are added only when the stored account is valid
	 * and userSkip is explicitly false, since a missing flag counts as skipping; otherwise both
	 * are removed from the set.
	 */
	private GetParams getAuthorizationParams()
	{
		if(mCompaign == null)
		{
			Resources res = getResources();
			
			// get campaign from preferences
			mCompaign = PreferenceUtil.getString(PREF_PLAY_COMPAIGN);
			LogTv.d(TAG, "Compaign from prefs - " + mCompaign);
			if(TextUtils.isEmpty(mCompaign))
			{
				// set default campaign to preferences
				String compaign = res.getString(R.string.google_play_compaign);				
				PreferenceUtil.setString(PREF_PLAY_COMPAIGN, compaign);
				mCompaign = compaign;
			}
			LogTv.d(TAG, "Compaign for auth - " + mCompaign);
			m_paramsAuthorization.add("market", mCompaign);
		}
		
		if (RegistrationUtils.isUserAccountInfoValid(this) && !PreferenceUtil.getBool("userSkip",true)) {
			m_paramsAuthorization.add("login", PreferenceUtil.getString("userName"));
			m_paramsAuthorization.add("pw", PreferenceUtil.getString("userPass"));
		} else {
			m_paramsAuthorization.remove("pw");
			m_paramsAuthorization.remove("login");
		}
		
		return m_paramsAuthorization;
	}
	
	/**
	 * Returns true on the first call only, then false for the rest of the instance's life.
	 */
	public boolean NeedToUpdateAccount()
	{
		if (m_needToUpdateAccount){
			m_needToUpdateAccount = false;
			return true;
		}else
			return false;
	}
	
	/**
	 * A stored size whose width is not greater than its height counts as unset. In that case the
	 * display is measured and saved with the longer side as width, so a 1080 by 1920 portrait
	 * screen stores 1920 under dispWv2 and 1080 under dispHv2.
	 */
	private void initDisplaySizePreferences()
	{
		Point pPref = Util.getDisplaySizeFromPreferences();
		if (pPref.x <= pPref.y)
			pPref.y = pPref.x = 0;
		
		if (pPref.x == 0 || pPref.y == 0){
			Point pDisp = Util.getDisplaySize(((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)));
			int w = Math.max(pDisp.y, pDisp.x), h = Math.min(pDisp.y, pDisp.x); 
			
			PreferenceUtil.setInt("dispWv2", w);
			PreferenceUtil.setInt("dispHv2", h);
			
			LogTv.d(TAG, "##111 SET initDisplaySizePreferences " + w + ":" + h);
		
		}
	}
}
