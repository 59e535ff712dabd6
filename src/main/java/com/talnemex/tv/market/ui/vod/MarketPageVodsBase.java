/*
 * Base for VOD page fragments: wraps the per-category preferred video id kept in preferences and
 * maps it to a list position. It also unpacks a data Bundle into the typed onNewVodVideos
 * callback.
 */
package com.talnemex.tv.market.ui.vod;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.fragments.MarketBaseUiFragment;
import com.talnemex.tv.market.ui.fragments.OnVodDataListener;
import com.talnemex.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class MarketPageVodsBase extends MarketBaseUiFragment
        implements OnVodDataListener {

    /**
     * @return res id of inflated view on onCreate
     */
    protected abstract int getLayoutId();

    protected void savePreferedVideoId(String category, String videoId){
        PreferenceUtil.setVideoIdForCategory(category, videoId);
    }

    protected String getPreferedVideoId(String categoryId) {
        return PreferenceUtil.getVideoForCategory(categoryId);
    }

    protected int getPreferedVideoPosition(String categoryId, List<?extends ItemUi> items){
        final String videoId = PreferenceUtil.getVideoForCategory(categoryId);
        // An empty or absent saved id gives position 0; otherwise the position comes from the
        // search, with 0 passed as its third argument.
        return !TextUtils.isEmpty(videoId) ? ItemsUtils.searchItemById(items, videoId, 0) : 0;
    }

    @Override
    public void onNewVodVideos(Bundle data) {
        // A null bundle is ignored; otherwise the list under "items" and the parcelable under
        // "category", cast to ItemBase, are forwarded.
        if (data != null){
            final ArrayList<ItemUi> items = data.getParcelableArrayList("items");
            final ItemBase item = (ItemBase) data.getParcelable("category");
            onNewVodVideos(items, item);
        }
    }
}
