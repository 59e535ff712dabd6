/*
 * Base Application for apps built on this library. onCreate runs its set-up in a fixed order: a
 * one-thread scheduled executor, the private preferences file, the UI language, the fragment and
 * activity registries, optional player analytics and the subscriber id. It then runs the library
 * initializers that a package-local broadcast query finds. A static reference to the running
 * instance lets static helpers such as getInstance, getDataFile and getSupportFragment reach app
 * state from anywhere. Requests get device, platform, locale and subscriber parameters from
 * fillAuthParams and fillGenericParams, with the device id read from the configured media player
 * class and cached until that class changes. A debug HUD service can be toggled with its state
 * kept in preferences, and on platforms without lifecycle callbacks the class keeps its own
 * listener list, which the dispatch...Compat methods walk.
 */
package com.talnemex.baselib.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.talnemex.app.EulaActivityBase;
import com.talnemex.baselib.R;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parcelables.Event;
import com.talnemex.baselib.prefs.ActivityPreferences;
import com.talnemex.baselib.prefs.ActivityRegistrationV11;
import com.talnemex.baselib.recievers.BasePushMessageReceiver;
import com.talnemex.baselib.recievers.StorageStatusChangeReceiver;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.SpbMediaPlayerStatistics;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.tv.player.info.PlayerInfoInit;
import com.talnemex.tv.states.ITalneMexMediaPlayerStatistics;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.Email;
import com.talnemex.utils.Gender;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.PermissionUtil;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvDefaultLocalBroadcastManager;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.TvPurshaseHelper;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.CachingHeaders;
import com.talnemex.utils.http.GetParams;
import com.talnemex.utils.http.tasks.HttpTaskBase;
import com.talnemex.utils.log.HudLogger;
import com.talnemex.widgets.HUDBase;
import com.talnemex.widgets.HUDDebug;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressLint("Registered")
public abstract class ApplicationBase extends Application {
    public static final String TAG = ApplicationBase.class.getCanonicalName();

    /**
     * Bundle key
     */
    public static final String KEY_INTENT_APP_NAME = "app_name";

    /**
     * Action that initLibraryRecievers uses to find library receivers declared in this package.
     */
    public static final String INTENT_FILTER_INIT = "com.talnemex.tv.intent_init";


    /**
     * Preference key under which onCreate stores the subscriber id it reads.
     */
    private static final String PREF_IMSI = "imsi";
    /**
     * Preference key for the HUD state: 1 while shown, 0 otherwise. onCreate reopens the HUD when
     * it is nonzero, and isTestMode reads the same value.
     */
    private static final String PREF_DEBUG_VIEW = "Debug_view";
    /**
     * The eula and new-features keys hold the version name current when they were set. The offer
     * key holds the last accepted offer string.
     */
    private static final String STR_EULA = "eula";
    private static final String STR_OFFER = "offer";
    private static final String STR_NEW_FEATURES = "new_features";
    /**
     * Set in the constructor and again in onCreate. Every static helper dereferences it, so they
     * need an instance to exist.
     */
    protected static ApplicationBase theApp;
    /**
     * Static registry from a short key to a fragment class, filled by initFragments and
     * registerSupportFragment. A second put under the same key replaces the earlier class.
     */
    protected static final Map<String, Class<? extends BaseFragment>> mSupportFragments =
            new HashMap<String, Class<? extends BaseFragment>>();

    /**
     * fillAuthParams saves the screen-size-based device string here on every call.
     */
    protected static final String PREF_DEVICE = "device";

    /**
     * Both timeouts are 60 * 1000 = 60000 ms, i.e. one minute, and are applied to each client that
     * getHttpClient builds.
     */
    protected static final int CONNECTION_TIMEOUT = 60 * 1000;
    protected static final int SOCKET_TIMEOUT = 60 * 1000;
    /**
     * ThreadPoolExecutor.allowCoreThreadTimeOut found by reflection, or null when the lookup
     * failed. handleAllowCoreThreadTimeOut calls it only when it is non-null.
     */
    private static final Method allowCoreThreadTimeOut;
    /**
     * Fallback listener list, used only when the platform lacks activity lifecycle callbacks.
     * Every access synchronizes on the list itself.
     */
    private final ArrayList<ActivityLifecycleCallbacks> mActivityLifecycleCallbacks = new ArrayList<ActivityLifecycleCallbacks>();
    /**
     * Mirrors the platform lifecycle callbacks and adds a back-press event. Listeners registered
     * on the platform path are wrapped, and the wrapper has no back-press method, so
     * onActivtyBackPressed reaches only listeners kept in the fallback list.
     */
    public interface ActivityLifecycleCallbacks {
        void onActivityCreated(Activity activity, Bundle savedInstanceState);
        void onActivityStarted(Activity activity);
        void onActivityResumed(Activity activity);
        void onActivityPaused(Activity activity);
        void onActivityStopped(Activity activity);
        void onActivitySaveInstanceState(Activity activity, Bundle outState);
        void onActivityDestroyed(Activity activity);
        void onActivtyBackPressed(Activity activity);
    }

