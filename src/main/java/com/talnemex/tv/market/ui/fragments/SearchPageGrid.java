/*
 * Shows search results as two stacked grids, channels above videos, inside one scroll view,
 * splitting the argument item list by each item's describeContents code. The items, href and tag
 * arrive in the arguments bundle and are read in onCreate; onCreateView builds a separate adapter
 * per grid and hides any grid whose list is empty. Selection is stored in preferences keyed by the
 * href: onStop records which grid had focus and at what index, and onStart restores it, so both
 * grids must exist by then. A local broadcast triggers subscribeOnAllFreeChannels, which sends one
 * request per free, unbookmarked channel.
 */
package com.talnemex.tv.market.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.talnemex.R;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.grid.MarketGrid;
import com.talnemex.tv.market.ui.grid.MarketGridAdapter;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchPageGrid extends MarketBaseUiFragment {
    public static final int ITEM_TYPE_CHANNEL = 0;
    public static final int ITEM_TYPE_VIDEO = 1;

    private static final String TAG = "MarketPageGrid";
    public static final String KEY_ITEMS = "items";
    public static final String KEY_HREF = "href";
    public static final String KEY_TAG = "tag";
    /**
     * Prefixes for preference keys; the href is appended so each search page keeps its own saved
     * selection.
     */
    private static final String MARKET_ITEM_INDEX_KEY = "MarketItemIndex:";
    private static final String MARKET_ITEM_TYPE_KEY = "MarketItemType:";

    private static final String INTENT_KEY_URL = "url";
    private static final String INTENT_KEY_SEND_ONLY = "sendOnly";

    private String mTag;
    private String mHref;
    /**
     * Reused for every request in subscribeOnAllFreeChannels; its url and sendOnly entries are
     * overwritten on each pass.
     */
    private final Bundle mExtras;
    private ArrayList<Parcelable> mItems;
    private boolean mRequestLoading = false;
    private MarketGridAdapter mAdapterVideos;
    private MarketGridAdapter mAdapterChannels;
    private MarketGrid mMarketGridChannels;
    private MarketGrid mMarketGridVideos;

    public static SearchPageGrid newInstance(ArrayList<ItemUi> items, String href) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KEY_ITEMS, items);
        bundle.putString(KEY_HREF, href);

        SearchPageGrid fragment = new SearchPageGrid();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Takes the bundle as the arguments unchanged; onCreate reads KEY_TAG, KEY_HREF and KEY_ITEMS
     * from it, while the other factory sets no tag.
     */
    public static SearchPageGrid newInstance(Bundle data) {
        SearchPageGrid fragment = new SearchPageGrid();
        fragment.setArguments(data);
        return fragment;
    }

    public SearchPageGrid() {

        LogTv.d(TAG, "Constructor");
        mExtras = new Bundle();
    }

    /**
     * Collects buy URLs of channels that are free and not bookmarked, then passes mExtras to send
     * once per URL.
     */
    public void subscribeOnAllFreeChannels() {

        LogTv.d(TAG, "try to subscribe on all free channels");
        if (mItems != null) {
            List<String> urls = new ArrayList<>();

            String url;
            for (Parcelable item : mItems) {
                // The content-description code acts as the item kind tag here; only channels are
                // considered, other kinds are skipped.
                switch (item.describeContents()) {
                    case MarketChannel.TYPE:
                        final MarketChannel ch = (MarketChannel) item;

                        if (ch.mIsFree && !ch.mIsBookmarked) {
                            urls.add(ch.getBuyUrl());
                        }

                        break;

                    default: // do nothing
                        break;
                }
            }

            // Every request but the last carries sendOnly true, and the last switches it to false.
            // With three URLs n is 2, so requests 0 and 1 go with true and request 2 with false.
            // With no URLs n is -1, nothing is sent and sendOnly is left true in mExtras.
            mExtras.putBoolean(INTENT_KEY_SEND_ONLY, true);
            for (int i = 0, n = urls.size() - 1; i <= n; i++) {
                url = urls.get(i);
                LogTv.d(TAG, "send subscribe. - " + url);
                mExtras.putString(INTENT_KEY_URL, url);
                if (i == n) {
                    mExtras.putBoolean(INTENT_KEY_SEND_ONLY, false);
                }
                send(mExtras);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        LogTv.d(TAG, mTag + " onCreate");
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            mTag = args.getString(KEY_TAG);
            mHref = args.getString(KEY_HREF);
            mItems = args.getParcelableArrayList(KEY_ITEMS);
        }

        // A local "add_all_free_ch" broadcast runs the subscription pass over the items read
        // above.
        registerLocalReciever(new IntentFilter("add_all_free_ch"),
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        subscribeOnAllFreeChannels();
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The type defaults to -1 when nothing was saved for this href, and then neither grid's
        // selection is touched.
        int itemType = PreferenceUtil.getInt(MARKET_ITEM_TYPE_KEY + mHref, -1);
        int pos = loadCurrentItem();
        switch (itemType){
            // The other grid is cleared first so only one grid shows a selection; a saved type 1
            // with index 4, for example, clears the channel grid and selects index 4 in the video
            // grid.
            case ITEM_TYPE_CHANNEL:
                mMarketGridVideos.setSelection(-1);
                mMarketGridChannels.setSelection(pos);
                break;
            case ITEM_TYPE_VIDEO:
                mMarketGridChannels.setSelection(-1);
                mMarketGridVideos.setSelection(pos);
                break;
            default:
                //nothing
                break;
        }
    }

    @Override
    public void onStop() {
        // Saved before super.onStop so onStart can restore it when the page returns.
        saveCurrentItem();
        super.onStop();
    }

    @Override
    public void onResume() {
        LogTv.d(TAG, mTag + " on Resume. request = " + mRequestLoading);
        super.onResume();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        LogTv.d(TAG, mTag + " onCreateView. request = " + mRequestLoading);

        final View view = inflater.inflate(R.layout.search_grid, container, false);
        // The inflated root is cast to ScrollView, so the layout's root must be one; both grids
        // receive it through setScrollView.
        final ScrollView scrollView = (ScrollView) view;
        final View channelsTitle = view.findViewById(R.id.channels_title);
        final View videosTitle = view.findViewById(R.id.videos_title);

        mMarketGridChannels = (MarketGrid) view.findViewById(R.id.market_grid_channels);
        mMarketGridChannels.setHasTopGutter(false);
        mMarketGridChannels.setScrollView(scrollView);
        mMarketGridVideos = (MarketGrid) view.findViewById(R.id.market_grid_videos);
        mMarketGridVideos.setHasTopGutter(false);
        mMarketGridVideos.setScrollView(scrollView);

        mAdapterChannels = new MarketGridAdapter(getActivity());
        mAdapterVideos = new MarketGridAdapter(getActivity());

        // With null items neither grid gets an adapter and both titles stay visible.
        if (mItems != null) {
            ArrayList<Parcelable> channels = new ArrayList<>();
            ArrayList<Parcelable> vodVideos = new ArrayList<>();

            for (Parcelable item : mItems) {
                switch (item.describeContents()) {
                    case MarketChannel.TYPE:
                        channels.add(item);
                        break;
                    // Videos have a grid of their own; items of any other kind appear in neither.
                    case VodVideo.TYPE:
                        vodVideos.add(item);
                        break;
                    default:
                        break;
                }
            }
            initMarketGrid(mMarketGridChannels, mAdapterChannels, channels, channelsTitle);
            initMarketGrid(mMarketGridVideos, mAdapterVideos, vodVideos, videosTitle);
        }

        return view;
    }

    /**
     * A grid with items gets the adapter, with this fragment passed to setData; an empty list
     * hides both the grid and its title so no empty section is left on screen.
     */
    private void initMarketGrid(MarketGrid grid, MarketGridAdapter adapter, List<Parcelable> items, View title) {
        if (!items.isEmpty()) {
            adapter.setData(items, this);
            adapter.setShowCorpusStrip(true);
            grid.setAdapter(adapter);
        } else {
            grid.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        // The null checks cover the case where onCreateView never ran.
        if (mMarketGridChannels != null) {
            mMarketGridChannels.onDestroyView();
        }
        if (mMarketGridVideos != null) {
            mMarketGridVideos.onDestroyView();
        }
        super.onDestroyView();
    }


    /**
     * The channel grid wins when it has a selection; if it reports -1 the video grid's index is
     * taken and the type is recorded as video, even when that index is also -1.
     */
    private void saveCurrentItem(){
        int pos = mMarketGridChannels.getSelectedItemIndexRoughly();
        if(pos == -1){
            pos = mMarketGridVideos.getSelectedItemIndexRoughly();
            PreferenceUtil.setInt(MARKET_ITEM_TYPE_KEY + mHref, ITEM_TYPE_VIDEO);
        } else {
            PreferenceUtil.setInt(MARKET_ITEM_TYPE_KEY + mHref, ITEM_TYPE_CHANNEL);
        }
        PreferenceUtil.setInt(MARKET_ITEM_INDEX_KEY + mHref, pos);
    }

    private int loadCurrentItem(){
        // Returns -1 when nothing was saved for this href.
        int pos = PreferenceUtil.getInt(MARKET_ITEM_INDEX_KEY + mHref, -1);
        return pos;
    }
}
