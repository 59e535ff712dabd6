/*
 * Loads per-device player info from a configured URL on a single background thread, retries
 * failures, and falls back to a cached copy or built-in defaults. A successful download is parsed
 * with Gson into PageFilters and reduced to the Bundle for the current Device. That Bundle is
 * stored and cached, and the selected-player preference is reset when the app version changed, the
 * stored choice is invalid or the filter hash differs. Once extras are set the executor is
 * dropped, so no more loads are scheduled. Until then getPlayerExtras schedules a load and answers
 * from the cache.
 */
package com.talnemex.tv.player.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.tasks.HttpTaskDownloadCompression;
import com.talnemex.utils.json.BundleDeserializer;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;

public class PlayerInfoInit extends ApplicationInitBase<ApplicationBase> implements OnDataLoadReadyListener {

    /**
     * Preference key for the filter hash stored with the chosen player; compared with the hash in
     * new info to detect changed filters.
     */
    private final static String PREF_KEY_FILTER_HASH = "filter_hash";
    private final static String PREF_KEY_FILTER_APP_VERSION = "filter_application_version";
    private Bundle mPlayerExtras;
    private String mPlayerInfoUrl;
    /**
     * Counts consecutive failed downloads; reset to 0 after a successful one.
     */
    private int mAttempt = 0;
    /**
     * One thread, so downloads run one at a time in submission order; nulled once extras are set.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final static int MAX_LOAD_ATTEMPTS = 5;


    /**
     * Synchronized with setPlayerExtras. Before the first load this may return null when no cache
     * file exists.
     */
    public synchronized Bundle getPlayerExtras() {
        Bundle res;
        if (mPlayerExtras != null) {
            res = new Bundle(mPlayerExtras);
        } else {
            mPlayerInfoUrl = ApplicationBase.getInstance().getString(R.string.player_filters_url);
            scheduleInfoLoad();
            res = readFromCacheSync(ApplicationBase.getInstance(), mPlayerInfoUrl);
        }
        return res;
    }

    private synchronized void setPlayerExtras(Bundle extras) {
        mPlayerExtras = extras;
        if (extras != null) {
            // A null executor makes scheduleInfoLoad a no-op, so a successful load ends all
            // further downloads; setting null extras keeps loading possible.
            mExecutor = null;
        }
    }

    @Override
    protected void init(ApplicationBase application) {
        mPlayerInfoUrl = application.getString(R.string.player_filters_url);
        scheduleInfoLoad();
    }

    @Override
    public void onDownloadComplete(int statusCode, HttpResponse hr, InputStream inputStream, Bundle data) {
        LogTv.d(this, "on download complete. code: ", statusCode);
        ApplicationBase app = ApplicationBase.getInstance();
        // Only status 200 counts as success; a body that fails to parse gives a null page, which
        // handleFilters replaces with defaults.
        if (statusCode == 200) {
            PageFilters page = readFilters(inputStream);
            handleFilters(page, app);
            mAttempt = 0;
        } else {
            downloadError(app);
        }
    }

    private void downloadError(ApplicationBase app) {
        // With five failures in a row, attempts 1 to 4 retry after a 700 ms sleep on the calling
        // thread, and the fifth falls back to the cache.
        mAttempt++;
        if (mAttempt < MAX_LOAD_ATTEMPTS) {
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            scheduleInfoLoad();
        } else {
            Bundle page = readFromCacheSync(app, mPlayerInfoUrl);
            if (page == null) {
                handleFilters(null, app);
            } else {
                // A cached Bundle is used as it is, without re-checking the default player or
                // rewriting the cache.
                setPlayerExtras(page);
            }
        }
    }

    private void handleFilters(PageFilters page, ApplicationBase app) {
        if (page == null) {
            page = PageFilters.DEFAULT;
        }
        Device dev = Device.init();
        Bundle playerExtras = page.getExtrasForDevice(dev);
        if (playerExtras == null || playerExtras.isEmpty()) {
            playerExtras = PlInfoUtils.getDefaultExtras();
        }
        setPlayerExtras(playerExtras);
        // The version check runs first and always, because it records the current version as a
        // side effect; when it returns true the second check is skipped.
        if (needToSetDefaultPlayer(app) || needToSetDefaultPlayer(playerExtras, app)) {
            setDefaultPlayer(playerExtras, app);
        }
        LogTv.d(this, "default player - ", PreferenceUtil.getString(app.getString(R.string.switch_player)));
        // The cache is rewritten after every handled result, including the built-in defaults.
        saveToCacheSync(app, playerExtras, mPlayerInfoUrl);
    }

    private void scheduleInfoLoad() {
        if (mPlayerInfoUrl != null && mExecutor != null) {
            LogTv.d(this, "schedule info load. url - ", mPlayerInfoUrl);
            HttpTaskDownloadCompression task = new HttpTaskDownloadCompression(mPlayerInfoUrl, null);
            task.setOnReadyListener(this);
            mExecutor.submit(task);
        }
    }