    static {
        Method m = null;
        try {
            // A failed lookup is swallowed so that loading the class never fails; the field then
            // stays null.
            m = ThreadPoolExecutor.class.getMethod("allowCoreThreadTimeOut", boolean.class);
        } catch (Exception e) {
        }
        allowCoreThreadTimeOut = m;
    }

    /**
     * On connect, casts the binder to HUDBase.LocalBinder and takes its service as the HUD, then
     * opens its view. A failed cast leaves mHud null. A failure in openView is swallowed after
     * mHud is already set.
     */
    private ServiceConnection mHudConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mHud = (HUDDebug) ((HUDBase.LocalBinder) service).getService();
                mHud.openView();
            } catch (Throwable e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };
    /**
     * Per-instance registry from a short key to an activity class. onCreate fills it through
     * initActivities, and getActivityClass reads it.
     */
    @SuppressLint("DefaultLocale")
    final protected Map<String, Class<? extends Activity>> mActivites =
            new HashMap<String, Class<? extends Activity>>();
    /**
     * Names the pages cache folder and serves as the marker for an accepted EULA and seen feature
     * pages. A new version name therefore resets both.
     */
    private String mVersionName;
    protected String m_imsi;
    protected HUDDebug mHud;
    protected SharedPreferences mSharedPreferences;
    /**
     * Cached id from the media player. Null means it has not been extracted yet, and
     * setMediaPlayerClass resets it.
     */
    protected String mNativeDeviceId;

    /**
     * Stays null unless R.bool.player_analytics is true, so getStatisticManager can return null.
     */
    protected SpbMediaPlayerStatistics mStatisticManager = null;
    private Class<? extends BasePushMessageReceiver> mPushMessageReceiverClass;
    protected ScheduledExecutorService m_executorService;

    private Class<? extends TalneMexMediaPlayer> mMediaPlayerClass;

    protected CachingHeaders mCachingHeaders;
    protected Intent mLaunchIntent;
    LastActivityFoundCallback mLastActivity;
    private StorageStatusChangeReceiver mStorageStatusChangeReceiver;

    public ApplicationBase() {
        // Assigned here so static accessors see the instance even before onCreate. Fields such as
        // mSharedPreferences are still null until onCreate runs.
        theApp = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Hands ParcelUtil the app class loader before any later step in onCreate.
        ParcelUtil.setClassLoader(getClassLoader());

        // A single-thread scheduled pool, so tasks submitted through getExecutor run one at a
        // time.
        m_executorService = Executors.newScheduledThreadPool(1);
        theApp = this;
        mMediaPlayerClass = TalneMexMediaPlayer.class;
        mVersionName = Util.getVersionName(this);

        // Uses the same name as the default preferences file, packageName + "_preferences". It
        // must be opened before applyLanguage and getLanguage, which read it.
        mSharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        // Переключаем язык
        applyLanguage(getResources());
        // A no-op hook here that subclasses use to fill the static fragment map.
        initFragments(mSupportFragments);
        initActivities(mActivites);
        mCachingHeaders = new CachingHeaders();

        // The analytics object exists only when the boolean resource enables it.
        if (getResources().getBoolean(R.bool.player_analytics)) {
            mStatisticManager = new SpbMediaPlayerStatistics();
        }
        // Получаем IMSI
        if (PermissionUtil.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            // Runs only when READ_PHONE_STATE is granted. Otherwise m_imsi stays null and requests
            // carry no "oid" parameter.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                m_imsi = telephonyManager.getSubscriberId();
                // getSubscriberId can return null, for example with no SIM, and that null is what
                // gets saved.
                PreferenceUtil.setString(PREF_IMSI, m_imsi);
            }
        }

        // Restores the saved "X-User-VID" value into the static request header, so requests after
        // a restart carry it again.
        HttpTaskBase.sVipHeader = PreferenceUtil.getString("X-User-VID");

        // Runs BaseLibInit directly with whatever setLaunchIntent stored. Nothing in onCreate sets
        // that intent first, so it may be null here.
        new BaseLibInit().onReceive(this, getLaunchIntent());

        initLibraryRecievers();
        // showDebugWindow is a toggle, and mHud is still null at this point, so it takes the bind
        // branch and reopens the HUD.
        if (PreferenceUtil.getInt(PREF_DEBUG_VIEW, 0) != 0) {
            showDebugWindow();
        }
    }

    public String getIMSI() {
        return m_imsi;
    }

    /**
     * Per-version cache folder, for example cacheDir/2.1 for version name "2.1". clearCache spares
     * this folder.
     */
    public File getPagesCacheDir() {
        File cacheDir = getCacheDir();
        return new File(cacheDir, mVersionName);
    }

    /**
     * Only directories whose name differs from the current version name are handled, and plain
     * files are kept. Their contents go to ParcelUtil.clearFolderOnExit, and the folder is marked
     * with deleteOnExit, so the removal happens when the VM exits, not now.
     */
    public void clearCache() {
        File cacheDir = getCacheDir();
        if (cacheDir != null) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                int count = files.length;
                for (int i = 0; i < count; ++i) {
                    File file = files[i];
                    // Очищаем папку если она не файл и не имеет текущее имя версии
                    if (!file.isFile() &&
                            !file.getName().equals(mVersionName)) {

                        ParcelUtil.clearFolderOnExit(file);
                        file.deleteOnExit();
                    }
                }
            }
        }
    }

    /**
     * Filling GetParams with authorization params
     */
    public void fillAuthParams(GetParams authGetParams) {
        // Computes the device string from the default display's pixel size, saves it under
        // PREF_DEVICE, and adds the device id, manufacturer, platform, a fixed feature tag and the
        // full app version. deviceId can be null when getDeviceId_2 fails.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        String device;

        // getMetrics must fill dm before its width and height are read two lines below.
        wm.getDefaultDisplay().getMetrics(dm);
        String deviceId = getDeviceId_2();
        device = DeviceIdUtils.getDevice(dm.widthPixels, dm.heightPixels);

        PreferenceUtil.setString(PREF_DEVICE, device);
        String platform = getString(R.string.config_platform);

        authGetParams.add("device_id", deviceId);
        authGetParams.add("manufacturer", Build.MANUFACTURER);
        authGetParams.add("device", device);
        authGetParams.add("platform", platform);
        authGetParams.add("features", "vod.2");
        authGetParams.add("appversion", Util.getVersionNameFull(this));

        // "oid" is added only when a non-empty subscriber id was read in onCreate.
        if (!TextUtils.isEmpty(m_imsi)) {
            authGetParams.add("oid", m_imsi);
        }
    }

    /**
     * Adds the locale from getLanguage, meaning the saved language switch or else the system
     * language, plus "oid" when known.
     */
    public void fillGenericParams(GetParams genericGetParams) {
        String locale = getLanguage();

        genericGetParams.add("locale", locale);

        if (!TextUtils.isEmpty(m_imsi)) {
            genericGetParams.add("oid", m_imsi);
        }
    }

    public final CachingHeaders getCachingHeaders() {
        return mCachingHeaders;
    }

    /**
     * Return HttpClient
     *
     * @return httpClient
     */
    public synchronized DefaultHttpClient getHttpClient() {
        // Builds a new client on each call rather than sharing one; each gets the one-minute
        // connect and read timeouts.
        DefaultHttpClient client = new DefaultHttpClient();
        final HttpParams httpParams = client.getParams();
        //noinspection deprecation
        httpParams.setBooleanParameter("http.protocol.allow-circular-redirects", true);
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
        return client;
    }

    public synchronized void syncCookieStore(Context ctx) {
    }

    public synchronized void clearCookies(Context ctx) {
    }

    /**
     * Возвращает адрес электронной почты установленный у пользователя
     *
     * @return адрес электронной почты или не инициализированную строку
     */
    public Email getEmail() {
        // Returns an invalid email, so getFeedbackURL appends no email segment unless a subclass
        // overrides this.
        return Email.getInvalidEmail();
    }

    public String getBirthday() {
        return null;
    }

    public Gender getGender() {
        return Gender.getNotSpecified();
    }

    public String getPlatform() {
        return getString(R.string.config_platform);
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    public ITalneMexMediaPlayerStatistics getStatisticManager() {
        return mStatisticManager;
    }

    public ScheduledExecutorService getExecutor() {
        return m_executorService;
    }

    public void setLaunchIntent(Intent intent) {
        mLaunchIntent = intent;
    }

    public Intent getLaunchIntent() {
        return mLaunchIntent;
    }

    /**
     * For File created under
     * Context.getFilesDir()/path
     *
     * @param path - path relative to Context.getFilesDir()
     * @return new file according to context
     */
    public static final File getDataFile(String path) {
        // Resolves path under the app's files directory, for example "a/b.txt" becomes
        // filesDir/a/b.txt. Needs theApp to be set.
        return new File(theApp.getFilesDir(), path);
    }

    /**
     * For File created under
     * Context.getCacheDir()/path
     *
     * @param path - path relative to Context.getCacheDir()
     * @return new file according to context
     */
    public static final File getCacheFile(String path) {
        return new File(theApp.getCacheDir(), path);
    }

    public static ApplicationBase getInstance() {
        return theApp;
    }

    /**
     * @return Number of cores from /sys/devices/system/cpu/
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static int availableProcessors() {
        // Counts entries whose whole name matches cpu plus digits, so cpu0..cpu3 gives 4 while
        // cpufreq or cpuidle do not match. The result is 1 when listing throws, for example a null
        // array when the folder is unreadable, and 0 when no entry matches.
        int availableProcessors = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            File[] files = dir.listFiles(new CpuFilter());
            availableProcessors =  files.length;
        } catch(Exception e) {
        }
        return availableProcessors;
    }

    public static NetworkInfo GetConnectedNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) theApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connectedNetwork = connectivityManager.getActiveNetworkInfo();
        // Returns null for no active network, an unavailable one, or one in any state other than
        // CONNECTED, such as still connecting. isOffline relies on this.
        if (connectedNetwork == null || !connectedNetwork.isAvailable() ||
                connectedNetwork.getState() != NetworkInfo.State.CONNECTED) {
            return null;
        }
        return connectedNetwork;
    }

    public String getFeedbackURL(String hash, String sf, Email email) {

        // Fills the $LANGUAGE$, $STOREFRONT$, $APPVERSION$, $HASH$ and $PLATFORM$ placeholders of
        // the feedback URL resource; String.replace swaps every occurrence. A null sf or hash
        // makes replace throw NullPointerException.
        final String temp = getString(R.string.feedback_url);

        String url;

        String appversion = "";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Builds "name(code)", for example "1.4(27)". It stays empty when the package info
            // lookup throws.
            appversion = Util.getVersionName(this) + "(" + String.valueOf(pi.versionCode) + ")";
        } catch (Throwable thr) {
        }

        url = temp.replace("$LANGUAGE$", getLanguage())
                .replace("$STOREFRONT$", sf)
                .replace("$APPVERSION$", appversion)
                .replace("$HASH$", hash);
        url = url.replace("$PLATFORM$", getPlatform());
        if (email.isValid()) {
            // Adds "/email/" and the email's string form only for a valid email.
            url += "/email/" + email;
        }

        return url;
    }

    /**
     * Uses the subclass store front and getEmail.
     */
    public String getFeedbackURL(String hash) {
        return getFeedbackURL(hash, getStoreFront(), getEmail());
    }

    abstract public String getStoreFront();

    public String getLanguage() {
        // The saved language under the switch_language key wins. Otherwise it returns the language
        // of the current resource configuration.
        return mSharedPreferences.getString(getResources().getString(
                R.string.switch_language), theApp.getResources().getConfiguration().locale.getLanguage());
    }

    public String getUserAgent() {
        return null;
    }

    /**
     * Sends a local broadcast that opens the feedback page. Its bundle holds the URL under "href"
     * and a single event under "items".
     */
    public void showFeedbackView() {
        Intent intent = new Intent(".handle_web_target");
        Bundle data = new Bundle();
        // The same random hash goes both into the feedback URL and into the send-log action, which
        // links the two.
        final String hash = UUID.randomUUID().toString();
        final Action actionBug = new Action(9, ".handle_send_log", hash, 0);
        final Event evBug = new Event(0, "/bug/sent/ticket/", actionBug);

        final ArrayList<Event> events = new ArrayList<Event>(1);
        events.add(evBug);
        data.putParcelableArrayList("items", events);
        String url = getFeedbackURL(hash);
        data.putString("href", url);
        intent.putExtra("bundle", data);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Reads the saved language and the system locale from this app's resources but updates the
     * passed resources. Both branches also change the JVM default Locale.
     */
    public void applyLanguage(Resources res) {
        String lang = mSharedPreferences.getString(getResources().getString(
                R.string.switch_language), null);
        if (lang != null) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        } else {
            Locale locale = getResources().getConfiguration().locale;
            // With no saved language, a system language of "uk" is switched to ru_RU. Any other
            // system language is left as it is.
            if (locale.getLanguage().equals("uk")) {
                Locale newLocale = new Locale("ru", "RU");
                Locale.setDefault(newLocale);
                Configuration config = new Configuration();
                config.locale = newLocale;
                res.updateConfiguration(config, res.getDisplayMetrics());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends ApplicationBase> T getTypedInstance() {
        // Unchecked cast: asking for the wrong subclass throws ClassCastException where the result
        // is assigned.
        return (T) theApp;
    }

    public final SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public static BaseFragment getSupportFragment(String key, Context context) {
        return getSupportFragment(key, context, null);
    }

    /**
     * Returns null when no class is registered under key or the class cannot be instantiated.
     */
    public static BaseFragment getSupportFragment(String key, Context context,
            Bundle args) {
        Class<? extends BaseFragment> cl = mSupportFragments.get(key);
        return createFragment(args, cl);
    }

    public static void registerSupportFragment(String key,
            Class<? extends BaseFragment> fragmentClass) {
        mSupportFragments.put(key, fragmentClass);
    }

    @SuppressWarnings("unchecked")
    protected static <TFragment extends BaseFragment> TFragment createFragment(
            Bundle args, Class<TFragment> cl) {
        TFragment fragment = null;
        if (cl != null) {
            try {
                fragment = cl.newInstance();
                fragment.setArguments(args);
            } catch (Exception exc) {
                LogTv.e(TAG, exc.getLocalizedMessage());
                fragment = null;
            }
        }
        return fragment;
    }

    protected void initFragments(
            Map<String, Class<? extends BaseFragment>> fragments) {
    }

    public Class<? extends Activity> getActivityClass(String key) {
        return mActivites.get(key);
    }

    /**
     * Registers the "eula", "reg" and "pref" keys, choosing the registration screen variant by
     * ApiHelper.HAS_PREFERENCE_FRAGMENT. An override that skips super leaves these keys
     * unregistered.
     */
    protected void initActivities(Map<String, Class<? extends Activity>> activities) {
        activities.put("eula", EulaActivityBase.class);
        if (ApiHelper.HAS_PREFERENCE_FRAGMENT) {
            activities.put("reg", ActivityRegistrationV11.class);
        } else {
            activities.put("reg", ActivityRegistration.class);
        }
        activities.put("pref", ActivityPreferences.class);
    }

    /**
     * True only when the stored value equals the current version name, so each new version asks
     * again.
     */
    public boolean isEulaAccepted() {
        String prev = PreferenceUtil.getString(STR_EULA);
        return TextUtils.equals(prev, mVersionName);
    }

    public void setEulaAccepted() {
        PreferenceUtil.setString(STR_EULA, mVersionName);
    }

    /**
     * Only one offer is stored, so accepting a new one replaces the old. setOfferRejected clears
     * it.
     */
    public boolean isOfferAccepted(String offer) {
        String prev = PreferenceUtil.getString(STR_OFFER);
        return TextUtils.equals(prev, offer);
    }

    public void setOfferAccepted(String offer) {
        PreferenceUtil.setString(STR_OFFER, offer);
    }

    public void setOfferRejected() {
        PreferenceUtil.removeKey(STR_OFFER);
    }

    public void setLocationForAdvertisment(String location) {
    }

    public void addAdvertisementParam(String name, String value) {
    }

    /**
     * @return the agreement the operator asks to accept, or null when there is none
     */
    public String getUserAgreementPath() {
        return null;
    }

    public LastActivityFoundCallback getLastActivity() {
        return mLastActivity;
    }

    /**
     * Player filters for this device, as loaded by PlayerInfoInit (the disk copy until a load ends).
     */
    public Bundle getPlayerInfo() {
        return new PlayerInfoInit().getPlayerExtras();
    }

    public boolean isOffline() {
        return GetConnectedNetworkInfo() == null;
    }

    /**
     * The debug window marks a test run.
     */
    public boolean isTestMode() {
        // Same flag that showDebugWindow writes, so test mode follows the HUD state across
        // restarts.
        return PreferenceUtil.getInt(PREF_DEBUG_VIEW, 0) != 0;
    }

    /**
     * Created on first use and registered for media mount changes, so its storage list follows them.
     */
    public synchronized StorageStatusChangeReceiver getStorageStatusChangeReceiver() {
        // Synchronized lazy creation, so one receiver is registered however many threads call
        // this. The "file" data scheme is needed because mount and unmount intents carry a file
        // URI.
        if (mStorageStatusChangeReceiver == null) {
            mStorageStatusChangeReceiver = new StorageStatusChangeReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addDataScheme("file");
            registerReceiver(mStorageStatusChangeReceiver, filter);
        }
        return mStorageStatusChangeReceiver;
    }

    /**
     * New feature pages are shown once per version; an app lists them through the
     * getNewFeaturesOrdered... methods, numbered from 1.
     */
    public int calculateTotalNumberOfNewFeatures() {
        // Returns 0 when feature pages were already seen for this version. Otherwise it counts
        // pages from 1 until a layout id is 0: with pages 1 and 2 defined and 3 returning 0 the
        // count is 2. The base class returns 0 for every page, giving 0.
        int count = 0;
        if (!TextUtils.equals(PreferenceUtil.getString(STR_NEW_FEATURES), mVersionName)) {
            while (getNewFeaturesOrderedFragmentLayoutId(count + 1) != 0) {
                count++;
            }
        }
        return count;
    }

    public void setNewFeaturesSeen() {
        PreferenceUtil.setString(STR_NEW_FEATURES, mVersionName);
    }

    /**
     * @return the layout of the given new feature page, 0 when there is no such page
     */
    public int getNewFeaturesOrderedFragmentLayoutId(int position) {
        return 0;
    }

    public int getNewFeaturesOrderedTitleId(int position) {
        return 0;
    }

    public int getNewFeaturesOrderedDescriptionId(int position) {
        return 0;
    }

    public void registerOnPushServer(String login) {
    }

    public <T extends BasePushMessageReceiver> void setPushMessageReceiverClass(
            Class<T> pushReciverClass) {
        mPushMessageReceiverClass = pushReciverClass;
    }

    /**
     * Clears the cached id and reads it again at once from the new class. Exceptions thrown by
     * getNativeDeviceId propagate to the caller.
     */
    public <T extends TalneMexMediaPlayer> void setMediaPlayerClass(
            Class<T> mediaPlayerClass) {
        mMediaPlayerClass = mediaPlayerClass;
        mNativeDeviceId = null;
        getNativeDeviceId();
    }

    /**
     * Returns null only when the native read throws, because deviceId is still null in both catch
     * branches. An empty or null native id falls back to DeviceIdUtils.getDeviceId.
     */
    public String getDeviceId_2() {
        String deviceId = null;
        try {
            deviceId = getNativeDeviceId();
        } catch (IllegalStateException e) {
            LogTv.e(TAG, e);
            return deviceId;
        } catch (SecurityException e) {
            LogTv.e(TAG, e);
            return null;
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceIdUtils.getDeviceId();
        }

        return deviceId;
    }

    /**
     * Returns the cached id when it is non-null. Otherwise it instantiates the configured player
     * class, asks it for the id and releases it in finally. Other exceptions are logged and leave
     * the id null, so the next call tries again; IllegalStateException and SecurityException are
     * rethrown.
     */
    public String getNativeDeviceId() throws IllegalStateException, SecurityException {
        if (mNativeDeviceId != null) {
            // already extracted
            return mNativeDeviceId;
        }
        try {
            IMediaPlayer player = mMediaPlayerClass.newInstance();
            if (player != null) {
                Context context = getInstance();
                try {
                    mNativeDeviceId = player.getID(context);
                } finally {
                    if (player != null) {
                        player.release();
                    }
                }
            }
        } catch (IllegalStateException e) {
            LogTv.e(TAG, e);
            throw e;
        } catch (SecurityException e) {
            mNativeDeviceId = null;
            throw e;
        } catch (Exception e) {
            LogTv.e(TAG, e);
        }
        LogTv.d(TAG, "getNativeDeviceId - " + mNativeDeviceId);
        return mNativeDeviceId;
    }

    public TalneMexMediaPlayer createMediaPlayer() {
        TalneMexMediaPlayer mediaPlayer;
        try {
            // If the configured class cannot be instantiated, a plain TalneMexMediaPlayer is used
            // instead.
            mediaPlayer = mMediaPlayerClass.newInstance();
        } catch (Exception e) {
            LogTv.e(TAG, e);
            mediaPlayer = new TalneMexMediaPlayer();
        }
        return mediaPlayer;
    }

    /**
     * Returns null when no receiver class was set or it cannot be instantiated, so callers must
     * handle null.
     */
    public BasePushMessageReceiver createPushReceiver() {
        BasePushMessageReceiver pushReceiver;
        try {
            pushReceiver = mPushMessageReceiverClass.newInstance();
        } catch (Exception e) {
            LogTv.e(TAG, e);
            pushReceiver = null;
        }
        return pushReceiver;
    }

    public TvPurshaseHelper getPurchaseHelper(Activity activity) {
        return null;
    }

    public TvLocalBroadcastManager getLocalBroadcastManager() {
        return TvDefaultLocalBroadcastManager.getInstance(this);

    }

    public void exit() {
        // Runs pending finalizers, then ends the whole process with status 0 without any further
        // lifecycle callbacks.
        System.runFinalization();
        System.exit(0);
    }

    /**
     * Toggles the HUD. Turning it on enables logging, stores 1 and binds the service; turning it
     * off does the reverse. mHud is set only in the connection callback, so until that runs a
     * second call takes the bind branch again.
     */
    public void showDebugWindow() {
        if (mHud == null) {
            LogTv.setLogEnable(true);
            HudLogger.getInstance().setEnabled(true);
            PreferenceUtil.setInt(PREF_DEBUG_VIEW, 1);
            Intent bindIntent = new Intent(this, HUDDebug.class);
            bindService(bindIntent, mHudConnection, Context.BIND_AUTO_CREATE);
        } else {
            LogTv.setLogEnable(false);
            HudLogger.getInstance().setEnabled(false);
            PreferenceUtil.setInt(PREF_DEBUG_VIEW, 0);
            unbindService(mHudConnection);
            mHud = null;
        }
    }

    /**
     * Logging in stream 0
     */
    public void log(String msg) {
        // Messages are dropped while no HUD is bound, which holds for every log method below.
        if (mHud != null) {
            mHud.add(0, msg);
        }
    }

    public void logRed(String msg) {
        if (mHud != null) {
            mHud.addRed(0, msg);
        }
    }

    public void log(int stream, String msg) {
        if (mHud != null) {
            mHud.add(stream, msg);
        }
    }

    public void log(int stream, int color, String msg) {
        if (mHud != null) {
            mHud.addColor(stream, color, msg);
        }
    }

    public void fillParams() {
    }

    /**
     * Lets idle core threads of the given pool time out after its keep-alive. It does nothing when
     * the method was not found, and invocation failures are ignored.
     */
    public static void handleAllowCoreThreadTimeOut(
            ThreadPoolExecutor executorService) {
        if (allowCoreThreadTimeOut != null) {
            try {
                allowCoreThreadTimeOut.invoke(executorService, true);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Finds receivers in this package that match INTENT_FILTER_INIT and removes duplicate class
     * names with a HashSet. It then calls onReceive on each directly on this thread, passing the
     * app name extra. HashSet order is unspecified, so libraries cannot rely on their init order.
     */
    public void initLibraryRecievers() {
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(INTENT_FILTER_INIT);
        intent.putExtra(KEY_INTENT_APP_NAME, getString(R.string.app_name));
        intent.setPackage(getPackageName());

        try {
            // onReceive is abstract in BroadcastReceiver, and invoking it reflectively dispatches
            // to each subclass override.
            Method onRecieve = BroadcastReceiver.class.getDeclaredMethod("onReceive", Context.class, Intent.class);

            List<ResolveInfo> libs = pm.queryBroadcastReceivers(intent, 0);
            HashSet<String> names = new HashSet<String>(libs.size());
            for (ResolveInfo lib : libs) {
                names.add(lib.activityInfo.name);
            }

            for (String lib : names) {
                initLibrary(intent, lib, onRecieve);
            }
        } catch (NoSuchMethodException e) {
            LogTv.e(this, e);
        }
    }

    /**
     * Loads the receiver by name through the app class loader and needs a no-arg constructor. A
     * failure is logged and does not stop the other libraries.
     */
    private void initLibrary(Intent intent, String libName, Method onRecieve) {
        LogTv.d(this, "Init Library - ", libName);
        ClassLoader cl = getClassLoader();
        try{
            Class<? extends BroadcastReceiver> lib = cl.loadClass(libName).asSubclass(BroadcastReceiver.class);

            BroadcastReceiver libRec = lib.newInstance();
            onRecieve.invoke(libRec, this, intent);
        } catch (Exception e) {
            LogTv.e(this, e);
        }
    }

    @SuppressLint("NewApi")
    private final class ActivityLifecycleCallbacksWrapper implements Application.ActivityLifecycleCallbacks {
        private final ActivityLifecycleCallbacks mCallbacks;

        @SuppressLint("NewApi")
        public ActivityLifecycleCallbacksWrapper(
                ActivityLifecycleCallbacks callbacks) {
            mCallbacks = callbacks;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mCallbacks.onActivityCreated(activity, savedInstanceState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mCallbacks.onActivityDestroyed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            mCallbacks.onActivityPaused(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCallbacks.onActivityResumed(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            mCallbacks.onActivitySaveInstanceState(activity, outState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mCallbacks.onActivityStarted(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mCallbacks.onActivityStopped(activity);
        }

        @Override
        public boolean equals(Object o) {
            // Wrappers of the same callbacks are equal, so unregistering finds the registered wrapper
            if (o instanceof ActivityLifecycleCallbacksWrapper) {
                return mCallbacks.equals(((ActivityLifecycleCallbacksWrapper) o).mCallbacks);
            }
            // A wrapper also counts as equal to the bare listener it wraps.
            return mCallbacks.equals(o);
        }

        @Override
        public int hashCode() {
            return mCallbacks.hashCode();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        if (ApiHelper.HAS_ACTIVITY_LIFECYCLE_CALLBACKS) {
            super.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksWrapper(callback));
        } else {
            synchronized (mActivityLifecycleCallbacks) {
                mActivityLifecycleCallbacks.add(callback);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        if (ApiHelper.HAS_ACTIVITY_LIFECYCLE_CALLBACKS) {
            super.unregisterActivityLifecycleCallbacks(new ActivityLifecycleCallbacksWrapper(callback));
        } else {
            synchronized (mActivityLifecycleCallbacks) {
                // ArrayList.remove drops only the first equal entry.
                mActivityLifecycleCallbacks.remove(callback);
            }
        }
    }

    /**
     * Copies the list under the lock, so dispatch iterates a snapshot while listeners may register
     * or unregister. Returns null for an empty list.
     */
    protected Object[] collectActivityLifecycleCallbacks() {
        Object[] callbacks = null;

        synchronized (mActivityLifecycleCallbacks) {
            if (mActivityLifecycleCallbacks.size() > 0) {
                callbacks = mActivityLifecycleCallbacks.toArray();
            }
        }

        return callbacks;
    }

    void dispatchActivityCreatedCompat(Activity activity, Bundle savedInstanceState) {
        // Walks the snapshot in registration order and does nothing when it is null; each dispatch
        // method below follows this pattern.
        Object[] callbacks = collectActivityLifecycleCallbacks();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                ((ActivityLifecycleCallbacks) callbacks[i]).onActivityCreated(activity, savedInstanceState);
            }
        }
    }

    void dispatchActivityStartedCompat(Activity activity) {
        Object[] callbacks = collectActivityLifecycleCallbacks();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                ((ActivityLifecycleCallbacks) callbacks[i]).onActivityStarted(activity);
            }
        }
    }

    void dispatchActivityResumedCompat(Activity activity) {
        Object[] callbacks = collectActivityLifecycleCallbacks();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                ((ActivityLifecycleCallbacks) callbacks[i]).onActivityResumed(activity);
            }
        }
    }

    void dispatchActivityPausedCompat(Activity activity) {
        Object[] callbacks = collectActivityLifecycleCallbacks();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                ((ActivityLifecycleCallbacks) callbacks[i]).onActivityPaused(activity);
            }
        }
    }

    void dispatchActivityStoppedCompat(Activity activity) {
        Object[] callbacks = collectActivityLifecycleCallbacks();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                ((ActivityLifecycleCallbacks) callbacks[i]).onActivityStopped(activity);
            }
        }
    }

    void dispatchActivitySaveInstanceStateCompat(Activity activity, Bundle outState) {
        Object[] callbacks = collectActivityLifecycleCallbacks();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                ((ActivityLifecycleCallbacks) callbacks[i]).onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    void dispatchActivityDestroyedCompat(Activity activity) {
        Object[] callbacks = collectActivityLifecycleCallbacks();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                ((ActivityLifecycleCallbacks) callbacks[i]).onActivityDestroyed(activity);
            }
        }
    }

    void dispatchActivityBackPressedCompat(Activity activity) {
        // Only listeners in the fallback list get back-press events, since platform-registered
        // ones are held by the platform rather than the list.
        Object[] callbacks = collectActivityLifecycleCallbacks();
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                ((ActivityLifecycleCallbacks) callbacks[i]).onActivtyBackPressed(activity);
            }
        }
    }
}
