/*
 * Serves EPG cast lists for a channel and time window over local broadcasts. A request intent is
 * validated and given defaults, then answered from the tag's cached Bundle while its stored expiry
 * is still ahead. Otherwise it becomes a URL built from the account's template and goes to
 * sendUrl, with the request remembered under that URL. When the page for that URL returns, the
 * casts are trimmed to the request's window, written into the tag's cache Bundle, and broadcast
 * with the selected cast index and progress. The URL template is set only by the account page.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;

import com.talnemex.app.Application;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.LruBundlesCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * CastsProviderService.java
 * Provides EPG casts by request.
 */
public class CastsProviderService extends BaseSendUrlReciever {
    private static final String TAG = LogTv.getClassName(CastsProviderService.class);
    
    public static final String ACTION_REQUEST_CASTS = ".requests_casts";
    private static final String ACTION_RECIEVE_CASTS_PAGE = ".page_casts";
    public static final String ACTION_SEND_CASTS = ".casts";

    public static final String INTENT_KEY_CHANNEL_ID = "chId";
    public static final String INTENT_KEY_TIME_FROM = "tFrom";
    public static final String INTENT_KEY_TIME_TO = "tTo";
    public static final String INTENT_KEY_TIME_SELECT = "tSel";
    public static final String INTENT_KEY_TAG = "tag";
    public static final String INTENT_KEY_RECIEVER_TAG = "recTag";
    public static final String INTENT_KEY_EXPIRES = "exp";

    public static final String KEY_SELECTED_CAST_INDEX = "selCast";
    public static final String KEY_CASTS = "casts";
    public static final String KEY_PROGRESS_FLOAT = "pgs";

    /**
     * Expiry used when a request carries none; it is added to the current time.
     */
    public static final long DEFAULT_EXPIRES_INTERVAL_MS = 10800000;
    /**
     * With no time extras, a request spans from now minus CASTS_START_INTERVAL_MS to now plus
     * this, that is from two hours before the current time to three hours after it.
     */
    public static final long CASTS_INTERVAL_MS = 3 * 60 * 60 * 1000;
    public static final long CASTS_START_INTERVAL_MS = 2 * 60 * 60 * 1000;
    private static final String KEY_BUNDLE = "bundle";
    private static final String KEY_CHANNEL_ID = "chId";
    private static final String KEY_TIMEZONE = "keyCurrentTimeZone";
    private static final String KEY_EXPIRES = "keyExpires";

    /**
     * Placeholders in the account URL template, replaced in this order by the channel id, the
     * start time and the end time in makeUrl.
     */
    private static final String[] mSources = new String[]{"$CHANNELID", "$STARTDATE", "$ENDDATE"};
    private String mUrlTemplate = "";
    /**
     * Entries are Bundles keyed by the request tag, holding the casts, the time zone they were
     * built in, and an expiry.
     */
    private final LruBundlesCache mCastsCache;
    /**
     * Shared by handleRequestsCasts, requestCasts and makeUrl, and each call sets it before
     * reading it; being UTC, formatted times come out in UTC.
     */
    private final Time mTime = new Time("UTC");
    /**
     * Pending fetches keyed by URL; a second request with the same URL replaces the first, so only
     * the later intent is answered when the page arrives.
     */
    private final Map<String, Intent> mUrlToRequest = new HashMap<>();

    public CastsProviderService(Context ctx) {
        super(ctx);
        mCastsCache = Application.getInstance().getLruCache(15);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (ACTION_REQUEST_CASTS.equals(action)) {
            handleRequestsCasts(intent);
        } else if (ACTION_RECIEVE_CASTS_PAGE.equals(action)) {
            handleCasts(intent);
        } else if (".page_account".equals(action)) {
            handleAccount(intent);
        }
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter res = new IntentFilter(ACTION_REQUEST_CASTS);
        res.addAction(ACTION_RECIEVE_CASTS_PAGE);
        res.addAction(".page_account");
        return res;
    }

