/*
 * A hidable fullscreen player overlay that shows a scrolling channel list above a switchable pane.
 * The pane holds either a live preview (image, current broadcast name and elapsed-time bar) or an
 * embedded VOD list fragment. onCreate turns the channels from the arguments into logo adapter
 * data. A gallery selection is not applied right away: it is deferred to an idle handler, which
 * updates mSelectedChannel, notifies the host listener and redraws the pane. Redrawing asks the
 * host for channel data and, for live channels, broadcasts a local request for casts; replies
 * reach the ".casts" receiver, which is registered only between onStart and onStop.
 */
package com.talnemex.tv.player.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talnemex.R;
import com.talnemex.app.TvApplication;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.app.IBaseActivity;
import com.talnemex.tv.fragments.BaseHidablePlayerControl;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.VodChannel;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.fragments.AdapterChannels;
import com.talnemex.tv.market.ui.fragments.OnVodDataListener;
import com.talnemex.tv.market.ui.vod.MarketPageVodsHorizontal;
import com.talnemex.tv.market.ui.vod.VodViewHolderBase;
import com.talnemex.ui.ChannelsList;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The instance itself serves as the preview's click listener, the activity's user-interaction
 * callback, the idle handler that applies deferred selections, and the sink that forwards VOD data
 * to the embedded list.
 */
