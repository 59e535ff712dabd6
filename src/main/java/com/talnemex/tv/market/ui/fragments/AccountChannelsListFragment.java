/*
 * Drives a horizontal channel picker whose adapter holds one logo entry per channel, plus a market
 * entry at the front and the end. Because of those entries, gallery positions are one ahead of
 * mChannels indices, and getChannelPosition maps them back to an index or to a sentinel.
 * Selections mark the list as flinging and queue a task for queueIdle. When that task runs, it
 * returns to idle, saves the chosen id or market marker in preferences, and notifies the host.
 * setData likewise defers the adapter rebuild to queueIdle. The restored selection always comes
 * from the saved preference. The enter and centre keys open the selected channel or the market.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.fragments.pages.OnItemBrowseListener;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.ui.ChannelsList;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows the channels list with a market item at each end.
 */
public class AccountChannelsListFragment extends MarketBaseUiFragment implements AdapterView.OnItemSelectedListener {

    private static final String TAG = "ChannelsListFragment";
    private static final String PREF_KEY_CURRENT_CHANNEL_ID = "PrefCurrentChId";

    /**
     * Markers saved in preferences in place of a channel id when a market entry is selected.
     */
    private static final String FIRST_MARKET_ITEM = "firstMarketItem";
    private static final String LAST_MARKET_ITEM = "lastMarketItem";
    /**
     * Sentinels returned by getChannelPosition for the market entries. They lie outside any valid
     * index into mChannels.
     */
    private static final int FIRST_MARKET_ITEM_POSITION = Integer.MIN_VALUE;
    private static final int LAST_MARKET_ITEM_POSITION = Integer.MAX_VALUE;

    /**
     * Mode when items are not flinging
     */
    private static final int MODE_IDLE = 0;
    /**
     * Mode when items are flinging
     */
    private static final int MODE_FLINGING = 1;

    private int mCurrentItemIndex = 0;

    private ChannelsList mGallery;
    /**
     * Adapter data. After setData receives a non-null collection, it has two more entries than
     * mChannels, and getChannelPosition uses that size difference to detect the shift.
     */
    private ArrayList<AdapterChannels.ItemData> mLogosUrl;
    /**
     * Stays -1 until a dimension is read. setData retries the read when the value is not positive.
     */
    private int mLogoWidth = -1;

    private int mCurrentMode = MODE_IDLE;
    private final List<ItemUi> mChannels = new ArrayList<ItemUi>();

    private OnChannelItemSelectListener mChSelListener;
    private OnItemBrowseListener mBrowseListener;
    private OnMarketCallListener mMarketListener;
    /**
     * Pending work for queueIdle. A newer assignment replaces an older one, so only the latest
     * update or selection runs.
     */
    private Runnable mUpdateUiTask;
    private Runnable mUpdateSelectionTask;

    public static AccountChannelsListFragment newInstance() {
        AccountChannelsListFragment clf = new AccountChannelsListFragment();
        return clf;
    }

    /**
     * Stops at the last gallery item, which may be the trailing market entry, and does not wrap.
     */
    public void selectNextChannel() {
        if (mGallery != null) {
            final int position = mGallery.getSelectedItemPosition();
            if (position != AdapterView.INVALID_POSITION && position < mGallery.getCount() - 1) {
                mGallery.setSelection((position + 1) % mLogosUrl.size());
            }
        }
    }

    public void selectPreviousChannel() {
        if (mGallery != null) {
            final int position = mGallery.getSelectedItemPosition();
            if (position != AdapterView.INVALID_POSITION && position > 0) {
                mGallery.setSelection((position - 1 + mLogosUrl.size()) % mLogosUrl.size());
            }
        }
    }

