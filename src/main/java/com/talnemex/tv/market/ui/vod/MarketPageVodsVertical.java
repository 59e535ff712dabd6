/*
 * Lists VOD items in the AbsListView that is the layout root. onNewVodVideos does not touch views.
 * It stores a Runnable that queueIdle runs once the list exists. That task builds a fresh adapter,
 * saves the scroll item of the previous category, tags the list with the new parent and restores
 * that parent's preferred position. A click browses the item. DPAD left or right at the list edge
 * moves the channel in the channels fragment. The first visible item is saved per category on each
 * new list and on stop.
 */
package com.talnemex.tv.market.ui.vod;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.talnemex.R;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.fragments.AccountChannelsListFragment;
import com.talnemex.ui.OnSwipeListener;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

public class MarketPageVodsVertical extends MarketPageVodsBase {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = MarketPageVodsVertical.class.getCanonicalName();

    /**
     * The root view of the layout. It is null until onCreateView runs.
     */
    private AbsListView mItemsList;
    private int mVodWidth;
    private int mVodHeight;
    /**
     * Background used for odd rows when the adapter colors rows.
     */
    private int mTintColor;
    private View mSelectedView = null;
    /**
     * Only the latest update is kept. Each onNewVodVideos overwrites it, so an earlier update that
     * has not run is dropped.
     */
    private Runnable mCurrentUpdateUiTask;
    private OnItemDetailListener mDetailListener;
    private OnSwipeListener mOnSwipeListener;


    public static MarketPageVodsVertical newInstance(Bundle data) {
        MarketPageVodsVertical fr = new MarketPageVodsVertical();
        fr.setArguments(data);
        return fr;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.market_page_items_list;
    }

    @Override
    public void onNewVodVideos(final List<? extends ItemUi> videos, final ItemBase parent) {
        // Null becomes an empty list, so the adapter always gets a list.
        final List<? extends ItemUi> finalItems = videos != null ? videos : new ArrayList<ItemUi>(0);
        mCurrentUpdateUiTask = new Runnable() {
            @Override
            public void run() {
                if (mItemsList != null) {
                    final VodsAdapter adapter = (VodsAdapter) getVodsAdapter(finalItems);
                    adapter.setOnItemDetailListener(mDetailListener);
                    adapter.setNeedColoredRows(mItemsList instanceof ListView);
                    // Saved before the tag changes, so the first visible item is stored under the
                    // previous category.
                    savePreferences(mItemsList);
                    mItemsList.setTag(parent);

                    // AbsListView.setAdapter exists only from Honeycomb. ListView and GridView use
                    // their own setAdapter, and other subclasses get one only on newer systems.
                    if (mItemsList instanceof ListView) {
                        ((ListView) mItemsList).setAdapter(adapter);
                    } else if (mItemsList instanceof GridView) {
                        ((GridView) mItemsList).setAdapter(adapter);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mItemsList.setAdapter(adapter);
                    }
                    mItemsList.setSelection(getPreferedVideoPosition(ItemsUtils.getId(parent), finalItems));
                }
            }
        };
        // Defers the work until the message queue is idle. queueIdle then runs it.
        requestIdleHandler();
    }

    /**
     * Hook for subclasses. The grid page returns its own adapter here.
     */
    protected AdapterVods getVodsAdapter(final List<? extends ItemUi> finalItems) {
        return new VodsAdapter(getActivity(), new ArrayList<>(finalItems));
    }

    protected class VodsAdapter extends AdapterVods {
        private boolean isNeedColoredRows;

        public VodsAdapter(Context ctx, ArrayList<ItemUi> data) {
            super(ctx, data);
            isNeedColoredRows = false;
        }

        @Override
        public void onImageRequest(ImageView view, ItemUi item) {
            if (view != null) {
                String url;
                // A null item yields an empty URL.
                if (item == null) {
                    url = "";
                } else {
                    // The view's current measured width sets the logo size.
                    int w = view.getMeasuredWidth();
                    url = item.getLogoUrl(w);
                }
                requestImage(view, url);
            }
        }

        public void setNeedColoredRows(boolean needColoredRows) {
            isNeedColoredRows = needColoredRows;
        }

        @Override
        protected void setImage(ImageView dest, String url) {
            requestImage(dest, url);
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.vod_item;
        }

