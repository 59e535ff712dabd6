/*
 * Hosts the main TV screen: a channel list fragment and one container whose page is swapped in
 * response to callbacks from the account, market and preview handler fragments. Selecting a
 * channel schedules a delayed loading page and asks the account handler for that channel's UI. The
 * handler later calls one of the on...Open methods, which cancel the pending loading page and put
 * the matching page into the container. A VOD detail is layered over the current page by hiding
 * that page and the channel list; mPrevFragment remembers the hidden page so that back can restore
 * it. mIsFullscreenCastMode marks the full-screen casts page, and the back button, the home button
 * and dialog closing all check it.
 */
package com.talnemex.app;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.talnemex.R;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.baselib.fragment.DrawerMenuFragment;
import com.talnemex.tv.fragments.behave.AccountEventsHandler;
import com.talnemex.tv.fragments.behave.CalendarEvents;
import com.talnemex.tv.fragments.behave.MarketEventsHandler;
import com.talnemex.tv.fragments.behave.PreviewLoader;
import com.talnemex.tv.fragments.dialogs.DialogActions;
import com.talnemex.tv.fragments.dialogs.DialogRate;
import com.talnemex.tv.fragments.pages.OnItemBrowseListener;
import com.talnemex.tv.fragments.pages.PageCastAndPreview;
import com.talnemex.tv.fragments.pages.PageCastsForDays;
import com.talnemex.tv.fragments.pages.PageMarketPromote;
import com.talnemex.tv.fragments.pages.VodDetail;
import com.talnemex.tv.market.items.CastDescription;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.MarketTab;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.fragments.AccountChannelsListFragment;
import com.talnemex.tv.market.ui.fragments.LoadingFragment;
import com.talnemex.tv.market.ui.fragments.MainMenuFragment;
import com.talnemex.tv.market.ui.fragments.MarketBaseUiFragment;
import com.talnemex.tv.market.ui.fragments.MarketPageChannelDetails;
import com.talnemex.tv.market.ui.fragments.MarketPageGrid;
import com.talnemex.tv.market.ui.fragments.OnVodDataListener;
import com.talnemex.tv.market.ui.vod.MarketPageVodCategoriesGalleries;
import com.talnemex.tv.market.ui.vod.MarketPageVodsGrid;
import com.talnemex.tv.market.ui.vod.OnItemDetailListener;
import com.talnemex.ui.OnSwipeListener;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.dialogs.BaseDialogAuth;

import java.util.List;

