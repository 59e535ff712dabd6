/*
 * Loads program casts for a channel by broadcasting a request URL and waiting for a reply
 * broadcast, with a per-tag bundle cache in front. requestCasts serves cached casts while their
 * expiry has not passed; otherwise it stores the new expiry, builds the URL from the template,
 * remembers which tag asked for it and sends the request. The receiver from initBroadcasts matches
 * the reply URL back to that tag, caches the casts and notifies the activity's listener. onAttach
 * must run before requestCasts, since it sets the broadcast manager, template and listener; onStop
 * saves the template into the activity intent and empties the cache.
 */
package com.talnemex.tv.fragments.behave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.Time;

import com.talnemex.app.Application;
import com.talnemex.baselib.fragment.BaseBehaveFragmentBroadcast;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.LruBundlesCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CastsLoader extends BaseBehaveFragmentBroadcast {
    private static final String KEY_EXPIRES = "keyExpires";
    private static final String KEY_CASTS = "casts";
    private static final String KEY_CHANNEL_ID = "chId";
    private static final String KEY_TIMEZONE = "keyCurrentTimeZone";
    private static final String KEY_URL_TEMPLATE = "urlTemplate";
    private static final String INTENT_KEY_URL = "url";
    private static final String INTENT_KEY_BUNDLE = "bundle";
    private static final String INTENT_FILTER_SEND = ".page_send_url";
    private static final IntentFilter INTENT_FILTER_CASTS = new IntentFilter(".page_casts");
    /**
     * Template placeholders, replaced in this order by channel id, start time and end time in
     * makeUrl.
     */
    private final String[] mSources = new String[]{"$CHANNELID", "$STARTDATE", "$ENDDATE"};
    /**
     * Shared Time kept in UTC; requestCasts uses it for "now" and makeUrl for formatting, each
     * resetting it first.
     */
    private final Time mTime = new Time();
    private final LruBundlesCache mCastsCache = Application.getInstance().getLruCache(15);
    /**
     * Pending requests, URL to tag; an entry is removed when its reply arrives, so a repeated
     * reply for the same URL finds no tag.
     */
    private final Map<String, String> mUrlToTag = new HashMap<String, String>();
    private OnCastsRecievedListener mListener;
    private LocalBroadcastManager mBroadcast;
    private String mUrlTemplate;
    private static final String TAG = "Castsloader";

    public interface OnCastsRecievedListener {
        public void onCaststRecieved(String tag, ArrayList<Cast> casts);
    }

    public CastsLoader() {
        mTime.switchTimezone("UTC");
    }

    public void setUrlTemplate(String urlTemplate) {
        mUrlTemplate = urlTemplate;
    }

    @Override
    protected void initBroadcasts() {
        BroadcastReceiver reciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                abortBroadcast();
                LogTv.d(TAG, "Casts recieved");
                Bundle bb = intent.getBundleExtra(INTENT_KEY_BUNDLE);
                String url = intent.getStringExtra(INTENT_KEY_URL);
                // Replies missing the bundle, URL, channel id or cast list are ignored.
                if (bb == null || TextUtils.isEmpty(url)) {
                    return;
                }
                ArrayList<Cast> casts;
                casts = bb.getParcelableArrayList(KEY_CASTS);
                String channelId = bb.getString(KEY_CHANNEL_ID);
                if (TextUtils.isEmpty(channelId) || casts == null) {
                    return;
                }
                int size = casts.size();
                LogTv.d(TAG, "casts size - " + size);
                // An unknown URL yields a null tag, which skips caching but still reaches the
                // listener below when casts are non-empty.
                String tag = mUrlToTag.remove(url);
                if (!TextUtils.isEmpty(tag)) {
                    Bundle ctCache = mCastsCache.get(tag);
                    ctCache.putParcelableArrayList(KEY_CASTS, casts);
                    mCastsCache.put(tag, ctCache);
                }
                // Empty lists are still cached, so a later requestCasts within the expiry delivers
                // the empty list from cache even though it is not delivered here.
                if (size == 0) {
                    return;
                }
                mListener.onCaststRecieved(tag, casts);
                LogTv.d(TAG, "Casts send from broadcast. tag - " + tag);
            }
        };
        registerReciever(INTENT_FILTER_CASTS, reciever);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mBroadcast = LocalBroadcastManager.getInstance(activity);
        // Reads the template onStop saved into the activity intent, so a value from setUrlTemplate
        // survives a stop; absent becomes empty.
        mUrlTemplate = getActivity().getIntent().getStringExtra(KEY_URL_TEMPLATE);
        if (mUrlTemplate == null) {
            mUrlTemplate = "";
        }
        try {
            // If the activity does not implement the interface, only an error is logged and
            // mListener stays null.
            mListener = (OnCastsRecievedListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString()
                    + " must implement OnCastsRecievedListener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Intent intent = getActivity().getIntent();
        intent.putExtra(KEY_URL_TEMPLATE, mUrlTemplate);
        // Drops every cached list and expiry, so after a restart each tag is fetched again.
        mCastsCache.evictAll();
    }

    public void requestCasts(String channelId, long from, long to, String tag, long expires) {
        LogTv.d(TAG, "request casts. tag - " + tag + ". from - " + from + ". to - " + to);
        // A cache bundle belongs to one device time zone: if it was filled under another zone, or
        // has no zone yet, it is wiped, so the expiry below reads 0 and a fetch follows.
        final String currentTimeZone = Time.getCurrentTimezone();
        Bundle chCache = mCastsCache.get(tag);
        final String cachedTimeZone = chCache.getString(KEY_TIMEZONE);
        if (!TextUtils.equals(currentTimeZone, cachedTimeZone)) {
            chCache.clear();
            chCache.putString(KEY_TIMEZONE, currentTimeZone);
        }
        long exp = chCache.getLong(makeExpiresKey(tag), 0);
        LogTv.d(TAG, "expires - " + exp);
        mTime.setToNow();
        // Cache hit when expiry >= now, e.g. expiry 1000 at now 999 hits, at 1001 refetches; a hit
        // also needs stored casts, so an expiry with no reply yet sends another request.
        if (exp >= mTime.toMillis(false)) {
            ArrayList<Cast> res = chCache.getParcelableArrayList(KEY_CASTS);
            if (res != null) {
                LogTv.d(TAG, "Casts send from cache. tag - " + tag + ". Size - " + res.size());
                mListener.onCaststRecieved(tag, res);
                return;
            }
        }
        // The new expiry is stored before any reply arrives; casts from an earlier load stay until
        // the reply replaces them.
        chCache.putLong(makeExpiresKey(tag), expires);
        mCastsCache.put(tag, chCache);
        final String url = makeUrl(channelId, from, to);
        // If two tags build the same URL, the later tag overwrites the earlier, and only it gets
        // the reply cached.
        mUrlToTag.put(url, tag);
        Intent intent = new Intent(INTENT_FILTER_SEND);
        intent.putExtra(INTENT_KEY_URL, url);
        mBroadcast.sendBroadcast(intent);
    }

    /**
     * E.g. tag "5" gives "keyExpires5".
     */
    private String makeExpiresKey(String tag) {
        return KEY_EXPIRES + tag;
    }

    /**
     * from and to are epoch milliseconds, formatted as RFC 3339 strings in UTC; TextUtils.replace
     * swaps each placeholder for the entry at the same index.
     */
    private String makeUrl(String channelId, long from, long to) {
        String[] destinations = new String[3];
        destinations[0] = channelId;
        mTime.set(from);
        destinations[1] = mTime.format3339(false);
        mTime.set(to);
        destinations[2] = mTime.format3339(false);
        final String url = TextUtils.replace(mUrlTemplate, mSources, destinations).toString();
        return url;
    }
}
