/*
 * Turns market model objects into the view pieces of the market screens: grid tiles for browse
 * pages, and ordered groups of view binders for the details pages of channels, videos and
 * subscriptions. Layout sizes and header strings are read from the application's resources once,
 * when the factory is built. The details binders attach to one container, mParentLayoutId, except
 * those built by makeSubscriptionDetailsBinder. The public make methods assemble their groups from
 * small protected builders; builders such as makeDescriptionBlock return null when their data is
 * missing, so the caller adds a block and its separator only when one was produced.
 */
package com.talnemex.tv.market.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.market.items.BaseVideoItem;
import com.talnemex.tv.market.items.Image;
import com.talnemex.tv.market.items.LivePreview;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.items.MarketTab;
import com.talnemex.tv.market.items.Rating;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.ui.fragments.OnPageCallListener;
import com.talnemex.tv.market.ui.grid.MarketGridItem;
import com.talnemex.tv.market.ui.grid.items.ItemCategory;
import com.talnemex.tv.market.ui.grid.items.ItemContent;
import com.talnemex.tv.market.ui.grid.items.ItemSubscription;
import com.talnemex.tv.market.ui.grid.items.ItemVodVideo;
import com.talnemex.tv.market.ui.viewbinders.GroupBinder;
import com.talnemex.tv.market.ui.viewbinders.HeaderBlockBinder;
import com.talnemex.tv.market.ui.viewbinders.IViewBinder;
import com.talnemex.tv.market.ui.viewbinders.MarketGridBinder;
import com.talnemex.tv.market.ui.viewbinders.OnReviewListener;
import com.talnemex.tv.market.ui.viewbinders.ReviewBlockBinder;
import com.talnemex.tv.market.ui.viewbinders.ScreenshotsViewBinder;
import com.talnemex.tv.market.ui.viewbinders.SeparatorBind;
import com.talnemex.tv.market.ui.viewbinders.ShortReviewViewBinder;
import com.talnemex.tv.market.ui.viewbinders.SubscriptionBinder;
import com.talnemex.tv.market.ui.viewbinders.SubscriptionsGroupBinder;
import com.talnemex.tv.market.ui.viewbinders.TextBlockBinder;
import com.talnemex.tv.market.ui.viewbinders.VodTimeDurationBinder;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

public class MarketUiFactory2 {
    
    private static final String TAG = "MarketUiFactory2";

    /**
     * Every size and string below is resolved once, at construction, from the application-wide
     * Resources, and stays fixed for the factory's lifetime.
     */
    protected final Resources mResources = Application.getAppResources();
    protected final int mDetailsPageLogWidthPx = mResources.getDimensionPixelSize(R.dimen.logo_width);
    /**
     * Container for all details-page blocks, including separators from makeSeparator;
     * makeSubscriptionDetailsBinder uses its own container instead.
     */
    protected final int mParentLayoutId = R.id.market_details_channel_scroller_container;
    protected final String mReviewBlockHeader = mResources.getString(R.string.your_review);
    protected final String mTextBlockHeader = mResources.getString(R.string.description);
    protected final String mIncludedChannels = mResources.getString(R.string.subscription_included_channels);
    protected final int mContentLogoHeightPx = mResources.getDimensionPixelSize(R.dimen.market_item_logo_width);
    protected final int mScreenshotsFieldHeight = mResources.getDimensionPixelOffset(R.dimen.market_screenshot_height);
    /**
     * Top of the star scale handed to the review binders; stored rating values are divided by 10
     * before being shown on it.
     */
    protected static final int MAX_RATING = 5;
    
    
    
    /**
     * Collects channel header values under the keys logoUrl, languageText, titleText and price. A
     * null channel gives an empty Bundle, and logoUrl is left out when there are no logos or no
     * image is picked for the details logo width.
     */
    @SuppressWarnings("deprecation")
    public Bundle makeDetailSummary(MarketChannel content){
        Bundle bundle = new Bundle();
        if (content != null){
            List<Image> logos = content.mLogos;
            if (logos != null) {
                Image logo = Image.getBestImage(logos, mDetailsPageLogWidthPx);
                if (logo != null){
                    bundle.putString("logoUrl", logo.mUrl);
                }
            }
            bundle.putString("languageText", content.mLanguage);
            bundle.putString("titleText", content.mName);
            bundle.putString("price", content.getBuyText(mResources));
        }
        return bundle;
    }
    