    /**
     * Must be called after onCreate, which creates mLogosUrl. With a null collection both lists
     * stay empty, with no market entries.
     */
    public void setData(Collection<ItemUi> channels) {
        if (mLogoWidth <= 0) {
            mLogoWidth = getLogoWidth(Application.getAppResources());
        }
        mLogosUrl.clear();
        mChannels.clear();
        if (channels!=null) {
            mChannels.addAll(channels);
            for (ItemUi ch : channels) {
                mLogosUrl.add(new AdapterChannels.ItemData(ch.getLogoUrl(mLogoWidth), ch.isLocked(), -1, -1));
            }
            // One market entry goes at index 0 and one at the end, shifting each channel's index
            // by one.
            mLogosUrl.add(0, AdapterChannels.ItemData.buildMarketData());
            mLogosUrl.add(AdapterChannels.ItemData.buildMarketData());
        }
        Activity activity =  getActivity();
        if (activity!=null) {
            // The rebuild task is only created while attached. It runs later from queueIdle and
            // restores the saved selection.
            mUpdateUiTask = new Runnable() {
                @Override
                public void run() {
                    final MyAdapterChannels adapter = new MyAdapterChannels(activity, mLogosUrl);
                    if (mGallery != null) {
                        mGallery.setAdapter(adapter);
                        mGallery.setSelection(getSelectedChannelIndex(mChannels));
                    }
                }
            };
        }

        requestIdleHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept if it already exists, so data from an earlier setData survives re-creation.
        if (mLogosUrl == null) {
            mLogosUrl = new ArrayList<AdapterChannels.ItemData>();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mLogoWidth = getLogoWidth(activity.getResources());

        try {
            mChSelListener = (OnChannelItemSelectListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString() + " must implement OnChannelSelectListener");
        }

        try {
            mBrowseListener = (OnItemBrowseListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString() + " must implement OnItemBrowseListener");
        }

        try {
            mMarketListener = (OnMarketCallListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString() + " must implement OnMarketCallListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogTv.d(TAG, "on create view index = " + mCurrentItemIndex);

        final View view = inflater.inflate(R.layout.main_channels_list, container, false);
        mGallery = (ChannelsList) view.findViewById(R.id.channelsList);
        mGallery.setPlusItemsInList(true);
        // Without data, no adapter is set here, and the setData task installs one later.
        if (mLogosUrl.size() > 0) {
            mGallery.setAdapter(new MyAdapterChannels(inflater.getContext(), mLogosUrl));
        }

        // Selection callbacks are only wired when the host implements OnChannelItemSelectListener.
        if (mChSelListener != null) {
            mGallery.setOnItemSelectedListener(this);
        }

        mGallery.setOnPlusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMarketListener != null) {
                    mMarketListener.onMarketCall();
                }
            }
        });

        mGallery.setItemCenterKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (mBrowseListener != null && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                    // Market entries map to sentinels and open the market. Every other position is
                    // cast to ItemBrowsable and browsed.
                    final int position = getChannelPosition(mGallery.getSelectedItemPosition());
                    if (position != LAST_MARKET_ITEM_POSITION && position != FIRST_MARKET_ITEM_POSITION) {
                        mBrowseListener.browseItem((ItemBrowsable) mChannels.get(position));
                    } else {
                        mMarketListener.onMarketCall();
                    }
                }

