/*
 * Every market page replaces the previous one in android.R.id.content under one tag, so at most
 * one page is attached and a lookup by that tag finds the current page. The headless market events
 * handler is created by key through Application. It receives the server pages and calls back here
 * with one Bundle per page type. User actions on pages, such as links, item details and ratings,
 * go back the other way to that handler. A preview loader runs alongside and feeds channel stills
 * only to the current page.
 */
package com.talnemex.app;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.fragments.behave.MarketEventsHandler;
import com.talnemex.tv.fragments.behave.PreviewLoader;
import com.talnemex.tv.fragments.dialogs.DialogRate;
import com.talnemex.tv.fragments.pages.OnItemBrowseListener;
import com.talnemex.tv.fragments.pages.VodDetail;
import com.talnemex.tv.market.items.LivePreview;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.ui.fragments.FragmentPager;
import com.talnemex.tv.market.ui.fragments.LoadingFragment;
import com.talnemex.tv.market.ui.fragments.MarketBaseUiFragment;
import com.talnemex.tv.market.ui.fragments.MarketPageChannelDetails;
import com.talnemex.tv.market.ui.fragments.MarketPageGrid;
import com.talnemex.tv.market.ui.fragments.MarketPageSubscriptionDetails;
import com.talnemex.tv.market.ui.fragments.MarketPageSubscriptions;
import com.talnemex.tv.market.ui.fragments.SearchPageGrid;
import com.talnemex.tv.market.ui.vod.MarketPageVodCategoriesGalleries;
import com.talnemex.tv.market.ui.vod.MarketPageVodsGrid;
import com.talnemex.tv.market.ui.vod.OnItemDetailListener;

/**
 * The market: shows each page the market handler receives (tabs, grids, channel, subscription and
 * VOD pages), and sends on what the user opens, plays or rates.
 */