    /**
     * Stacks the details blocks in a fixed order: subscriptions, description, screenshots or
     * preview, rating summary, then the user's review block. A channel lists its own
     * subscriptions; any other item gets the passed-in list. A null content yields an empty group.
     */
    public IViewBinder makeDetailBinders(BaseVideoItem content, OnPageCallListener listener, 
            OnReviewListener orl, OnShowMessageListener message, List<MarketSubscription> subscriptions) {
        GroupBinder binders = new GroupBinder();
        if (content != null) {
            // This one separator instance is added to the group several times.
            IViewBinder separator = makeSeparator();

            IViewBinder block;

            if (content instanceof MarketChannel) {                
                block = makeSubscriptionsBinder(((MarketChannel) content).mSubscriptions, listener, null);
            } else {
                block = makeSubscriptionsBinder(subscriptions, listener, null);               
            }
            if (block != null) {
                binders.add(block);
                binders.add(separator);
            }

            
            block = makeDescriptionBlock(content.mDescription);
            if (block != null) {
                binders.add(block);
                binders.add(separator);
            }
                      
            // Items that are neither channels nor videos have no media block.
            if (content instanceof MarketChannel) {
                block = makeScreenshotsBlock((MarketChannel) content, listener);
            } else if (content instanceof VodVideo) {
                block = makePreviewBlock(((VodVideo) content).mPreview);
            } else {
                block = null;
            }

            if (block != null) {
                binders.add(block);
            }

            // No separator is placed between the media block and the rating summary, so they
            // render next to each other.
            block = makeShortReview(content);            
            if (block != null) {
                binders.add(block);
            }
            
            // Added unconditionally, even when neither media nor a rating summary was built.
            binders.add(separator);

            block = makeReviewBlock(content, message, orl);            
            if (block != null) {
                binders.add(block);
                binders.add(separator);
            }
                       
        }
        return binders;
    }
    
    /**
     * Description first, then subscriptions; unlike makeDetailBinders, the subscription group here
     * receives the promotion text.
     */
    public IViewBinder makeDetailsBinder(String description, String promotion,
            List<MarketSubscription> subscriptions, VodVideo vod, OnPageCallListener listener, OnReviewListener orl, OnShowMessageListener message) {
        GroupBinder binders = new GroupBinder();
        IViewBinder separator = makeSeparator();
        IViewBinder block;
        block = makeDescriptionBlock(description);
        if (block != null) {
            binders.add(block);
            binders.add(separator);
        }
        if (subscriptions != null) {
            block = makeSubscriptionsBinder(subscriptions, listener, promotion);
            if (block != null) {
                binders.add(block);
                binders.add(separator);
            }            
        }
        return binders;
    }
    
    /**
     * Builds the subscription details page in its own scroll container: description, separator, an
     * included-channels header and a grid of the related channels. Unlike makeDescriptionBlock,
     * the text block is added even for an empty or null description.
     */
    public IViewBinder makeSubscriptionDetailsBinder(String description,
            List<Parcelable> relativeChannels, OnPageCallListener listener) {
        GroupBinder binders = new GroupBinder();
        // Built inline rather than through makeSeparator because it must attach to the
        // subscription container, not mParentLayoutId.
        final IViewBinder separator =
                new SeparatorBind(R.id.market_details_subscription_scrollcontainer,
                        Application.GetConfigParams().market_details_separator_height,
                        -1,
                        R.drawable.transparent);
        TextBlockBinder tb =
                new TextBlockBinder(R.id.market_details_subscription_scrollcontainer,
                        mTextBlockHeader, description);
        binders.add(tb);
        binders.add(separator);
        HeaderBlockBinder hbb = new HeaderBlockBinder(R.id.market_details_subscription_scrollcontainer, mIncludedChannels);
        binders.add(hbb);
        MarketGridBinder marketGridBinder = new MarketGridBinder(R.id.market_details_subscription_scrollcontainer, relativeChannels, listener);
        binders.add(marketGridBinder);

        return binders;
    }
    