                // Returns false, so the key is still passed on for normal handling.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mCurrentMode == MODE_IDLE) {
            setModeFlinging();
        }
        updateChannelSelection(getChannelPosition(position));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Treated as flinging until a queued selection task sets idle again. The saved selection
        // is applied without animation.
        mCurrentMode = MODE_FLINGING;
        if (mGallery != null) {
            if (mChannels != null && !mChannels.isEmpty()) {
                int selection = getSelectedChannelIndex(mChannels);
                if (selection != mGallery.getSelectedItemPosition()) {
                    mGallery.setSelection(selection, false);
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The adapter rebuild runs before the selection task. Each task is cleared after it runs, so
     * it runs at most once.
     */
    @Override
    public boolean queueIdle() {
        if (mUpdateUiTask != null) {
            mUpdateUiTask.run();
            mUpdateUiTask = null;
        }
        if (mUpdateSelectionTask != null) {
            mUpdateSelectionTask.run();
            mUpdateSelectionTask = null;
        }
        return super.queueIdle();
    }

    /**
     * @param selectedPosition
     *            index in gallery\adapter. If there are plus items - position of
     *            first channel is selectedPosition-1
     * @return - position in channel list
     */
    private int getChannelPosition(int selectedPosition) {
        int logoSize = mLogosUrl.size();
        // For example, with 5 channels and 7 logos: position 0 gives FIRST, 6 gives LAST, and 3
        // gives channel 2. When the sizes are equal, such as both empty, the position is returned
        // unchanged.
        if (logoSize != mChannels.size()) {
            if (selectedPosition == 0 || selectedPosition == logoSize - 1) {// plus item
                return selectedPosition == 0 ? FIRST_MARKET_ITEM_POSITION : LAST_MARKET_ITEM_POSITION;
            } else {
                return selectedPosition - 1;
            }
        }
        return selectedPosition;
    }

    /**
     * Returns -1 if the dimension cannot be read.
     */
    private int getLogoWidth(Resources res) {
        int width = -1;
        try {
            width = res.getDimensionPixelSize(R.dimen.logo_width);
        } catch (Exception e) {
            LogTv.forceError(TAG, e);
        }
        return width;
    }

    /**
     * For example, if the saved id is the third channel, the search gives 2 and the result is 3
     * because of the leading market entry. An unknown or empty id gives 0, plus one, which is the
     * first channel rather than the market entry.
     */
    private int getSelectedChannelIndex(List<ItemUi> items) {
        int index = 0;
        String currenItemId = PreferenceUtil.getString(PREF_KEY_CURRENT_CHANNEL_ID, "");
        if (!TextUtils.isEmpty(currenItemId)) {
            if (FIRST_MARKET_ITEM.equals(currenItemId)) {
                return 0;
            } else if (LAST_MARKET_ITEM.equals(currenItemId)) {
                return mLogosUrl.size() - 1;
            }
            index = ItemsUtils.searchItemById(items, currenItemId);
            if (index < 0) {
                index = 0;
            }
        }
        return mLogosUrl.size() != mChannels.size() ? index + 1 : index;
    }

    /**
     * Saves the channel id for a real channel, or a market marker for a sentinel.
     */
    private void saveSelectedChannel() {
        if (mGallery != null && mChannels != null) {
            int selected = getChannelPosition(mGallery.getSelectedItemPosition());
            if (selected >= 0 && selected < mChannels.size()) {
                ItemUi item = mChannels.get(selected);
                saveChannelId(item);
            } else {
                if (selected == FIRST_MARKET_ITEM_POSITION) {
                    saveChannelId(FIRST_MARKET_ITEM);
                } else if (selected == LAST_MARKET_ITEM_POSITION) {
                    saveChannelId(LAST_MARKET_ITEM);
                }
            }
        }
    }

    private void saveChannelId(ItemUi item) {
        if (item != null) {
            saveChannelId(item.getId());
        }
    }

    private void saveChannelId(String id) {
        PreferenceUtil.setString(PREF_KEY_CURRENT_CHANNEL_ID, id);
    }

    /**
     * Positions that are neither a sentinel nor a valid channel index are ignored. A later call
     * replaces a still-pending task.
     */
    private void updateChannelSelection(int position) {
        if ((position == FIRST_MARKET_ITEM_POSITION || position == LAST_MARKET_ITEM_POSITION) && mChSelListener != null) {
                mUpdateSelectionTask = new Runnable() {
                    @Override
                    public void run() {
                        setModeIdle();
                        saveSelectedChannel();
                        mChSelListener.onMarketPromotePageSelected();
                    }
                };

            requestIdleHandler();
        } else if (position >= 0 && position < mChannels.size() && mChSelListener != null) {
            final ItemUi item = mChannels.get(position);
            mUpdateSelectionTask = new Runnable() {
                @Override
                public void run() {
                    setModeIdle();
                    saveSelectedChannel();
                    mChSelListener.onChannelSelect(item);
                }
            };

            requestIdleHandler();
        }
    }

    private void setModeFlinging() {
        mCurrentMode = MODE_FLINGING;
    }

    private void setModeIdle() {
        mCurrentMode = MODE_IDLE;
    }

    /**
     * Binds the logo list to the gallery. Both onCreateView and the setData task create it from
     * mLogosUrl.
     */
    private class MyAdapterChannels extends AdapterChannels {

        public MyAdapterChannels(Context ctx, List<ItemData> logos) {

            super(ctx, logos);
        }

    }

    public interface OnChannelItemSelectListener {
        public void onChannelSelect(ItemUi channel);

        public void onStartChannelSelection();

        public void onMarketPromotePageSelected();
    }

    public interface OnMarketCallListener {
        void onMarketCall();
    }
}