public class TvMarketActivity extends BaseSupportActivity implements
        MarketEventsHandler.OnMarketEventsListener,
        MarketBaseUiFragment.OnMarketPageRequestListener,
        MarketPageChannelDetails.OnDetailsPageListener,
        OnItemBrowseListener,
        OnItemDetailListener,
        DialogRate.OnRateChannelListener,
        PreviewLoader.OnNewPreviewListener {

    /**
     * Must equal the key registered for the handler in the application's fragment map, because the
     * same string both creates and finds it.
     */
    private static final String FR_TAG_MARKET_EVENTS_HANDLER = "markEH";
    private static final String FR_TAG_PAGE = "marketPage";
    private static final String FR_TAG_RATE = "frRate";
    private static final String FR_TAG_PREVIEW_LOADER = "previewLoader";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Nothing is added at start; every page appears through a handler callback.
     */
    @Override
    protected void addUiFragments(FragmentManager frMan) {
    }

    /**
     * The handler is created through the application's fragment map by key, and the preview loader
     * is added in the same transaction.
     */
    @Override
    protected void addNoUiFragments(FragmentManager frMan) {
        frMan.beginTransaction()
                .add(Application.getSupportFragment(FR_TAG_MARKET_EVENTS_HANDLER, this), FR_TAG_MARKET_EVENTS_HANDLER)
                .add(new PreviewLoader(), FR_TAG_PREVIEW_LOADER)
                .commit();
    }

    /**
     * Returns null when no handler is attached under the tag; every caller checks for that.
     */
    private MarketEventsHandler getEventsHandler() {
        return findFragmentByTag(FR_TAG_MARKET_EVENTS_HANDLER, MarketEventsHandler.class);
    }

    /**
     * Every page goes through here with the same tag, which is what lets onNewPreview reach the
     * page on screen.
     */
    private void showPage(BaseFragment page) {
        setContainerFragment(page, FR_TAG_PAGE, android.R.id.content);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Back walks the market's own page history before it leaves the market.
     */
    @Override
    public void onBackPressed() {
        final MarketEventsHandler handler = getEventsHandler();
        // The order of the checks matters: navigateBack runs only when couldNavigateBack is true.
        // The activity closes when there is no handler, when it cannot go back, or when
        // navigateBack returns false.
        if (handler == null || !handler.couldNavigateBack() || !handler.navigateBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onGridPageOpen(Bundle bb) {
        showPage(MarketPageGrid.newInstance(bb));
    }

    @Override
    public void onPagerOpen(Bundle bb) {
        showPage(FragmentPager.newInstance(bb));
    }

    @Override
    public void onChannelPageOpen(Bundle bb) {
        showPage(MarketPageChannelDetails.newInstance(bb));
        // Only a channel bundle that carries a preview starts the loader, and the page is already
        // shown by then.
        final LivePreview preview = bb.getParcelable(MarketEventsHandler.KEY_CHANNEL_PREVIEW);
        final PreviewLoader loader = findFragmentByTag(FR_TAG_PREVIEW_LOADER, PreviewLoader.class);
        if (preview != null && loader != null) {
            // The interval is set before startLoading, so loading uses this channel's interval
            // from the start.
            loader.setUpdateInterval(preview.mUpdateTimeMs);
            loader.startLoading(preview.mUrl);
        }
    }

    /**
     * The channel page shows each new still of its live preview; on other pages the loader stops.
     */
    @Override
    public boolean onNewPreview(String url, Bitmap bitmap) {
        final PreviewLoader.OnNewPreviewListener page = findFragmentByTag(FR_TAG_PAGE, PreviewLoader.OnNewPreviewListener.class);
        // The lookup is by type, so only a page that implements the listener gets the still; any
        // other page, or no page, gives false.
        return page != null && page.onNewPreview(url, bitmap);
    }

    @Override
    public void onSubscriptionPageOpen(Bundle bb) {
        showPage(MarketPageSubscriptionDetails.newInstance(bb));
    }

    @Override
    public void onSubscriptionsPageOpen(Bundle bb) {
        showPage(MarketPageSubscriptions.newInstance(bb));
    }

    @Override
    public void onVodDetailsPageOpen(Bundle bb) {
        // The video and channel are read by these literal keys, and either is passed on as null if
        // the bundle lacks it.
        showPage(VodDetail.newInstance((VodVideo) bb.getParcelable("video"), (MarketChannel) bb.getParcelable("channel")));
    }

    @Override
    public void onExpandableListOpen(Bundle bb) {
        showPage(MarketPageVodCategoriesGalleries.newInstance(bb));
    }

    @Override
    public void onVodListOpen(Bundle bb) {
        showPage(MarketPageVodsGrid.newInstance(bb));
    }

    @Override
    public void onSearchPageOpen(Bundle bb) {
        showPage(SearchPageGrid.newInstance(bb));
    }

    @Override
    public void showProgressPage() {
        // The loading page takes the single page slot, so the next page shown replaces it.
        showPage(LoadingFragment.newInstance());
    }

    @Override
    public void onSetTitle(String title) {
        setTitle(title);
    }

    /**
     * A content page is shown by the kind of its category, as on the main screen.
     */
    @Override
    public void onContentDataRecieve(Bundle bb) {
        final MarketCategory category = bb.getParcelable("category");
        // The content type picks the page: 2 goes to onVodListOpen, 1 to onExpandableListOpen, and
        // any other value or a missing category to onGridPageOpen.
        if (category != null && category.mContentType == 2) {
            onVodListOpen(bb);
        } else if (category != null && category.mContentType == 1) {
            onExpandableListOpen(bb);
        } else {
            onGridPageOpen(bb);
        }
    }

    @Override
    public void urlSend(String url) {
        // Passes no input bundle, so both overloads reach the handler the same way.
        urlSend(url, null);
    }

    @Override
    public void urlSend(String url, Bundle input) {
        final MarketEventsHandler handler = getEventsHandler();
        if (handler != null) {
            handler.sendMarketUrl(url, input);
        }
    }

    @Override
    public void browseItem(ItemBrowsable item) {
        final MarketEventsHandler handler = getEventsHandler();
        if (handler != null) {
            // Browsing sends the item's browse link as a plain URL, while detailItem passes the
            // whole item to sendMarketUrl.
            handler.sendUrl(item.getBrowseHref());
        }
    }

    @Override
    public void detailItem(ItemBrowsable item) {
        final MarketEventsHandler handler = getEventsHandler();
        if (handler != null) {
            handler.sendMarketUrl(item);
        }
    }

    @Override
    public void onReview(float rating, int maxRating, String channelId, boolean isVideo) {
        // Any open rating dialog is dismissed first, so two dialogs never stack under the same
        // tag.
        final DialogFragment old = (DialogFragment) mFrManager.findFragmentByTag(FR_TAG_RATE);
        if (old != null) {
            old.dismiss();
        }
        DialogRate.newInstance(rating, maxRating, channelId, isVideo).show(mFrManager, FR_TAG_RATE);
    }

    @Override
    public void channelRate(String channelId, int rate, boolean isVideo) {
        final MarketEventsHandler handler = getEventsHandler();
        if (handler != null) {
            // The rating dialog reports back here; the vote goes to the handler, or is dropped
            // when there is none.
            handler.voteChannel(channelId, rate, isVideo);
        }
    }
}