public class TvMainActivity2D extends TvMainActivityBase implements
        AccountChannelsListFragment.OnChannelItemSelectListener,
        MarketPageVodCategoriesGalleries.OnMarketVodEventsListener,
        OnItemBrowseListener,
        PageCastAndPreview.OnCastAndPreviewListener,
        OnItemDetailListener,
        MarketBaseUiFragment.OnMarketPageRequestListener,
        BaseDialogAuth.OnDialogCloseListener,
        MarketPageChannelDetails.OnDetailsPageListener,
        DialogRate.OnRateChannelListener,
        MainMenuFragment.MenuActivityListener,
        OnSwipeListener {

    public static final boolean CHANNEL_CHANGE_BY_SWIPE_ON = false;

    public static final String KEY_CURRENT_CHANNEL = "currentCh";
    /**
     * Tags under which pages are put into the container; lookups by these tags decide whether an
     * existing page is reused or replaced.
     */
    static final private String FR_TAG_VOD_CATEGORIES = "markVodCats";
    static final private String FR_TAG_GRID = "grid";
    static final private String FR_TAG_CASTS_FOR_DAYS = "castsFull";
    static final private String FR_TAG_CAST_AND_PREVIEW = "castPreview";
    static final private String FR_CAST_DESCRIPTION = "castDescription";
    static final private String FR_TAG_MARKET_PROMOTE = "marketPromote";
    /**
     * Tag of the market events handler, a fragment with no container that is added together with
     * the VOD detail layer and removed with it.
     */
    static final private String FR_TAG_MARKET_EVENTS_HANDLER = "markEH";
    /**
     * Key under which the fragment manager saves a reference to the page hidden beneath the VOD
     * detail, so the reference survives recreation of the activity.
     */
    static final private String KEY_PREV_FRAGMENT = "prevFragment";

    static final private String TAG = "TvMainActivityBase2D";

    /**
     * If a page-open callback arrives within this many milliseconds of a channel selection, the
     * loading page is never shown.
     */
    private static final int SHOW_PROGRESS_RUNNABLE_TIMEOUT_MS = 700;

    /**
     * Channel whose UI was last requested. It is used to ignore repeat selections with the same
     * id, to set the title, and as context for the VOD detail and for calendar events.
     */
    private ItemUi mCurrentChannel;
    private Handler mHandler;
    /**
     * Second guard checked inside the progress runnable; unscheduleProgressPage sets it to true
     * alongside removing the callbacks.
     */
    private boolean mIsProgressCancelled;
    /**
     * True while the casts-for-days page is shown. While it is set, onChannelOpen reopens that
     * page instead of the compact cast page.
     */
    private boolean mIsFullscreenCastMode;
    private Runnable mShowProgressRunnable;
    /**
     * Kept after the first creation, so the featured URL is broadcast only when the promote page
     * instance is first made.
     */
    private BaseFragment mMarketPromoteFragment;
    /**
     * Page hidden under the VOD detail. onBackPressed shows it again and then clears this field.
     */
    private Fragment mPrevFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Restores the hidden-page reference saved in onSaveInstanceState.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_PREV_FRAGMENT))
            mPrevFragment = getSupportFragmentManager().getFragment(savedInstanceState, KEY_PREV_FRAGMENT);

        // Created once so that removeCallbacks in unscheduleProgressPage can find the exact
        // instance that scheduleProgressPage posted.
        mShowProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if(!mIsProgressCancelled)
                    showProgressPage();
            }
        };
        // showPromoteMessage can also create the handler lazily, hence the null check.
        if(mHandler == null)
            mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // mCurrentChannel is cleared before the call because onChannelSelect ignores a channel
        // whose id equals the current one; clearing it makes the UI for the same channel load
        // again on restart.
        if(mCurrentChannel != null) {
            ItemUi item = mCurrentChannel;
            mCurrentChannel = null;
            onChannelSelect(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment manager can store a reference only to a fragment it currently holds, so a
        // detached page is not saved.
        if(mPrevFragment != null && mPrevFragment.isAdded())
            getSupportFragmentManager().putFragment(outState, KEY_PREV_FRAGMENT, mPrevFragment);
    }

    private Bundle getAccount() {
        Bundle res = null;
        // Returns null when the account handler fragment is absent, and otherwise whatever data it
        // returns.
        AccountEventsHandler aeh = findFragmentByTag("accounthandler", AccountEventsHandler.class);

        if (aeh != null)
            res =  aeh.getAccountData();

        return res;
    }

    protected void setContainerFragment(String tag, Bundle args) {
        // The page instance comes from Application.getSupportFragment, looked up by the same tag
        // used to place it.
        setContainerFragment(Application.getSupportFragment(tag, this, args), tag);
    }

    protected void setContainerFragment(BaseFragment fragment, String tag) {

        // If a VOD detail is open, back is pressed first to unwind it, so the new page replaces
        // the visible page instead of landing beneath the detail.
        Fragment vodDetailFragment = mFrManager.findFragmentByTag("frVOD_Detail");

        if (vodDetailFragment != null) {
            onBackPressed();
        }

        setContainerFragment(fragment, tag, R.id.main_activity_container);
    }

    @Override
    public void onBackPressed() {
        dismissOldDialog();
        Fragment vodDetailFragment = mFrManager.findFragmentByTag("frVOD_Detail");
        // Reverses detailItem: shows the channel list and the remembered page, then removes the
        // detail and its market events handler. The title then returns to the current channel.
        if(vodDetailFragment != null) {
            Fragment chFragment = mFrManager.findFragmentById(R.id.main_activity_channels);
            Fragment frMeh =  mFrManager.findFragmentByTag(FR_TAG_MARKET_EVENTS_HANDLER);
            FragmentTransaction frTr = mFrManager.beginTransaction();
            frTr.show(chFragment);
            frTr.show(mPrevFragment);
            frTr.remove(vodDetailFragment);
            frTr.remove(frMeh);
            frTr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            frTr.commit();
            mPrevFragment = null;
            setTitle(ItemsUtils.getName(mCurrentChannel));
            enableBackIconInActionBar(false);
        }
        else if (!checkFullscreenCast())
            super.onBackPressed();
    }

    @Override
    protected void addUiFragments(FragmentManager manager) {
        super.addUiFragments(manager);
    }

    @Override
    public void urlSend(String url) {
        urlSend(url, null);
    }

    @Override
    public void urlSend(String url, Bundle extras) {
        // The URL is passed to the account handler to request its UI; nothing happens if that
        // handler is absent.
        AccountEventsHandler af = findFragmentByTag("accounthandler", AccountEventsHandler.class);
        if (af != null)
            af.requestUiForItem(url, extras);
    }

    @Override
    public void onDialogClose(DialogFragment dialog) {
        if (!isActivityStopped()) {
            // checkFullscreenCast has a side effect: if full-screen mode was on, closing a dialog
            // also returns to the compact page. Only when that did not happen and there is no
            // account data does closing a DialogActions broadcast the "#send-log" console command.
            if (!checkFullscreenCast() && getAccount() == null) {
                if (dialog instanceof DialogActions) {
                    Intent ii = new Intent(".console_commands");
                    String query = "#send-log";
                    ii.putExtra("command", query);
                    LocalBroadcastManager.getInstance(TvMainActivity2D.this).sendBroadcast(ii);
                }
            }
        }
    }

    @Override
    public void onChannelsListUpdate(List<ItemUi> channels) {
        Fragment fr = mFrManager.findFragmentById(R.id.main_activity_channels);
        if(fr != null) {
            // Assumes the channels slot holds an AccountChannelsListFragment; any other fragment
            // there would fail the cast.
            AccountChannelsListFragment clf = (AccountChannelsListFragment)fr;
            clf.setData(channels);
        }
    }

    @Override
    public void onStartChannelSelection() {
        // Calls the base three-argument overload directly, so unlike the two-argument one it does
        // not unwind an open VOD detail first.
        setContainerFragment((BaseFragment)null, "frProgress", R.id.main_activity_container);
    }

    @Override
    public void onChannelSelect(ItemUi selectedChannel) {
        // A selection with the same id as the current channel is ignored. Otherwise the loading
        // page is scheduled before the request, so a quick answer cancels it before it appears.
        if(!ItemsUtils.checkIdEquals(mCurrentChannel, selectedChannel)) {
            scheduleProgressPage();
            LogTv.d(TAG, "on channel select - " + ItemsUtils.getId(selectedChannel));
            mCurrentChannel = selectedChannel;

            setTitle(ItemsUtils.getName(selectedChannel));

            AccountEventsHandler fr = findFragmentByTag("accounthandler", AccountEventsHandler.class);
            if(fr != null)
                fr.requestUiForItem(selectedChannel);
        }
    }

    @Override
    public void onMarketPromotePageSelected() {
        // Clearing the current channel means that selecting the previous channel again afterwards
        // is not skipped by the id check.
        mCurrentChannel = null;
        // проверим, что наш фрагмент уже существует. Если существует, делать ничего не надо
        Fragment fr = mFrManager.findFragmentByTag(FR_TAG_MARKET_PROMOTE);
        if(fr != null) {
            return;
        }

        boolean needSendUpdate = mMarketPromoteFragment == null;
        if(needSendUpdate)
            mMarketPromoteFragment = PageMarketPromote.newInstance();

        // An instance kept from an earlier visit is reused as it is; only a newly created one gets
        // the broadcast below.
        setContainerFragment(mMarketPromoteFragment, FR_TAG_MARKET_PROMOTE);
        if(needSendUpdate) {
            Intent intent = new Intent(".page_send_url");
            Bundle account = getAccount();
            List<MarketTab> tabs = account != null ? account.<MarketTab>getParcelableArrayList("tabs") : null;
            // One broadcast is sent for each tab of type "featured", aimed explicitly at
            // PromotePageReceiver; no tabs or no account data means none is sent.
            if(tabs != null && !tabs.isEmpty()) {
                for (MarketTab tab : tabs) {
                    if(TextUtils.equals("featured", tab.mType)) {
                        intent.putExtra("url", tab.mHref);
                        intent.setComponent(new ComponentName(Application.getInstance().getApplicationContext(), PageMarketPromote.PromotePageReceiver.class));
                        Application.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
                    }
                }
            }
        }
    }

    @Override
    public void writeCalendarEvent(Bundle data) {
        Fragment fr = mFrManager.findFragmentByTag("calendarEvents");
        if(fr != null) {
            // add current channel to the event data
            CalendarEvents.writeToBundle(data, mCurrentChannel);
            // Assumes the fragment tagged "calendarEvents" is a CalendarEvents.
            CalendarEvents ce = (CalendarEvents)fr;
            ce.writeEvent(data);
        }
    }

    @Override
    public void onVodRequest(ItemBrowsable item) {
        // A null item is ignored; otherwise the account handler is asked for the VOD channel.
        if(item != null) {
            AccountEventsHandler account = findFragmentByTag("accounthandler", AccountEventsHandler.class);
            if(account != null) {
                account.requestVodChannel(item);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The home button acts as back while a VOD detail or full-screen casts is showing, and
        // otherwise opens the drawer menu. The analytics event is sent in both cases.
        if(item.getItemId() == android.R.id.home) {
            Analytics.sendActionMenuItem("Main", "Open Menu", item, getResources(), 0L);
            if(hasFragmentInStack())
                onBackPressed();
            else
                DrawerMenuFragment.handleOptionItemSelected(this, item);
            result = true;
        }
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void detailItem(ItemBrowsable item) {
        if(item instanceof VodVideo) {

            VodVideo vv = (VodVideo) item;

            // A locked video only broadcasts its URL, without an explicit component, and opens no
            // detail layer.
            if (vv.isLocked()) {
                Intent newIntent = new Intent(".page_send_url");
                newIntent.putExtra("url", vv.mHref);
                LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
            } else {
                // The page currently in the container is remembered for restoring on back; mc
                // stays null unless the current channel is a MarketChannel.
                Fragment curFragment = mFrManager.findFragmentById(R.id.main_activity_container);
                MarketChannel mc = null;
                if (mCurrentChannel instanceof MarketChannel)
                    mc = (MarketChannel) mCurrentChannel;
                mPrevFragment = curFragment;
                Fragment chFragment = mFrManager.findFragmentById(R.id.main_activity_channels);
                FragmentTransaction frTr = mFrManager.beginTransaction();
                frTr.hide(chFragment);
                frTr.hide(curFragment);
                // The detail is added rather than used as a replacement, so the hidden page keeps
                // its state; the events handler is added without a container.
                frTr.add(R.id.main_activity_container, VodDetail.newInstance(vv, mc), "frVOD_Detail");
                frTr.add(Application.getSupportFragment(FR_TAG_MARKET_EVENTS_HANDLER, this), FR_TAG_MARKET_EVENTS_HANDLER);
                frTr.commit();
                enableBackIconInActionBar(true);
            }
        }
    }

    @Override
    public void browseItem(ItemBrowsable item) {
        AccountEventsHandler af = findFragmentByTag("accounthandler", AccountEventsHandler.class);
        if(item instanceof VodVideo) {
            Fragment curFragment = mFrManager.findFragmentById(R.id.main_activity_container);
            // An open VOD detail is unwound before playback starts, so the playing page is not
            // left under it.
            if(curFragment instanceof VodDetail)
                onBackPressed();
        }
        if(af != null)
            af.playChannel(item);
    }

    @Override
    public void onPreviewRequest(String url, int timeoutMs) {
        PreviewLoader fr =findFragmentByTag("previewLoader", PreviewLoader.class);
        if(fr != null) {
            // The interval is set before loading starts, so the first load already uses the given
            // timeout.
            fr.setUpdateInterval(timeoutMs);
            fr.startLoading(url);
        }
    }

    @Override
    public boolean onNewPreview(String url, Bitmap bitmap) {
        // Returns true only if a PageCastAndPreview is in the container and received the bitmap;
        // false means the preview was not shown.
        boolean result = false;
        PageCastAndPreview fr = findFragmentById(R.id.main_activity_container, PageCastAndPreview.class);
        if(fr != null) {
            fr.setPreview(bitmap, url);
            result = true;
        }
        return result;
    }

    @Override
    public void onNewVodVideos(List<? extends ItemUi> videos, ItemBase parent) {
        LogTv.d(TAG, "new VodVideos. parent " + parent);
        // Forwarded only to a fragment under the VOD categories tag; the videos are dropped if
        // none is present.
        OnVodDataListener fr = findFragmentByTag(FR_TAG_VOD_CATEGORIES, OnVodDataListener.class);
        if(fr != null)
            fr.onNewVodVideos(videos, parent);
    }

    @Override
    public void showProgressPage() {
        // Cancels any pending runnable, so a delayed run cannot add a second loading page on top
        // of this one.
        unscheduleProgressPage();
        setContainerFragment(LoadingFragment.newInstance(), "frProgress");
        enableBackIconInActionBar(false);
    }

    @Override
    public void onVodCategoriesOpen(Bundle page) {
        unscheduleProgressPage();
        setContainerFragment(FR_TAG_VOD_CATEGORIES, page);
        enableBackIconInActionBar(false);
    }

    @Override
    public void onCastDescriptionOpen(Bundle data) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment castFragment = manager.findFragmentByTag(FR_CAST_DESCRIPTION);
        // Runs only when no fragment holds the cast description tag. The description is then
        // opened in its own activity, with the current channel added when one is set.
        if(castFragment == null) {
            CastDescription description = data.getParcelable("castDescr");

            unscheduleProgressPage();
            Intent intent = new Intent(this, CastDescriptionActivity.class);
            intent.putExtra("extraCastDescription", description);
            if(mCurrentChannel != null)
                intent.putExtra("extraCurrentChannel", mCurrentChannel);
            startActivity(intent);
        }
    }

    @Override
    public void onVodChannelOpen(Bundle page) {
        unscheduleProgressPage();
        // If the container already holds a VOD grid, only its videos are updated; otherwise a new
        // grid page is placed.
        MarketPageVodsGrid frGrid = findFragmentById(R.id.main_activity_container, MarketPageVodsGrid.class);
        if(frGrid != null) {
            frGrid.onNewVodVideos(page);
        }
        else {
            frGrid = MarketPageVodsGrid.newInstance(page);
            setContainerFragment(frGrid, "frVOD");
        }

        enableBackIconInActionBar(false);
    }

    @Override
    public void onFullscreenCastsOpen(Bundle page) {
        unscheduleProgressPage();
        setContainerFragment(PageCastsForDays.newInstance(page), FR_TAG_CASTS_FOR_DAYS);
        // The flag is set after the page is placed. From now on onChannelOpen rebuilds this
        // full-screen page and the home button acts as back.
        mIsFullscreenCastMode = true;
        enableBackIconInActionBar(true);
    }

    @Override
    public void onChannelOpen(Bundle page) {
        unscheduleProgressPage();
        // For example, a channel update arriving in full-screen mode builds a new PageCastsForDays
        // from the bundle instead of updating the compact page.
        if(mIsFullscreenCastMode) {
            onFullscreenCastsOpen(page);
        } else {
            // An existing compact page is updated in place instead of being recreated.
            PageCastAndPreview fr = findFragmentById(R.id.main_activity_container, PageCastAndPreview.class);
            if (fr != null) {
                fr.setData(page);
            } else {
                setContainerFragment(PageCastAndPreview.newInstance(page), FR_TAG_CAST_AND_PREVIEW);
            }
            enableBackIconInActionBar(false);
        }
    }

    @Override
    public void onGridPageOpen(Bundle data) {
        unscheduleProgressPage();
        setContainerFragment(MarketPageGrid.newInstance(data), FR_TAG_GRID);
    }

    private boolean checkFullscreenCast() {
        boolean result = false;
        if(mIsFullscreenCastMode) {
            // The flag is cleared before onChannelOpen runs, so that call takes the compact
            // branch. If the full-screen page is not in the container, the flag is still cleared
            // but false is returned.
            mIsFullscreenCastMode = false;
            PageCastsForDays pr = findFragmentById(R.id.main_activity_container, PageCastsForDays.class);
            if(pr != null) {
                onChannelOpen(pr.getData());
                result = true;
            }
        }
        return result;
    }

    private void enableBackIconInActionBar(boolean enable) {
        DrawerMenuFragment.enableBackButtonInActionbar(this, enable);
    }

    private void scheduleProgressPage() {
        LogTv.d(TAG, "schedule progress");
        // Each call posts the runnable again. removeCallbacks in unscheduleProgressPage removes
        // every pending copy.
        mIsProgressCancelled = false;
        if(mHandler != null)
            mHandler.postDelayed(mShowProgressRunnable, SHOW_PROGRESS_RUNNABLE_TIMEOUT_MS);
    }

    protected void unscheduleProgressPage() {
        LogTv.d(TAG, "unschedule progress");
        mIsProgressCancelled = true;
        if(mHandler != null)
            mHandler.removeCallbacks(mShowProgressRunnable);
    }

    @Override
    public void onReview(float rate, int maxRate, String channelId, boolean isVideo) {
        DialogRate dr = DialogRate.newInstance(rate, maxRate, channelId, isVideo);
        // Any dialog already under "frDialog" is dismissed first, so only one dialog is shown
        // under that tag.
        DialogFragment ff = (DialogFragment) mFrManager.findFragmentByTag("frDialog");
        if(ff != null) ff.dismiss();

        dr.show(mFrManager, "frDialog");
    }

    @Override
    public void channelRate(String channelId, int rate, boolean isVideo) {
        Fragment fr = mFrManager.findFragmentByTag(FR_TAG_MARKET_EVENTS_HANDLER);
        // Within this class the market events handler is added only with the VOD detail layer, so
        // the vote goes through only while that layer is present.
        if(fr != null) {
            MarketEventsHandler meh = (MarketEventsHandler)fr;
            meh.voteChannel(channelId, rate, isVideo);
        }
    }

    @Override
    public boolean onAction(Intent action) {
        // Reports every action as not handled.
        return false;
    }

    @Override
    public void onSwipeForward() {
    }

    @Override
    public void onSwipeBack() {
    }

    public void showPromoteMessage() {
        // Reads the account data from ApplicationInit rather than from the account handler
        // fragment. A non-empty message is shown through the handler after a 100 ms delay,
        // together with its blocking flag.
        Bundle accountData = ApplicationInit.getAccount();
        // показываем сообщения от провайдера
        if(accountData != null) {
            final String message = accountData.getString("message");
            if(!TextUtils.isEmpty(message)) {
                final boolean isBlocking = accountData.getBoolean("blocking");
                if(mHandler == null)
                    mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        showMessage(message, isBlocking);
                    }
                }, 100);
            }
        }
    }

    private boolean hasFragmentInStack() {
        // No real back stack is kept. Full-screen casts mode or a present VOD detail counts as a
        // page to go back from.
        return mIsFullscreenCastMode || mFrManager.findFragmentByTag("frVOD_Detail") != null;
    }
}