    /**
     * @return default item's index
     */
    public int makePagesTitles(List<MarketTab> tabs, List<String>pageNames, List<String>hrefs){
        int defaultTabIndex = -1;
        if (tabs != null && tabs.size() > 0){
            MarketTab defaultTab = null;
            // Names and hrefs are appended in tab order to the lists the caller supplies, which
            // must be non-null, so both line up by index with tabs; entries already in them are
            // kept.
            for (MarketTab mt : tabs){
                pageNames.add(mt.mName);
                hrefs.add(mt.mHref);
            }
            // A null or empty tab list leaves the result at -1; otherwise, when defaultTab is not
            // found, the first tab, index 0, is used.
            defaultTabIndex = tabs.indexOf(defaultTab);
            if (defaultTabIndex < 0)
                defaultTabIndex = 0;
        }
        return defaultTabIndex;
    }
    
    /**
     * Converts a mixed list into grid tiles by dispatching on describeContents(), which the item
     * classes use as a type tag. A null list is treated as empty, and entries of any other type
     * produce no tile, so the result can be shorter than the input. Example: a category, an
     * unrecognised item and a VodVideo (tag 24) give two tiles.
     */
    public ArrayList<MarketGridItem> makeItems(List<Parcelable> items, OnPageCallListener listener){
        if (items == null){
            items = new ArrayList<Parcelable>();
        }
        LogTv.d(TAG, "Making items. N=" + items.size());
        ArrayList<MarketGridItem> res = new ArrayList<MarketGridItem>();
        for (Parcelable item : items) {
            final int type = item.describeContents();
            switch (type) {
                case MarketCategory.TYPE:
                    makeCategory(item, res, listener);
                    break;
                case MarketChannel.TYPE:
                    makeContent(item, res, listener);
                    break;
                case MarketSubscription.TYPE:
                    makeSubscription(item, res, listener);
                    break;
                case VodVideo.TYPE:
                    makeVodVideo(item, res, listener);
                    break;
            }
        }
        return res;
    }

    /**
     * Returns null for a null subscription, so callers must allow for a missing binder.
     */
    public SubscriptionBinder makeSubscriptionBinder(MarketSubscription ms, OnPageCallListener listener){
        if (ms != null){
            final SubscriptionBinder subscriptionBinder = new SubscriptionBinder(ms);
            return subscriptionBinder;
        }
        return null;
    }

    public SubscriptionBinder makeHeaderSubscriptionBinder(MarketSubscription ms, OnPageCallListener listener){
        // Delegates unchanged, so header and grid subscriptions get the same binder type.
        return makeSubscriptionBinder(ms, listener);
    }
    
    /**
     * Builds a channel tile with the logo Image.getBestImage picks for the tile logo size, an
     * empty price text and the average rating divided by 10. For example, a stored 45 shows as 4.5
     * out of MAX_RATING; without a rating the tile shows 0.
     */
    protected void makeContent(Parcelable item, List<MarketGridItem> gridItems,
            OnPageCallListener listener) {
        MarketChannel content = (MarketChannel) item;
        final String logoUrl = Image.getBestImage(content.mLogos, mContentLogoHeightPx).mUrl;
        final String price = new String();
        final Rating rating = content.mRating;
        float ratingValue = 0.0f;
        if (rating != null) {
            ratingValue = (float) rating.mValue / 10;
        }
        final ItemContent itemContent =
                new ItemContent(logoUrl, content.mName, content.mLanguage, price,
                        ratingValue, content.mHref);
        itemContent.setOnPageCallListener(listener);
        gridItems.add(itemContent);
    }

