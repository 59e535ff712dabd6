/*
 * Records, for each item in a received catalog page, the id of the category or VOD channel it was
 * listed under, so a video's parent can be looked up by its id. Pages arrive through onReceive as
 * bundles. Writes and getCategoryForVideo are synchronized on the instance because they share
 * mTree.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv.market.items.VodChannel;
import com.talnemex.tv.market.items.interfaces.ItemBase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * ContentTreeBuilder.java
 * Cache for categories tree, stores information about category parent.
 * As Leafs VOD only videos you can get only parent category of videos.
 */
public class ContentTreeBuilder extends BaseBroadcastReciever {
    public static final String[] INTENT_ACTIONS = new String[]{
            ".page_channel",
            ".page_content",
            ".page_market",
            ".page_videos",
            ".page_vod_channel",
    };

    private static final String CACHE_FILE = "content_tree";
    private final Map<String, String> mTree = new HashMap<>(256);

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle b = intent.getBundleExtra("bundle");
        if (b != null) {
            handlePage(b);
        }
    }

    /**
     * Returns null for an id that has not appeared in any page.
     */
    public synchronized String getCategoryForVideo(String vodId) {
        return mTree.get(vodId);
    }

    private boolean isPageFromCache(Intent pageIntent) {
        return TextUtils.equals(pageIntent.getStringExtra("intentTag"), "cached");
    }

    /**
     * A page carries either an "items" list with its "category", or a "vod" channel whose mItems
     * are the children; a page lacking its parent item is ignored.
     */
    private boolean handlePage(Bundle b) {
        List<? extends ItemBase> childs = b.getParcelableArrayList("items");
        ItemBase category;
        if (childs == null) {
            final VodChannel vod = b.getParcelable("vod");
            if (vod == null) {
                return false;
            }
            category = vod;
            childs = vod.mItems;
        } else {
            category = b.getParcelable("category");
            if (category == null) {
                return false;
            }
        }
        addItems(category, childs);
        return true;
    }

    private synchronized void addItems(ItemBase category, List<? extends ItemBase> childs) {
        final String catId = category.getId();
        // A child listed on several pages keeps the parent from the most recent page.
        for (ItemBase child : childs) {
            mTree.put(child.getId(), catId);
        }
    }
}