    /**
     * Drops the request without reply if there is no channel id, the start is not positive, the
     * end is not positive or is before the start, or the expiry has already passed.
     */
    private void handleRequestsCasts(final Intent intent) {
        mTime.setToNow();
        final long now = mTime.toMillis(false);
        final String chId = intent.getStringExtra(INTENT_KEY_CHANNEL_ID);
        if (TextUtils.isEmpty(chId)) {
            return;
        }
        final long from = intent.getLongExtra(INTENT_KEY_TIME_FROM, now - CASTS_START_INTERVAL_MS);
        if (from <= 0) {
            return;
        }
        final long to = intent.getLongExtra(INTENT_KEY_TIME_TO, now + CASTS_INTERVAL_MS);
        if (to <= 0 || to < from) {
            return;
        }
        // The selected time is written back so the copy passed on, which later becomes the reply,
        // carries it even when it was defaulted.
        final long selected = intent.getLongExtra(INTENT_KEY_TIME_SELECT, now);
        intent.putExtra(INTENT_KEY_TIME_SELECT, selected);
        final long exp = intent.getLongExtra(INTENT_KEY_EXPIRES, System.currentTimeMillis() + DEFAULT_EXPIRES_INTERVAL_MS);
        if (exp <= System.currentTimeMillis()) {
            return;
        }
        final String tag = intent.getStringExtra(INTENT_KEY_TAG);
        // Passing a copy keeps the caller's intent unchanged when the reply later sets its action,
        // category and extras.
        requestCasts(chId, from, to, selected, tag, exp, new Intent(intent));
    }

    /**
     * Handles a page fetched through sendUrl: the bundle holds the casts and channel id, and "url"
     * tells which pending request it answers.
     */
    private void handleCasts(Intent intent) {
        LogTv.d(TAG, "Casts page recieved");
        final Bundle b = intent.getBundleExtra(KEY_BUNDLE);
        final String url = intent.getStringExtra("url");
        if (b == null || TextUtils.isEmpty(url)) {
            return;
        }
        ArrayList<Cast> casts = b.getParcelableArrayList(KEY_CASTS);
        final String chId = b.getString(KEY_CHANNEL_ID);
        if (TextUtils.isEmpty(chId) || casts == null) {
            return;
        }
        final int size = casts.size();
        LogTv.d(TAG, "casts size - ", size);
        // Removing the entry means each pending request is answered at most once.
        Intent request = mUrlToRequest.remove(url);
        if (request != null) {
            casts = cutCasts(request.getLongExtra(INTENT_KEY_TIME_FROM, 0), request.getLongExtra(INTENT_KEY_TIME_TO, 0), casts);
            final String chTag = request.getStringExtra(INTENT_KEY_TAG);
            // The trimmed list replaces the tag's cached casts, which requestCasts serves until
            // the expiry it stored before the fetch.
            final Bundle cached = mCastsCache.get(chTag);
            cached.putParcelableArrayList(KEY_CASTS, casts);
            mCastsCache.put(chTag, cached);
            final long selTime = request.getLongExtra(INTENT_KEY_TIME_SELECT, 0);
            getSelectedCastIndexAndProgress(selTime, casts, request);
        } else {
            request = new Intent();
            request.putExtra(KEY_SELECTED_CAST_INDEX, -1);
        }
        // size is the count before trimming, so a page whose casts all fall outside the window
        // still sends an empty list.
        if (size != 0) {
            sendCasts(request, casts);
        }
    }

    /**
     * Keeps the casts between left, the first one for which alreadyFinished(from) is false, and
     * right, the last one for which alreadyStarted(to) is true. For example, with A, B, C where
     * only A is finished at from and only A and B have started at to, left is 1, right is 1 and
     * the result is [B]. If no cast passes a test, that bound stays at the list end; a
     * non-positive from or to returns the list unchanged.
     */
    private ArrayList<Cast> cutCasts(long from, long to, ArrayList<Cast> casts) {
        if (casts == null) {
            return new ArrayList<>(0);
        } else if (casts.isEmpty() || from <= 0 || to <= 0) {
            return casts;
        } else {
            final int count = casts.size();
            int left = 0;
            int right = count - 1;
            int i;
            for (i = 0; i < count; i++) {
                if (!casts.get(i).alreadyFinished(from)) {
                    left = i;
                    break;
                }
            }
            for (i = count - 1; i >= 0; i--) {
                if (casts.get(i).alreadyStarted(to)) {
                    right = i;
                    break;
                }
            }
            // When both bounds cover the whole list, the same list object is returned rather than
            // a copy.
            if (left == 0 && right == (count - 1)) {
                return casts;
            } else if (left > right) {
                return new ArrayList<>(0);
            } else {
                final ArrayList<Cast> res = new ArrayList<>(right - left + 1);
                for (i = left; i <= right; i++) {
                    res.add(casts.get(i));
                }
                return res;
            }
        }
    }

