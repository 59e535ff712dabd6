/*
 * Supplies VOD video pages to the host activity, serving them from an in-memory cache keyed by URL
 * and requesting them through a broadcast channel. requestVodChannel delivers a cached page at
 * once and asks for a fresh one only on a miss, or when the copy is older than ten minutes or
 * stamped in the future. The ordered-broadcast receiver delivers each incoming page, stamps it
 * with the current time and caches it. The cache is emptied in onStop.
 */
package com.talnemex.tv.fragments.behave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.app.Application;
import com.talnemex.baselib.fragment.BaseBehaveFragmentBroadcast;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.LruBundlesCache;

import java.util.ArrayList;
import java.util.List;

public class VodChannelLoader extends BaseBehaveFragmentBroadcast {
    private static final String TAG = "VodChannelsLoader";

    private static final String INTENT_FILTER_VOD  = ".page_videos";
    private static final String INTENT_KEY_URL = "url";
    private static final String INTENT_KEY_BUNDLE = "bundle";
    private static final String KEY_VOD_ITEMS = "items";
    private static final String KEY_VOD_CATEGORY_ID = "catId";
    private static final String KEY_VOD_TITLE = "title";
    private static final String KEY_VOD_TIME = "time";

    /**
     * Ten minutes: a cached page younger than this is not requested again.
     */
    private static final int VOD_RELOAD_TIMEOUT_MS = 10 * 60 * 1000;

    private OnNewVodVideosListener mVodListener;

    private final LruBundlesCache mLruCache;

    public interface OnNewVodVideosListener {
        void onNewVodVideos(List<? extends ItemUi> videos, ItemBase parent);
    }

    {
        mLruCache = Application.getInstance().getLruCache(15);
    }

    /**
     * Without the interface mVodListener stays null and pages are cached but never delivered.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mVodListener = (OnNewVodVideosListener) activity;
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            LogTv.e(TAG, activity.toString() + " must implement OnNewVodChannelListener interface");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache lives only while the fragment is started, so after a stop every page is
        // requested again.
        mLruCache.evictAll();
    }

    public void requestVodChannel(final String url) {
        LogTv.d(TAG, "request vod. url: " + url);
        // getByUrl is expected to return an empty Bundle on a miss, since size() is called without
        // a null check.
        Bundle page = mLruCache.getByUrl(url);

        if (page.size() > 0) {
            handleVodChannel(page);
            // Example: a page cached 240000 ms ago is within 600000, so no request is sent; one
            // cached 720000 ms ago is shown and then reloaded, so the listener gets that URL
            // twice.
            long dt = System.currentTimeMillis() - page.getLong(KEY_VOD_TIME);
            if (dt >= 0 && dt <= VOD_RELOAD_TIMEOUT_MS) {
                return;
            }
        }

        sendUrl(url);
    }

    @Override
    protected void initBroadcasts() {

        BroadcastReceiver vodReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ends the ordered broadcast here, so receivers below priority 3 don't get the
                // page.
                abortBroadcast();
                Bundle bb = intent.getBundleExtra(INTENT_KEY_BUNDLE);
                if (bb != null) {
                    String url = bb.getString(INTENT_KEY_URL);
                    // A page without a URL can't be cached and is ignored entirely.
                    if (!TextUtils.isEmpty(url)) {
                        handleVodChannel(bb);
                        // Stamped after delivery and before caching; requestVodChannel measures
                        // the page's age from this stamp.
                        bb.putLong(KEY_VOD_TIME, System.currentTimeMillis());
                        mLruCache.putByUrl(url, bb);
                    }
                }
            }
        };

        IntentFilter vod = new IntentFilter(INTENT_FILTER_VOD);
        vod.setPriority(3);
        registerReciever(vod, vodReciever);
    }

    /**
     * Sets the "category" parcelable as parent on every item before passing the list on; with no
     * parent the items are passed unchanged.
     */
    private void handleVodChannel(final Bundle page) {
        if (mVodListener != null && page != null) {
            final ArrayList<ItemUi> videos = page.getParcelableArrayList(KEY_VOD_ITEMS);
            final ItemBase parent = page.getParcelable("category");
            if (parent != null) {
                // хак для того, чтобы установить у дочерних элементов родителя
                for (ItemUi video : videos) {
                    video.setParent(parent);
                }
            }

            LogTv.d(TAG, "handle vod page parent - " + parent);

            mVodListener.onNewVodVideos(videos, parent);
        }
    }
}
