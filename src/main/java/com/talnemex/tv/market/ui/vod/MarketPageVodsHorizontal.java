/*
 * Shows VOD items in an AdapterView whose list and item layouts and logo size come from fragment
 * arguments. The constructor fills default arguments, and the setArguments override copies them
 * into fields. onAttach builds the adapter over mData and asks the host activity for videos. The
 * host delivers them through onNewVodVideos, which replaces mData, restores the remembered
 * position and refreshes the adapter. A click passes the item to the host and saves the selected
 * video id for the current category. onAttach must run before onCreateView, because onCreateView
 * installs mAdapter.
 */
package com.talnemex.tv.market.ui.vod;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.app.PlaybackPositions;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.LogTv;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MarketPageVodsHorizontal extends MarketPageVodsBase implements AdapterView.OnItemClickListener {

    /**
     * Callbacks the host activity implements. onVODRequest fires on attach and on Reload, and
     * onVODItemClick fires for each item click.
     */
    public interface VodListEventListener {
        void onVODRequest();

        void onVODItemClick(ItemBrowsable item);
    }

    private static final String TAG = "VodListFragment";

    public static final String INTENT_KEY_ITEM_ID = "itemId";
    public static final String INTENT_KEY_VIDEO_ID = "vidId";

    public static final int KEY_LIST = 0;
    public static final int KEY_ITEM = 1;
    public static final int KEY_WIDTH = 2;
    public static final int KEY_HEIGHT = 3;

    /**
     * Each entry's index equals its KEY_* constant, and the loop in setArguments relies on that
     * order.
     */
    public static final String[] BUNDLE_KEY_ID = { "List", "Item", "Width", "Height" };

    /**
     * The list is shared with mAdapter, which is built over this same ArrayList. Clearing or
     * adding here changes what the adapter shows once notifyDataSetChanged is called.
     */
    private final ArrayList<ItemUi> mData = new ArrayList<>(64);

    private VODListAdapter mAdapter;

    private int mIdList;
    private int mIdItem;
    private int mLogoWidth;
    private int mLogoHeight;
    /**
     * Position to select. It is recomputed from the saved preference on each new data set and
     * applied again when the view is created.
     */
    private int mSelectedIndex;

    private VodListEventListener mVODRequestListener;
    private AdapterView<VODListAdapter> mListView;
    /**
     * Category whose videos are shown. It is set as the list's tag so that savePreferences can key
     * the saved video by its id.
     */
    private ItemBase mParent;
    private Drawable mShadowDrawable;

    public MarketPageVodsHorizontal() {
        // Defaults: the list layout from getLayoutId, vod_item for rows, and logo size from the
        // vod_width and vod_height dimensions. Going through setArguments also fills the fields
        // via the Bundle override.
        setArguments(getLayoutId(), R.layout.vod_item, Application.getAppResources().getDimensionPixelSize(R.dimen.vod_width), Application.getAppResources().getDimensionPixelSize(R.dimen.vod_height));
        // Overlay used by setShadow when an item layout has no shutter view.
        mShadowDrawable = Application.getAppResources().getDrawable(R.drawable.grid_overlay_shape);
    }

    public void setArguments(int idList, int idItem, int LogoWidth, int LogoHeight) {
        Bundle bundle = new Bundle(4);
        bundle.putInt(BUNDLE_KEY_ID[KEY_LIST], idList);
        bundle.putInt(BUNDLE_KEY_ID[KEY_ITEM], idItem);
        bundle.putInt(BUNDLE_KEY_ID[KEY_WIDTH], LogoWidth);
        bundle.putInt(BUNDLE_KEY_ID[KEY_HEIGHT], LogoHeight);
        setArguments(bundle);
    }

    public static MarketPageVodsHorizontal newInstance() {
        return new MarketPageVodsHorizontal();
    }

    /**
     * Replaces the default bundle written by the constructor with the given ids and sizes.
     */
    public static MarketPageVodsHorizontal newInstance(int idList, int idItem, int LogoWidth, int LogoHeight) {
        MarketPageVodsHorizontal vf = new MarketPageVodsHorizontal();
        vf.setArguments(idList, idItem, LogoWidth, LogoHeight);
        return vf;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_vod_list;
    }

    @Override
    public void onNewVodVideos(List<? extends ItemUi> videos, ItemBase parent) {
        // A null list (as sent by Reload) leaves the page empty with selection 0. Otherwise the
        // selection becomes the preferred position for this parent.
        mData.clear();
        mSelectedIndex = 0;

        mParent = parent;

        if (videos != null) {
            mData.addAll(videos);
            mSelectedIndex = getPreferedVideoPosition(ItemsUtils.getId(parent), videos);
        }

        // Before onAttach there is no adapter. The data still lands in mData, which the adapter
        // built later wraps, and onCreateView applies the selection and tag.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            if (mListView != null) {
                mListView.setSelection(mSelectedIndex);
                mListView.setTag(parent);
            }
        }

        notifyProgress(isWaiting());
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Only keys present in the bundle overwrite fields. Missing keys keep the earlier values,
        // for example the constructor defaults.
        for (int i = 0; i < BUNDLE_KEY_ID.length; i++) {
            if (args.containsKey(BUNDLE_KEY_ID[i])) {
                int value = args.getInt(BUNDLE_KEY_ID[i]);
                switch (i) {
                    case KEY_LIST:
                        mIdList = value;
                        break;
                    case KEY_ITEM:
                        mIdItem = value;
                        break;
                    case KEY_WIDTH:
                        mLogoWidth = value;
                        break;
                    case KEY_HEIGHT:
                        mLogoHeight = value;
                        break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the list layout id taken from the arguments. By default this equals
        // getLayoutId.
        View view = inflater.inflate(mIdList, container, false);

        View tempView = view.findViewById(R.id.vod_list);
        // The layout must contain an AdapterView with id vod_list. The cast is unchecked.
        mListView = (AdapterView<VODListAdapter>) tempView;

        savePreferences(mListView);
        mListView.setTag(mParent);
        mListView.setAdapter(mAdapter);
        // The loading indicator serves as the empty view, so it shows while mData has no items.
        mListView.setEmptyView(view.findViewById(R.id.market_loading_indicator));
        mListView.setOnItemClickListener(this);
        mListView.setSelection(mSelectedIndex);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The adapter needs the activity's inflater, so it is created here, ahead of onCreateView.
        mAdapter = new VODListAdapter(activity, mData);

        // A host that does not implement the interface is only logged. The listener stays null, so
        // clicks just save the preference and Reload requests nothing.
        try {
            mVODRequestListener = (VodListEventListener) activity;
            // Asks for data right away. The host answers through onNewVodVideos.
            mVODRequestListener.onVODRequest();
        } catch (ClassCastException e) {
            mVODRequestListener = null;
            LogTv.e(TAG, activity.toString() + " must implement OnVODRequestListener");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (mVODRequestListener != null) {
            // Indexes mData directly, which matches the adapter positions because the adapter
            // wraps this list.
            final ItemUi video = mData.get(pos);
            Activity activity = getActivity();
            if (activity != null) {
                // The title is stored in the activity intent under "itemTitle" before the listener
                // runs, so it is already there when the click is handled.
                activity.getIntent().putExtra("itemTitle", video.getName());
            }
            mVODRequestListener.onVODItemClick(video);
        }
        // Runs on every click, even when there is no listener.
        savePreferences(mListView);
    }

    @Override
    public void onPause() {
        notifyProgress(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyProgress(isWaiting());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Saves the id of the selected item under the id of the tagged category. It does nothing when
     * there is no list or no tag.
     */
    private void savePreferences(AdapterView list) {
        if (list != null) {
            final ItemBase category = (ItemBase) list.getTag();
            if (category != null) {
                final ItemBase item = (ItemBase) list.getSelectedItem();
                savePreferedVideoId(category.getId(), ItemsUtils.getId(item));
            }
        }
    }

    private void notifyProgress(boolean isWaiting) {
    }

    /**
     * Empties the page and clears the parent, then asks the host for videos again.
     */
    public void Reload() {
        onNewVodVideos(null, null);
        if (mVODRequestListener != null) {
            mVODRequestListener.onVODRequest();
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isWaiting() {
        // True while no items are loaded.
        return mData.size() <= 0;
    }

    /**
     * Caches the row's child views and is stored as the row's tag for reuse. Time, duration,
     * progress and shutter may be absent from a layout, so each use checks for null.
     */
    private final class ItemViewHolder {
        private final ImageView mLogo;
        private final TextView mTitle;
        private final TextView mTime;
        private final TextView mDuration;
        private final ProgressBar mProgress;
        private final View mShutter;

        private ItemViewHolder(View itemView) {
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mTitle = (TextView) itemView.findViewById(R.id.title);
            VodViewHolderBase.initTypeface(mTitle);
            mTitle.setTypeface(VodViewHolderBase.getRobotoTypeface());
            mTime = (TextView) itemView.findViewById(R.id.time);
            mDuration = (TextView) itemView.findViewById(R.id.duration);
            mProgress = (ProgressBar) itemView.findViewById(R.id.logo_progress);
            mShutter = itemView.findViewById(R.id.shutter);
            itemView.setTag(this);
        }

        /**
         * Prefers the shutter view. Without one, it sets or clears the foreground of the progress
         * bar's parent when that parent is a FrameLayout. Otherwise it does nothing.
         */
        private void setShadow(boolean isVisible, final ViewParent parent) {
            if (mShutter != null) {
                mShutter.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
            } else if (parent instanceof FrameLayout) {
                if (!isVisible) {
                    ((FrameLayout) parent).setForeground(null);
                } else {
                    ((FrameLayout) parent).setForeground(mShadowDrawable);
                }
            }
        }

        private void setData(ItemUi item) {
            // The logo URL is requested for the configured logo width. An empty URL is passed to
            // Picasso as null.
            final String logoUrl = item.getLogoUrl(mLogoWidth);
            Picasso.with(getActivity()).load("".equals(logoUrl) ? null : logoUrl).noFade().into(mLogo);
            mTitle.setText(item.getName());

            if (item instanceof VodVideo) {
                VodVideo vid = (VodVideo) item;
                if (mTime != null) {
                    mTime.setText(Application.getInstance().formatDateTimeForVod(vid.mDate));
                }
                if (mDuration != null) {
                    mDuration.setText(vid.mDuration);
                }

                if (mProgress != null) {
                    // Example: a stored value of 45 shows the bar with no shadow, and 99 or more
                    // also shows the shadow. A value of 0 or less hides the bar and the shadow.
                    int pos = PlaybackPositions.Get().getPositionPer(vid.mId);
                    if (pos > 0) {
                        mProgress.setProgress(pos);
                        mProgress.setVisibility(View.VISIBLE);
                        setShadow(pos >= 99, mProgress.getParent());
                    } else {
                        mProgress.setVisibility(View.INVISIBLE);
                        setShadow(false, mProgress.getParent());
                    }
                }
            }
        }

    }

    /**
     * ArrayAdapter over mData. Its resource ids are 0 because getView inflates mIdItem itself.
     */
    private final class VODListAdapter extends ArrayAdapter<ItemUi> {
        private final LayoutInflater mInflater;

        private VODListAdapter(Activity ctx, ArrayList<ItemUi> data) {
            super(ctx, 0, 0, data);
            mInflater = ctx.getLayoutInflater();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ItemViewHolder itemViewHolder;

            if (convertView == null) {
                // A new row inflates the item layout from the arguments and creates its holder. A
                // recycled row reuses the holder stored in its tag.
                convertView = mInflater.inflate(mIdItem, parent, false);
                itemViewHolder = new ItemViewHolder(convertView);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }

            itemViewHolder.setData(getItem(pos));
            return convertView;
        }
    }

}