    protected void makeCategory(Parcelable item, List<MarketGridItem> gridItems,
            OnPageCallListener listener) {
        MarketCategory mCategory = (MarketCategory) item;
        // Uses the category logo URL for logo type 0 along with its id, name and href.
        final ItemCategory itemCategory =
                new ItemCategory(mCategory.mId, mCategory.getLogoUrl(0), mCategory.mName,
                        mCategory.mHref);
        itemCategory.setOnPageCallListener(listener);
        gridItems.add(itemCategory);
    }

    protected void makeSubscription(Parcelable item, List<MarketGridItem> gridItems,
            OnPageCallListener listener) {
        MarketSubscription subsItem = (MarketSubscription) item;
        // The tile wraps the subscription's own binder rather than copying separate fields.
        final ItemSubscription itemSubscription =
                new ItemSubscription(makeSubscriptionBinder(subsItem, listener));
        itemSubscription.setOnPageCallListener(listener);
        gridItems.add(itemSubscription);
    }

    protected void makeVodVideo(Parcelable item, List<MarketGridItem> gridItems,
            OnPageCallListener listener) {
        VodVideo vodItem = (VodVideo) item;
        // Empty string when the video has no preview, so the tile still gets a non-null image URL.
        final String logoUrl = vodItem.getPreviewUrl();
        final String title = vodItem.mName;
        final String descr = vodItem.mDescription;
        final ItemVodVideo itemVodVideo =
                new ItemVodVideo(logoUrl, title, descr, vodItem.mDuration, vodItem.mHref);
        itemVodVideo.setOnPageCallListener(listener);
        gridItems.add(itemVodVideo);
    }

    /**
     * Creates a new separator on each call, using the configured separator height and a
     * transparent drawable inside the details container.
     */
    public SeparatorBind makeSeparator() {
        SeparatorBind separator = new SeparatorBind(
                mParentLayoutId,
                Application.GetConfigParams().market_details_separator_height,
                -1,
                R.drawable.transparent);
        return separator;
    }
    
    /**
     * Returns null when the item has no rating. The user's own rating is divided by 10, so a
     * stored 30 shows as 3.0 stars. Videos, and other items only when bookmarked, get the caller's
     * review listener. Otherwise the review is rejected by a listener that logs and shows the
     * rate_reject_title message, so message is used only in that case.
     */
    protected ReviewBlockBinder makeReviewBlock(BaseVideoItem content, OnShowMessageListener message, OnReviewListener orl) {
        final Rating rating = content.mRating;
        ReviewBlockBinder reviewBlockBinder = null;
        if (rating != null) {
            final float sRating = (float) rating.mMyRating / 10;
            final String productId = content.mId;

            reviewBlockBinder = new ReviewBlockBinder(mParentLayoutId, MAX_RATING,
                    sRating, mReviewBlockHeader, productId, content instanceof VodVideo);

            if (content.mIsBookmarked || content instanceof VodVideo) {
                reviewBlockBinder.setOnReviewListener(orl);
            } else {
                reviewBlockBinder.setOnReviewListener(new OnReviewListener() {
                    
                    @Override
                    public void onReview(float reviewResult, int maxRating, String productId,
                                         boolean isVodVideo) {
                        LogTv.d(TAG, "Reject review " + productId);
                        message.onShowMessage(R.string.rate_reject_title);
                    }
                });
            }
        }
        return reviewBlockBinder;
    }

    protected ShortReviewViewBinder makeShortReview(BaseVideoItem content) {

        final Rating rating = content.mRating;

        ShortReviewViewBinder shortReviewViewBinder = null;

        if (rating != null) {
            // Average rating on the MAX_RATING scale, e.g. a stored 42 becomes 4.2, shown with its
            // vote count.
            final float res = (float) rating.mValue / 10;
            final int count = rating.mVotes;
            shortReviewViewBinder = new ShortReviewViewBinder(mParentLayoutId, MAX_RATING, res, count);
        }

        return shortReviewViewBinder;
    }

    protected TextBlockBinder makeDescriptionBlock(String description) {
        TextBlockBinder binder = null;
        // TextUtils.isEmpty treats null and empty text alike, so both give no block.
        if (!TextUtils.isEmpty(description)) {
            binder = new TextBlockBinder(mParentLayoutId, mTextBlockHeader, description);
        }
        return binder;
    }
    