        @Override
        public long getItemId(int position) {
            // With colored rows the id is the row parity, for example row 5 gives 1 and row 6
            // gives 0. Otherwise every id is 0.
            return isNeedColoredRows ? position % 2 : 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = super.getView(pos, convertView, parent);
            if (isNeedColoredRows) {
                // Odd rows get the tint. Even rows are reset to 0 because recycled views may still
                // carry the tint.
                if (pos % 2 == 1) {
                    view.setBackgroundColor(mTintColor);
                } else {
                    view.setBackgroundColor(0);
                }
            }
            return view;
        }

        @Override
        protected int getPreviewHeight() {
            return mVodHeight;
        }

        @Override
        protected int getPreviewWidth() {
            return mVodWidth;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mDetailListener = castActivity(OnItemDetailListener.class);
        mOnSwipeListener = castActivity(OnSwipeListener.class);

        Resources res = activity.getResources();
        // Preview sizes returned by getPreviewWidth and getPreviewHeight.
        mVodWidth = res.getDimensionPixelSize(R.dimen.vod_width);
        mVodHeight = res.getDimensionPixelSize(R.dimen.vod_height);

        // Tint for alternating rows, chosen from the background color
        int backgroundColor = res.getColor(R.color.main_background_color);
        mTintColor = (backgroundColor & 0xFF0000) >> (backgroundColor & 0xFF00) + 3856 >> (backgroundColor & 0xFF) * 68 + 5528 < 16900000
                ? Color.parseColor("#22FFFFFF") : Color.parseColor("#22000000");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            // Arguments are passed to the base class's Bundle overload of onNewVodVideos. Any
            // update this queues waits in queueIdle until the list exists.
            onNewVodVideos(args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutId(), container, false);

        // The layout root must itself be an AbsListView.
        mItemsList = (AbsListView) view;
        mItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View v, int pos, long id) {
                try {
                    mSelectedView = v;
                    ItemBrowsable item = (ItemBrowsable) list.getAdapter().getItem(pos);
                    browseItem(item);
                } catch (Exception e) {
                    // Failures, including a ClassCastException for items that are not
                    // ItemBrowsable, are logged instead of thrown.
                    LogTv.e(TAG, e);
                }
            }
        });
        mItemsList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    // The fragment found in main_activity_channels is assumed to be an
                    // AccountChannelsListFragment.
                    Fragment fr = getFragmentManager().findFragmentById(R.id.main_activity_channels);
                    if (fr != null && mItemsList.getSelectedView() != null) {
                        AccountChannelsListFragment clf = (AccountChannelsListFragment) fr;
                        // Example: with left padding 16, a selected view whose left is 16 is in
                        // the first column, so LEFT switches to the previous channel and consumes
                        // the key.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && mItemsList.getSelectedView().getLeft() == mItemsList.getPaddingLeft()) {
                            clf.selectPreviousChannel();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mItemsList.getSelectedView().getRight() == mItemsList.getWidth() - mItemsList.getPaddingRight()) {
                            clf.selectNextChannel();
                            return true;
                        }
                    }
                }
                // Other keys, and left or right away from the edges, fall through to normal focus
                // movement.
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mItemsList != null) {
            // Redraws the rows so they reflect changes made while the page was paused.
            mItemsList.invalidateViews();
        }
    }

    @Override
    public boolean queueIdle() {
        // If the list does not exist yet, it registers again and waits. Otherwise it runs the
        // pending task once and clears it.
        if (mCurrentUpdateUiTask != null) {
            if (mItemsList == null) {
                requestIdleHandler();
            } else {
                mCurrentUpdateUiTask.run();
                mCurrentUpdateUiTask = null;
            }
        }
        return super.queueIdle();
    }

    @Override
    public void onStop() {
        savePreferences(mItemsList);
        super.onStop();
    }

    private void savePreferences(AbsListView list) {
        if (list != null) {
            final ItemBase category = (ItemBase) list.getTag();
            if (category != null) {
                // The position is bounds-checked. For example, an empty list has a count of 0, so
                // nothing is saved.
                final int firstPos = list.getFirstVisiblePosition();
                if (firstPos >= 0 && firstPos < list.getCount()) {
                    final ItemBase item = (ItemBase) list.getItemAtPosition(firstPos);
                    savePreferedVideoId(category.getId(), ItemsUtils.getId(item));
                }
            }
        }
    }
}