    /**
     * Any parsing exception is logged and null is returned.
     */
    private PageFilters readFilters(InputStream inputStream) {
        PageFilters res = null;
        try {
            InputStreamReader reader = new InputStreamReader(inputStream);
            Gson json = initGsonParser();
            res = json.fromJson(reader, PageFilters.class);
        } catch (Exception e) {
            LogTv.e(this, e);
        }
        return res;
    }

    private Gson initGsonParser() {
        GsonBuilder builder = new GsonBuilder();
        // Bundle-typed fields in the JSON are built by BundleDeserializer.
        builder.registerTypeAdapter(Bundle.class, new BundleDeserializer());
        return builder.create();
    }


    /**
     * If the info names available players, it stores the default player code, the decoder list and
     * the info's filter hash (-1 when absent), and applies the first decoder. Otherwise it only
     * calls setExtended. getDecodersAvailable never returns an empty list, so index 0 exists.
     */
    private void setDefaultPlayer(Bundle playerInfo, Context ctx) {
        List<String> available = PlInfoUtils.getPlayersAvailable(playerInfo, ctx);
        if (playerInfo != null && playerInfo.containsKey(PlInfoUtils.KEY_AVAILABLE_PLAYERS)) {
            String defPlayer = PlInfoUtils.getDefaultPlayer(playerInfo, available);
            List<String> decoders = PlInfoUtils.getDecodersAvailable(playerInfo);
            LogTv.d(this, "available decoders: ", decoders);
            PlInfoUtils.setPlayerType(defPlayer, decoders.get(0));
            PreferenceUtil.setString(ctx.getString(R.string.switch_player), defPlayer);
            PreferenceUtil.saveStringList(ctx.getString(R.string.preferences_decoders), decoders);
            PreferenceUtil.setInt(PREF_KEY_FILTER_HASH, playerInfo.getInt(PREF_KEY_FILTER_HASH, -1));
        } else {
            setExtended();
        }
    }

    /**
     * Returns false only when the stored selection is valid and both hashes match. Defaults differ
     * (stored -1, new 0), so when neither side has a hash the player is reset.
     */
    private boolean needToSetDefaultPlayer(Bundle playerInfo, Context ctx) {
        boolean res = true;
        String prefKey = ctx.getString(R.string.switch_player);
        String selectedPlayer = PreferenceUtil.getString(prefKey);
        List<String> available = PlInfoUtils.getPlayersAvailable(playerInfo, ctx);

        LogTv.d(this, "available players : ", available);

        boolean currentIsInValid = PlInfoUtils.checkIfSelectionInvalid(selectedPlayer, available);
        if (!currentIsInValid) {
            int currentFilterHash = PreferenceUtil.getInt(PREF_KEY_FILTER_HASH, -1);
            int newFilterHash = playerInfo.getInt(PREF_KEY_FILTER_HASH, 0);
            if (currentFilterHash == newFilterHash) {
                res = false;
            }
        }
        return res;
    }

    /**
     * True only when a version was stored before and differs from the current one; the current
     * version is then recorded. A null current version changes nothing.
     */
    private boolean needToSetDefaultPlayer(Context ctx) {
        boolean res = false;
        String version = getApplicationVersion(ctx);
        String stored = PreferenceUtil.getString(PREF_KEY_FILTER_APP_VERSION);
        // A null stored version means nothing has been recorded yet, so a first run stores the
        // version without triggering a reset.
        if (version != null && !TextUtils.equals(version, stored)) {
            res = stored != null;
            PreferenceUtil.setString(PREF_KEY_FILTER_APP_VERSION, version);
        }
        return res;
    }

    private void saveToCacheSync(ApplicationBase app, Bundle page, String url) {
        File cacheFile = getCacheFile(app, url);
        // No file is written when ParcelUtil yields an empty cache name for the URL.
        if (cacheFile != null) {
            ParcelUtil.serialize(cacheFile, page);
        }
    }

    private Bundle readFromCacheSync(ApplicationBase app, String url) {
        File cacheFile = getCacheFile(app, url);
        return cacheFile == null ? null : ParcelUtil.deserialize(cacheFile);
    }

    private static File getCacheFile(ApplicationBase app, String url) {
        String fileName = ParcelUtil.GetCacheName(url);
        // The file lives in the application's pages cache directory under a name derived from the
        // URL.
        File resFile = TextUtils.isEmpty(fileName) ? null : new File(app.getPagesCacheDir(), fileName);
        return resFile;
    }

    private static void setExtended() {
        int playerType = PlayerUtils.getPlayerType(0);
        // A stored type of 0 becomes 1; any other value is left unchanged.
        if (0 == playerType) {
            PlayerUtils.setPlayerType(1);
        }
    }

    private String getApplicationVersion(Context ctx) {
        // Stays "" when the package is not found; versionName itself may be null.
        String res = "";
        PackageManager pm = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        try {
            PackageInfo packInfo = pm.getPackageInfo(packageName, 0);
            res = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return res;
    }
}