    /**
     * Lists the best-fitting live preview first and then all screenshots, as URLs; for example,
     * two previews and three screenshots give four URLs. Returns null when there are no previews
     * and no screenshots.
     */
    protected ScreenshotsViewBinder makeScreenshotsBlock(
            final MarketChannel content, final OnPageCallListener listener) {
        List<Image> screensots = new ArrayList<Image>();
        
        List<? extends Image> previews = content.mPreviews;
        final int size = previews.size();
        if (size > 0){
            final int fieldHeitht = mScreenshotsFieldHeight;
            // Chosen for the screenshot field height; only one preview is shown, however many
            // exist.
            Image preview = LivePreview.getBestPreview(content.mPreviews, fieldHeitht);
            screensots.add(preview);
        }
        screensots.addAll(content.mScreenshots);

        ScreenshotsViewBinder binder = null;
        if (screensots.size() > 0) {
            String[] urls = new String[screensots.size()];
            int i = 0;
            for (Image image : screensots) {
                // A null image keeps its slot as an empty URL, so the array is completely filled
                // and stays aligned with the image list.
                if (image != null)
                    urls[i++] = image.mUrl;
                else
                    urls[i++] = new String();
            }
            binder = new ScreenshotsViewBinder(mParentLayoutId, urls);
            
            // Tapping navigates only when the channel has a play URL; the channel itself is passed
            // under the key channel for the target page.
            final String actionUrl = content.getPlayUrl();
            if (!TextUtils.isEmpty(actionUrl)) {
                binder.setOnPageCallListener(new Runnable() {
                    
                    @Override
                    public void run() {
                        final Bundle args = new Bundle();
                        args.putParcelable("channel", content);
                        listener.Navigate(actionUrl, args);
                    }
                });
            }
        }
        return binder;
    }

    /**
     * Single-image strip for a video preview; returns null unless the image has a non-empty URL.
     */
    protected ScreenshotsViewBinder makePreviewBlock(Image content) {
        ScreenshotsViewBinder binder = null;
        if (content != null && !TextUtils.isEmpty(content.mUrl)) {
            String[] urls = { content.mUrl };
            binder = new ScreenshotsViewBinder(mParentLayoutId, urls);
        }
        return binder;
    }

    protected SubscriptionsGroupBinder makeSubscriptionsBinder(List<MarketSubscription> subscriptions,
            OnPageCallListener listener, String promotion) {
        SubscriptionsGroupBinder binder = null;
        // Null for a null or empty list; otherwise one child binder per subscription, in list
        // order, with the promotion text passed through to the group.
        if (subscriptions != null && subscriptions.size() > 0) {
            binder = new SubscriptionsGroupBinder(mParentLayoutId, promotion);
            for (MarketSubscription subscription : subscriptions) {
                binder.addSubscription(makeSubscriptionBinder(subscription, listener));
            }
            binder.setOnPageCallListener(listener);
        }
        return binder;
    }
    
    /**
     * Video details page: the preview if there is one, then the date and duration row, which is
     * always added, a separator, and the description with its own separator. A null video gives an
     * empty group.
     */
    public IViewBinder makeVodDetailBinders(VodVideo vod,OnPageCallListener listener, OnReviewListener orl, OnShowMessageListener message, List<MarketSubscription> subscriptions) {
        GroupBinder binders = new GroupBinder();
        if (vod != null) {
            IViewBinder separator = makeSeparator();
            
            IViewBinder block = null;
            
            block = makePreviewBlock(vod.mPreview);
            if (block != null) {
                binders.add(block);
            }            
            
            block = new VodTimeDurationBinder(mParentLayoutId, vod.mDate, vod.mDuration);
            binders.add(block);
            binders.add(separator);

            block = makeDescriptionBlock(vod.mDescription);
            if (block != null) {
                binders.add(block);
                binders.add(separator);
            }

        }
        return binders;
    }
}