    /**
     * Stores the account's "cast" URL template; each later account page replaces it.
     */
    private void handleAccount(Intent intent) {
        final Bundle b = intent.getBundleExtra(KEY_BUNDLE);
        if (b != null) {
            mUrlTemplate = b.getString("cast");
        }
    }

    /**
     * Fills the template's channel, start and end placeholders; the times are RFC 3339 strings
     * taken from the UTC clock.
     */
    private String makeUrl(final String channelId, final long from, final long to) {
        final String[] destinations = new String[]{channelId, null, null};
        mTime.set(from);
        destinations[1] = mTime.format3339(false);
        mTime.set(to);
        destinations[2] = mTime.format3339(false);
        return TextUtils.replace(mUrlTemplate, mSources, destinations).toString();
    }

    /**
     * Compares the current time zone with the one cached for the tag before trusting any cached
     * casts.
     */
    private void requestCasts(String channelId, long from, long to, long select, String tag, long expires, Intent request) {
        LogTv.d(TAG, "request casts. tag - " + tag + ". from - " + from + ". to - " + to);
        try {
            final String currentTimeZone = Time.getCurrentTimezone();
            final Bundle chCache = mCastsCache.get(tag);
            final String cachedTimeZone = chCache.getString(KEY_TIMEZONE);
            // A time-zone change clears the whole tag bundle, casts and expiry included, so the
            // check below falls through to a fetch.
            if (!TextUtils.equals(currentTimeZone, cachedTimeZone)) {
                chCache.clear();
                chCache.putString(KEY_TIMEZONE, currentTimeZone);
            }
            long exp = chCache.getLong(makeExpiresKey(tag), 0);
            LogTv.d(TAG, "expires - " + exp);
            mTime.setToNow();
            // A cache hit needs both an unexpired entry and a stored casts list; a bundle holding
            // only an expiry is fetched again.
            if (exp >= mTime.toMillis(false)) {
                final ArrayList<Cast> res = chCache.getParcelableArrayList(KEY_CASTS);
                if (res != null) {
                    LogTv.d(TAG, "Casts send from cache. tag - " + tag + ". Size - " + res.size());
                    getSelectedCastIndexAndProgress(select, res, request);
                    sendCasts(request, res);
                    return;
                }
            }
            // The new expiry is stored before the fetch so that it covers the casts handleCasts
            // writes for this tag later.
            chCache.putLong(makeExpiresKey(tag), expires);
            mCastsCache.put(tag, chCache);
            final String url = makeUrl(channelId, from, to);
            requestCasts(url, request);
        } catch (Exception e) {
            e.printStackTrace();
            LogTv.e(this, e);
            mCastsCache.put(tag, new Bundle());
        }
    }

    /**
     * Registering before sendUrl lets handleCasts find this request when the page comes back.
     */
    private void requestCasts(String url, Intent request) {
        mUrlToRequest.put(url, request);
        sendUrl(url);
    }

    private void sendCasts(Intent request, ArrayList<Cast> casts) {
        request.setAction(ACTION_SEND_CASTS);
        request.putParcelableArrayListExtra(KEY_CASTS, casts);
        // The receiver tag becomes a category, so only receivers registered with that category
        // match the broadcast.
        final String recTag = request.getStringExtra(INTENT_KEY_RECIEVER_TAG);
        if (!TextUtils.isEmpty(recTag)) {
            request.addCategory(recTag);
        }
        mLocalBroadcast.sendBroadcast(request);
    }

    /**
     * Expiries live inside the tag's own bundle, under "keyExpires" followed by the tag.
     */
    private String makeExpiresKey(String key) {
        return KEY_EXPIRES + key;
    }

    /**
     * Adds KEY_SELECTED_CAST_INDEX only when findCurrentItemIndex finds a cast for time, and
     * KEY_PROGRESS_FLOAT only when that cast's progress is not negative; otherwise the intent
     * keeps whatever values it already had.
     */
    private void getSelectedCastIndexAndProgress(long time, List<Cast> casts, Intent outIntent) {
        if (casts != null && !casts.isEmpty() && time > 0) {
            int selectedIndex = Cast.findCurrentItemIndex(casts, time);
            if (selectedIndex >= 0) {
                outIntent.putExtra(KEY_SELECTED_CAST_INDEX, selectedIndex);
                final Cast playingCast = casts.get(selectedIndex);
                final float progress = playingCast.getProgress(time);
                if (progress >= 0) {
                    outIntent.putExtra(KEY_PROGRESS_FLOAT, progress);
                }
            }
        }
    }
}