public class ChannelsControl extends BaseHidablePlayerControl implements View.OnClickListener,
        BaseSupportActivity.OnUserInteractionListener, MessageQueue.IdleHandler, OnVodDataListener {
    /**
     * Argument keys: KEY_CHANNELS holds a Parcelable array of ItemUi, and
     * KEY_SELECTED_CHANNEL_INDEX holds the initially selected position.
     */
    public static final String KEY_CHANNELS = "items";
    public static final String KEY_SELECTED_CHANNEL_INDEX = "selected";

    /**
     * Child indexes in mSwitcher: 0 is the live preview pane and 1 is the VOD list container.
     */
    private static final int ORDER_PREVIEW = 0;
    private static final int ORDER_VOD = 1;

    private static final String TAG = "PlayerControlChannels";

    /**
     * Used when hiding is requested while the VOD list is still waiting, so the hide is retried
     * after this delay instead of happening at once.
     */
    private static final int DEFAULT_IF_PROGRESS_TIMEOUT_MS = 1000;

    private ChannelsList mGallery;
    private TextView mChInfo;

    private ViewSwitcher mSwitcher;
    /**
     * Created in the constructor, so the same fragment is reused across start/stop cycles; onStart
     * adds it into R.id.vod_container when it is not already added.
     */
    private final MarketPageVodsHorizontal mVodFragment;

    private ProgressBar mTimeBar;
    private ImageView mPreview;
    private OnChannelsControlListener mListener;
    private FragmentManager mFrManager;
    /**
     * Index into mChannels of the item whose pane is shown; after onCreate it is -1 only when the
     * channel list is empty.
     */
    private int mSelectedChannel;


    private AdapterChannels mAdapter;
    /**
     * Never null after onCreate: it falls back to an empty array when the arguments have no
     * channels.
     */
    private ItemUi mChannels[];

    /**
     * Latest position reported by the gallery; it can run ahead of mSelectedChannel until
     * queueIdle applies it.
     */
    private int mLastSelectedChannelIndex;

    /**
     * Id of the VOD channel or category whose list was last cleared and requested, so reselecting
     * the same item does not reload the list.
     */
    private String mLastVodChannelId;

    private LocalBroadcastManager mLocal;

    /**
     * Host callbacks, fetched from the activity via castActivity in onAttach; every call site
     * checks for null before using it.
     */
    public interface OnChannelsControlListener {
        void onItemPlay(ItemBrowsable video);

        void onChannelSelect(ItemUi channel);

        void onMarketCall();

        void onChannelDataRequest(ItemUi c);
    }

    /**
     * A null list leaves KEY_CHANNELS unset, and onCreate then uses an empty array; an
     * out-of-range indexOfTop is clamped in onCreate.
     */
    public static ChannelsControl newInstance(List<ItemUi> lst, int indexOfTop) {
        Bundle b = new Bundle();

        if (lst != null) {
            ItemUi[] chs = lst.toArray(new ItemUi[lst.size()]);
            b.putParcelableArray(KEY_CHANNELS, chs);
        }
        b.putInt(KEY_SELECTED_CHANNEL_INDEX, indexOfTop);

        ChannelsControl ch = new ChannelsControl();
        ch.setArguments(b);
        return ch;
    }

    /**
     * Dimensions come from the application resources because the fragment has no context yet at
     * construction time.
     */
    public ChannelsControl() {
        Resources res = TvApplication.getAppResources();
        mVodFragment = MarketPageVodsHorizontal.newInstance(R.layout.fullscreen_vod_list,
                R.layout.pip_vod_item, (int) res.getDimension(R.dimen.fullscreen_vod_width),
                (int) res.getDimension(R.dimen.fullscreen_vod_height));
    }

    @Override
    protected void hideUserUi() {
        // While the selected item is VOD and the visible list is still waiting, the hide is
        // postponed by DEFAULT_IF_PROGRESS_TIMEOUT_MS, so the overlay stays up until loading
        // finishes.
        if (isWaiting()) {
            scheduleHide(DEFAULT_IF_PROGRESS_TIMEOUT_MS);
        } else {
            super.hideUserUi();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an IBaseActivity; onStart and onStop also cast it to
        // BaseSupportActivity.
        mFrManager = ((IBaseActivity) activity).getSupportFragmentManager();
        mListener = (OnChannelsControlListener) castActivity(OnChannelsControlListener.class);
        mLocal = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            Parcelable[] parcels = args.getParcelableArray(KEY_CHANNELS);
            if (parcels != null) {
                // The copy with ItemUi[].class turns the Parcelable[] into a typed array and
                // throws ArrayStoreException if any element is not an ItemUi.
                mChannels = Arrays.copyOf(parcels, parcels.length, ItemUi[].class);
            }
            mSelectedChannel = args.getInt(KEY_SELECTED_CHANNEL_INDEX, -1);
        } else {
            mSelectedChannel = -1;
        }

        if (mChannels == null) {
            mChannels = new ItemUi[0];
        }

        // Builds one adapter entry per channel, holding its first logo URL and lock flag, with -1
        // for the two remaining fields.
        List<AdapterChannels.ItemData> logos = new ArrayList<AdapterChannels.ItemData>(mChannels.length);
        for (ItemUi ch : mChannels) {
            logos.add(new AdapterChannels.ItemData(ch.getLogoUrl(0), ch.isLocked(), -1, -1));
        }

        // Example: with 5 channels and an index of 7 or -1, the selection becomes 4; with no
        // channels it becomes -1.
        if (mSelectedChannel < 0 || mSelectedChannel >= logos.size()) {
            mSelectedChannel = logos.size() - 1;
        }

        mAdapter = new AdapterChannels(getActivity(), logos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fullscreen_channels, container, false);
        // The touch listener comes from the base class, since this class does not declare onTouch
        // itself.
        view.setOnTouchListener(this);
        mGallery = (ChannelsList) view.findViewById(R.id.channels);
        mGallery.setOnPlusClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callMarket();
            }
        });
        mChInfo = (TextView) view.findViewById(R.id.channel_info);
        VodViewHolderBase.initTypeface(mChInfo);
        mChInfo.setTypeface(VodViewHolderBase.getRobotoTypeface());

        mTimeBar = (ProgressBar) view.findViewById(R.id.spenttimebar);

        mSwitcher = (ViewSwitcher) view.findViewById(R.id.vod_switcher);

        mGallery.setAdapter(mAdapter);
        if (mSelectedChannel >= 0) {
            mGallery.setSelection(mSelectedChannel);
        }

        final ChannelsControl control = this;
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
                    long id) {
                // Guards against positions outside mChannels, such as extra gallery items.
                if (position >= 0 && position < mChannels.length) {
                    // While scrolling fast only the latest position is kept. The same handler may
                    // be queued several times, but each run compares the two indexes, so the
                    // repeats do nothing; returning false from queueIdle drops the handler after
                    // it runs.
                    mLastSelectedChannelIndex = position;
                    // the actual switch happens once the UI thread is idle
                    Looper.myQueue().addIdleHandler(control);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mPreview = (ImageView) view.findViewById(R.id.preview);
        mPreview.setOnClickListener(this);

        // With an empty channel list onCreate leaves mSelectedChannel at -1 and there is no
        // channel to decorate.
        if (mSelectedChannel >= 0) {
            setChannelDecor(mChannels[mSelectedChannel]);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // prepare VOD part
        if (!mVodFragment.isAdded()) {
            // Adds the shared VOD fragment only when it is not already added, which is the case
            // when onStop skipped its removal.
            FragmentTransaction frTr = mFrManager.beginTransaction();
            frTr.add(R.id.vod_container, mVodFragment);
            frTr.commit();
        }
        // Cast updates are received only while the fragment is started; onStop unregisters the
        // receiver.
        mLocal.registerReceiver(mCastReciever, new IntentFilter(".casts"));
        BaseSupportActivity ba = (BaseSupportActivity) getActivity();
        // Routes the activity's user interactions to onUserInteraction until onStop clears the
        // listener.
        ba.setOnUserInteractionListener(this);
    }

    @Override
    public void onStop() {
        BaseSupportActivity ba = (BaseSupportActivity) getActivity();
        ba.setOnUserInteractionListener(null);
        try {
            // Committing a transaction after the activity has saved its state throws
            // IllegalStateException, so removal is skipped once the activity is stopped, and any
            // remaining throw is swallowed. The VOD fragment then stays attached, and the next
            // onStart keeps it instead of adding it again.
            if (!ba.isActivityStopped()) {
                FragmentTransaction frTr = mFrManager.beginTransaction();
                frTr.remove(mVodFragment);
                frTr.commit();
            }
        } catch (IllegalStateException e) {
        }
        mLocal.unregisterReceiver(mCastReciever);
        super.onStop();
    }

    /**
     * Expects "items" and a "category" in the bundle, and only MarketCategory parents are handled.
     * For content type 2, each item gets the category as its parent and goes to the VOD list;
     * otherwise, the video saved for that category is looked up and its data is requested.
     */
    public void setData(Bundle data) {
        if (data != null) {
            @SuppressWarnings("unchecked")
            List<ItemUi> items = data.<ItemUi>getParcelableArrayList("items");
            ItemBase parent = (ItemBase) data.getParcelable("category");
            if (parent instanceof MarketCategory) {
                MarketCategory cat = (MarketCategory) parent;
                if (cat.mContentType == 2) {
                    for (ItemUi video : items) {
                        video.setParent(parent);
                    }
                    onNewVodVideos(items, parent);
                } else {
                    // Example: if the saved id is not in items, the first item is used instead;
                    // with a null or empty list, item stays null and requestChannelData ignores
                    // it.
                    String itemId = PreferenceUtil.getVideoForCategory(ItemsUtils.getId(parent));
                    ItemUi item = ItemsUtils.getItemById(items, itemId);
                    if (item == null && items != null && items.size() > 0) {
                        item = items.get(0);
                    }
                    requestChannelData(item);
                }
            }
        }

    }

    /**
     * A null VodChannel clears the list through the single-argument overload.
     */
    public void onNewVodVideos(VodChannel data) {
        scheduleHide(-1);
        if (data == null) {
            mVodFragment.onNewVodVideos(null);
        } else {
            mVodFragment.onNewVodVideos(data.mItems, data);
        }
    }

    @Override
    public void onNewVodVideos(List<? extends ItemUi> videos, ItemBase parent) {
        // Each VOD overload calls scheduleHide(-1) before forwarding its data to the embedded
        // list.
        scheduleHide(-1);
        mVodFragment.onNewVodVideos(videos, parent);
    }

    @Override
    public void onNewVodVideos(Bundle data) {
        scheduleHide(-1);
        mVodFragment.onNewVodVideos(data);
    }

    /**
     * Returns true only when the preview is on screen and the bitmap was applied.
     */
    public boolean setImagePreview(Bitmap bmp, String tag) {
        boolean result = false;
        if (mPreview.isShown()) {
            mPreview.setImageBitmap(bmp);
            result = true;
        }
        return result;
    }

    /**
     * Applies the cast only when it belongs to the currently selected channel. Progress is a
     * fraction scaled by 100, so 0.37 becomes 37; a negative value leaves the bar as
     * setChannelDecor left it, which is hidden.
     */
    public void setCasts(Cast cast, String chId, float ifProgress) {
        if (cast != null && mSelectedChannel >= 0
                && TextUtils.equals(chId, mChannels[mSelectedChannel].getId())) {
            mChInfo.setText(cast.mName);
            if (ifProgress >= 0f) {
                mTimeBar.setProgress((int) (ifProgress * 100f));
                mTimeBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicking the preview asks the host to play the selected channel; with an empty list it
        // does nothing.
        if (mListener != null && mSelectedChannel >= 0) {
            mListener.onItemPlay(mChannels[mSelectedChannel]);
        }
    }

    @Override
    public void onUserInteraction(BaseSupportActivity activity) {
        LogTv.d(TAG, "on user interaction");

        scheduleHide(-1);
    }

    @Override
    public boolean queueIdle() {
        if (mLastSelectedChannelIndex != mSelectedChannel) {
            handleItemSelect(mLastSelectedChannelIndex);
        }
        return false;
    }

    private void handleItemSelect(int newIndex) {
        LogTv.d(TAG, "handle item select");
        // Precondition: newIndex lies within mChannels; the gallery listener checks this range
        // before recording the index.
        ItemUi selectedChannel = mChannels[newIndex];
        mSelectedChannel = newIndex;
        if (mListener != null) {
            mListener.onChannelSelect(selectedChannel);
        }
        setChannelDecor(selectedChannel);
    }

    @Override
    protected void preventJumping(boolean onHide) {
        // Uses INVISIBLE rather than GONE, so the list and switcher keep their layout space.
        int visibility = onHide ? View.INVISIBLE : View.VISIBLE;
        mGallery.setVisibility(visibility);
        mSwitcher.setVisibility(visibility);
    }

    private void callMarket() {
        if (mListener != null) {
            mListener.onMarketCall();
        }
    }

    /**
     * Reads the "selCast" index into the "casts" list, the "chId" channel id and the "pgs"
     * progress. It drops the broadcast when the index is missing or out of range, or when the
     * fragment is detached, and otherwise posts setCasts to the UI thread.
     */
    private final BroadcastReceiver mCastReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int index = intent.getIntExtra("selCast", -1);
            if (index >= 0) {
                final ArrayList<Cast> casts = intent
                        .getParcelableArrayListExtra("casts");
                if (casts != null && casts.size() > index) {
                    final Cast cast = casts.get(index);
                    final String channelId = intent
                            .getStringExtra("chId");
                    final float progress = intent.getFloatExtra("pgs", -1f);
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                setCasts(cast, channelId, progress);
                            }
                        });
                    }
                }
            }

        }
    };

    private boolean isWaiting() {
        // True only for a VOD selection whose list fragment is visible and still waiting.
        return isSelectedItemVod() && mVodFragment.isVisible() && mVodFragment.isWaiting();
    }

    private boolean isSelectedItemVod() {
        if (mSelectedChannel < 0) {
            return false;
        }
        // Any item that is not a MarketChannel, such as a category, counts as VOD.
        ItemUi item = mChannels[mSelectedChannel];
        if (item instanceof MarketChannel) {
            return ((MarketChannel) item).isVOD();
        } else {
            return true;
        }
    }

    /**
     * Template intent that requstCastsForNow copies for each request.
     */
    private final Intent mRequestCast = new Intent(".requests_casts");

    private void requstCastsForNow(ItemUi item) {
        if (item != null) {
            Intent intent = new Intent(mRequestCast);
            // Both the channel and the tag extra carry the item id.
            intent.putExtra("chId", item.getId());
            intent.putExtra("tag", item.getId());
            mLocal.sendBroadcast(intent);
        }
    }

    /**
     * A VOD channel switches to the VOD pane, and its list is cleared and requested only when its
     * id differs from mLastVodChannelId. A live channel switches to the preview pane, resets the
     * name, image and bar, and requests both its data and its casts on every call. A category also
     * shows the VOD pane, but asks for its data on every call, even when its id matches
     * mLastVodChannelId.
     */
    private void setChannelDecor(ItemUi item) {
        if (item != null) {
            if (item instanceof MarketChannel) {
                MarketChannel channel = (MarketChannel) item;
                if (channel.isVOD()) {
                    if (mSwitcher.getDisplayedChild() != ORDER_VOD) {
                        mSwitcher.setDisplayedChild(ORDER_VOD);
                    }
                    if (!ItemsUtils.checkIdEquals(item, mLastVodChannelId)) {
                        // Clears the list, with the new item as its parent, before asking for the
                        // item's data.
                        onNewVodVideos((List<? extends ItemUi>)null, item);
                        mLastVodChannelId = item.getId();
                        requestChannelData(item);
                    }
                } else {
                    if (mSwitcher.getDisplayedChild() != ORDER_PREVIEW) {
                        mSwitcher.setDisplayedChild(ORDER_PREVIEW);
                    }
                    mChInfo.setText(item.getName());
                    mPreview.setImageBitmap(null);
                    mTimeBar.setVisibility(View.INVISIBLE);
                    requestChannelData(item);
                    requstCastsForNow(item);
                }
            } else if (item instanceof MarketCategory) {
                if (mSwitcher.getDisplayedChild() != ORDER_VOD) {
                    mSwitcher.setDisplayedChild(ORDER_VOD);
                }
                if (!TextUtils.equals(item.getId(), mLastVodChannelId)) {
                    onNewVodVideos((List<? extends ItemUi>)null, item);
                    mLastVodChannelId = item.getId();
                    requestChannelData(item);
                }
                requestChannelData(item);
            }
        }
    }

    private void requestChannelData(ItemUi channel) {
        // Does nothing when no listener is attached or the channel is null.
        if (mListener != null && channel != null) {
            mListener.onChannelDataRequest(channel);
        }
    }
}
