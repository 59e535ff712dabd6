/*
 * Binds a TV activity to account data and the pages the app loads, as a fragment that listens for
 * broadcasts and passes parsed results to the host activity through OnAccountEventsListener.
 * Requests go out through sendUrl, and the replies come back as broadcasts that the receivers set
 * up in initBroadcasts pick up. The account bundle is cached in mAccountData and drives the
 * options menu, the market launch and the login and logout URLs. mItemsWaiter and mItemsWaiterUrl
 * record which request is pending, so a reply that matches opens a screen and other video replies
 * are passed on as extra videos.
 */
package com.talnemex.tv.fragments.behave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.talnemex.R;
import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvApplication;
import com.talnemex.app.recievers.BaseBroadcastReciever;
import com.talnemex.baselib.activity.BaseSearchableSupportActivity;
import com.talnemex.baselib.activity.OfferActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.BaseBehaveFragmentBroadcast;
import com.talnemex.tv.fragments.dialogs.DialogUpdate;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.MarketTab;
import com.talnemex.tv.market.items.MenuAction;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.parsers.PageParserAccount;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.OnOptionsItemsHandler;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.dialogs.BaseDialogAuth;
import com.talnemex.utils.dialogs.DialogProgress;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AccountEventsHandler extends BaseBehaveFragmentBroadcast implements OnOptionsItemsHandler {
    private static final String KEY_LOGIN = "login_path";
    private static final String KEY_LOGOUT = "logout_path";
    private static final String KEY_CHANNELS = "items";
    private static final String KEY_TABS = "tabs";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_MESSAGE_BLOCKING = "blocking";
    private static final String KEY_BUILD = "build";
    private static final String KEY_BUILD_HREF = "buildhref";
    private static final String KEY_BUILD_MESSAGE = "buildmessage";

    private static final String TAG = "AccountEventsHandlerFragment";

    private static final String INTENT_ACTION_REQUEST_ACCOUNT = ".request_account";
    private static final String INTENT_FILTER_LAUNCH_MARKET = ".page_launch_market";
    private static final String INTENT_FILTER_PAGE_CAST = ".page_cast";

    private static final int MENU_ACTION_FIRST_ORDER = 1000;
    private static final int PROGRESS_DIALOG_TIMEOUT_MS = 10000;

    public static final String KEY_ITEM = "channel";
    private static final String INTENT_KEY_BUNDLE = "bundle";
    private static final String INTENT_KEY_ITEM_ID = "itemId";
    private static final String ACTION_CONTENT = ".page_content";
    private static final String ACTION_VIDEOS = ".page_videos";

    /**
     * The action arrays are shared with ApplicationInit, and every action in them is added to one
     * priority 0 filter in initBroadcasts.
     */
    private static final String[] ACTIONS_MARKET = ApplicationInit.ACTIONS_MARKET;
    private static final String[] ACTIONS_PLAYER = ApplicationInit.ACTIONS_PLAYER;
    /**
     * Static, so it is shared by every instance of this class, and initBroadcasts sets its
     * priority again each time it runs.
     */
    private static final IntentFilter IF_ACCOUNT = new IntentFilter(".page_account");
    /**
     * The pending request: checkWaiters matches an incoming parent against this item by id, or
     * against mItemsWaiterUrl by URL, and a successful match clears both fields.
     */
    private ItemBrowsable mItemsWaiter;
    private String mItemsWaiterUrl;
    private static final int AGREEMENT_REQUEST_ID = 1;

    /**
     * Stays null until an account is read in onResume or accepted by handleAccount, and the menu
     * and market launch do nothing while it is null.
     */
    protected Bundle mAccountData;
    protected OnAccountEventsListener mListener;
    /**
     * Stays null if the package lookup fails, and then handleAccount skips the update check.
     */
    private PackageInfo mPackageInfo;
    /**
     * Set in handleAccount and read by OfferDownloadRunnable on an executor thread.
     */
    private String mAgreementPath;

    @Override
    protected void initBroadcasts() {
        // Handles the account reply, and is registered with both the global and the local
        // broadcast managers below.
        BroadcastReceiver reciever = new BaseBroadcastReciever() {
            private static final String KEY_EXECUTED = "key-executed";

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Stops lower priority receivers from getting an ordered broadcast; it is
                    // wrapped because this receiver also gets local, non-ordered deliveries, where
                    // aborting may throw.
                    abortBroadcast();
                } catch (Exception e) {
                }

                // The same Intent object can reach this receiver more than once, so the extra set
                // on the first pass makes any later pass return at once.
                if (intent.getBooleanExtra(KEY_EXECUTED, false)) return;
                intent.putExtra(KEY_EXECUTED, true);

                // Called with no dialog before the account is handled; the market and player
                // receiver below does the same.
                if (mListener != null) {
                    mListener.showDialog(null);
                }
                // The account is read from ApplicationInit, not from the intent extras.
                Bundle page = ApplicationInit.getAccount();
                if (page != null) {
                    handleAccount(page);
                }
            }
        };

        // Priority 2 puts these receivers ahead of the priority 0 market and player receiver for
        // ordered broadcasts.
        IF_ACCOUNT.setPriority(2);
        registerReciever(IF_ACCOUNT, reciever);
        registerLocalReciever(IF_ACCOUNT, reciever);

        reciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleContent(intent.getBundleExtra(INTENT_KEY_BUNDLE));
            }
        };
        IntentFilter contentFilter = new IntentFilter(ACTION_CONTENT);
        contentFilter.setPriority(2);
        registerReciever(contentFilter, reciever);

        reciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleCastDescription(intent.getBundleExtra(INTENT_KEY_BUNDLE));
            }
        };
        IntentFilter castDecriptionFilter = new IntentFilter(INTENT_FILTER_PAGE_CAST);
        contentFilter.setPriority(2);
        registerReciever(castDecriptionFilter, reciever);

        reciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleVodVideos(intent.getBundleExtra(INTENT_KEY_BUNDLE));
            }
        };
        IntentFilter videosFilter = new IntentFilter(ACTION_VIDEOS);
        videosFilter.setPriority(2);
        registerReciever(videosFilter, reciever);

        // Catch-all receiver for every market and player action; it only calls showDialog(null).
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS_MARKET) {
            filter.addAction(action);
        }
        for (String action : ACTIONS_PLAYER) {
            filter.addAction(action);
        }
        filter.setPriority(0);
        reciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mListener != null) {
                    mListener.showDialog(null);
                }
            }
        };
        registerReciever(filter, reciever);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK from the agreement screen, including a cancel, closes
        // the host activity.
        if (requestCode == AGREEMENT_REQUEST_ID) {
            if (resultCode != Activity.RESULT_OK) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // versionCode is compared with the account's build number in handleAccount.
            mPackageInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            LogTv.e(TAG, "No package info");
        }

        // The host must be a BaseSupportActivity, or the cast below throws ClassCastException.
        mListener = castActivity(OnAccountEventsListener.class);
        ((BaseSupportActivity) getActivity()).setOnOptionsItemsHandler(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        // Ordering starts at 999: login or logout takes the first slot, then the server menu
        // actions follow in list order. For example, a dialog-authorized user with two actions
        // gets logout at 999 and the actions at 1000 and 1001.
        if (mAccountData != null) {
            int order = 999;
            // When the preference is 1, logout is shown and login never is, even if the account
            // has a login path.
            if (PreferenceUtil.getInt("authorizedByDialog", 0) == 1) {
                menu.add(0, R.id.logout, order++, R.string.logout);
            } else if (!TextUtils.isEmpty(mAccountData.getString(KEY_LOGIN))) {
                menu.add(0, R.id.login, order++, R.string.login);
            }

            ArrayList<MenuAction> menuItems = mAccountData.getParcelableArrayList("menu_actions");
            if (menuItems != null) {
                for (MenuAction act : menuItems) {
                    // Each action is added with Menu.NONE as its id, so selecting it works only
                    // through the attached Intent.
                    menu.add(0, Menu.NONE, order++, act.mName).setIntent(act.getIntent(null));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped while an auth dialog is showing on the activity, so no account is read or
        // requested behind that dialog.
        if (!BaseDialogAuth.isShowingOn(getActivity())) {
            mAccountData = ApplicationInit.getAccount();
            // An invalid account shows a progress dialog with a 10000 ms timeout and asks for the
            // account locally; the reply arrives at the IF_ACCOUNT receiver.
            if (PageParserAccount.isInvalid(mAccountData)) {
                mListener.showDialog(DialogProgress.newInstance(PROGRESS_DIALOG_TIMEOUT_MS));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(INTENT_ACTION_REQUEST_ACCOUNT));
            } else {
                handleAccount(mAccountData);
            }

            LogTv.d(TAG, "On resume complete");
        }
    }

    public void playChannel(ItemBrowsable item) {
        if (item != null) {
            // The item travels with the request under KEY_ITEM.
            Bundle bundle = new Bundle(1);
            bundle.putParcelable(KEY_ITEM, item);
            sendUrl(item.getBrowseHref(), bundle);
            mListener.showDialog(DialogProgress.newInstance(PROGRESS_DIALOG_TIMEOUT_MS));
        }
    }

    public void PlayNonVodChannel(MarketChannel channel) {
        Activity activity = getActivity();
        if (activity != null) {
            // Records the channel id on the activity's own Intent under itemId before the streams
            // request is sent.
            activity.getIntent().putExtra(INTENT_KEY_ITEM_ID, channel.mId);
        }

        sendUrl(channel.mStreamsHref);
        mListener.showDialog(DialogProgress.newInstance(PROGRESS_DIALOG_TIMEOUT_MS));
    }

    public void PlayVodChannel(String channel_id, String stream) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getIntent().putExtra(INTENT_KEY_ITEM_ID, channel_id);
        }
        // With an empty stream, only the id is recorded: no request is sent and no progress is
        // shown.
        if (!TextUtils.isEmpty(stream)) {
            sendUrl(stream);
            mListener.showDialog(DialogProgress.newInstance(PROGRESS_DIALOG_TIMEOUT_MS));
        }
    }

    public void launchMarket() {
        if (mAccountData != null) {
            ArrayList<MarketTab> tabs = mAccountData.getParcelableArrayList(KEY_TABS);
            // The market is launched only when the account has at least one tab, and the whole
            // account bundle is sent with it.
            if (tabs != null && tabs.size() > 0) {
                Intent intent = new Intent(INTENT_FILTER_LAUNCH_MARKET);
                intent.putExtra(INTENT_KEY_BUNDLE, mAccountData);
                mLocalBroadcast.sendBroadcast(intent);
            }
        }
    }

    public void login() {
        userAuthActions(KEY_LOGIN);
    }

    public void logout() {
        // Asks for a fresh account before sending the logout URL.
        mLocalBroadcast.sendBroadcast(new Intent(INTENT_ACTION_REQUEST_ACCOUNT));
        userAuthActions(KEY_LOGOUT);
    }

    /**
     * Looks up the URL stored under urlKey in the account, and does nothing when there is no
     * account or the URL is empty.
     */
    private void userAuthActions(String urlKey) {
        if (mAccountData != null) {
            String logoutUrl = mAccountData.getString(urlKey);
            if (!TextUtils.isEmpty(logoutUrl)) {
                sendUrl(logoutUrl);
            }
        }
    }

    public void requestVodChannel(ItemBrowsable parent) {
        LogTv.d(TAG, "request vod. parent: " + parent);
        if (parent != null) {
            sendUrl(parent.getBrowseHref());
        }
    }

    public Bundle getAccountData() {
        return mAccountData;
    }

    public void requestUiForItem(ItemBrowsable channel) {
        // Returns without doing anything if no listener is attached.
        if (channel == null || mListener == null) return;

        // A non-VOD MarketChannel opens at once with no request and no waiter set; VOD channels
        // and all other items are fetched through requestDataForItem, which records them as the
        // waiter.
        mItemsWaiter = null;
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ITEM, channel);

        if (channel instanceof MarketChannel) {
            if (((MarketChannel) channel).isVOD()) {
                requestDataForItem(channel);
            } else {
                mListener.onChannelOpen(bundle);
            }
        } else {
            requestDataForItem(channel);
        }
    }

    public void requestUiForItem(String url, Bundle extras) {
        if (TextUtils.isEmpty(url)) return;

        mItemsWaiter = null;
        // Only the URL is recorded, so a reply is matched by its parent's URL, not by an item id.
        mItemsWaiterUrl = url;
        sendUrl(url, extras);
    }

    private void requestDataForItem(ItemBrowsable item) {
        mItemsWaiter = item;
        if (item != null) {
            sendUrl(item.getBrowseHref());
        }
    }

    private boolean checkWaiters(ItemBase parent) {
        return ItemsUtils.checkIdEquals(mItemsWaiter, parent)
                || (parent instanceof ItemBrowsable && ItemsUtils.checkUrlEquals((ItemBrowsable) parent, mItemsWaiterUrl));
    }

    protected void handleAccount(Bundle account) {

        ApplicationBase app = ApplicationBase.getInstance();

        mAgreementPath = account.getString("agreement_path");
        // A non-empty agreement path that is not yet accepted starts the offer download and
        // returns before mAccountData is replaced, so no update check, channel list, menu refresh
        // or push registration happens for this account.
        if (!TextUtils.isEmpty(mAgreementPath) && !app.isOfferAccepted(mAgreementPath)) {
            app.getExecutor().submit(new OfferDownloadRunnable());
            return;
        }
        mAccountData = account;
        // Prompts only when TvApplication reports no update requested and the package info is
        // known. For example, versionCode 41 with build 42 shows DialogUpdate, while a missing
        // build reads as 0 and never prompts.
        if (!TvApplication.wasUpdateRequested(true) && mPackageInfo != null) {
            int currentVer = mPackageInfo.versionCode;
            int newVer = account.getInt(KEY_BUILD, 0);
            if (newVer > currentVer) {
                DialogUpdate dialog = DialogUpdate.newInstance(account.getString(KEY_BUILD_MESSAGE), account.getString(KEY_BUILD_HREF));
                mListener.showDialog(dialog);
            }
        }

        // Passed to the listener as is, which may be null if the account has no items list.
        List<ItemUi> items = account.getParcelableArrayList(KEY_CHANNELS);
        mListener.onChannelsListUpdate(items);

        Activity activity = getActivity();
        if (activity != null && activity instanceof BaseSearchableSupportActivity) {
            ((BaseSearchableSupportActivity) activity).hideProgress();
        }

        // The menu is rebuilt only when the account offers a login path or menu actions.
        if (activity != null && (!TextUtils.isEmpty(account.getString(KEY_LOGIN))
                || hasMenuActions(account))) {
            ((BaseSupportActivity) activity).supportInvalidateOptionsMenu();
        }

        // The push URL is passed on even when the account has none.
        String pushServerURL = account.getString("push_url");
        ApplicationBase.getInstance().registerOnPushServer(pushServerURL);
    }

    private void handleContent(Bundle page) {
        if (page != null) {
            // Routes by the category's content type: 2 goes to VOD videos, 1 to VOD categories,
            // and no category or any other value goes to the grid page.
            MarketCategory parent = page.getParcelable("category");
            if (parent == null) {
                handleMarketItems(page);
            } else if (parent.mContentType == 2) {
                handleVodVideos(page);
            } else if (parent.mContentType == 1) {
                handleVodCategories(page);
            } else {
                handleMarketItems(page);
            }
        }
    }

    private void handleVodCategories(Bundle bundle) {
        if (bundle != null && mListener != null) {
            ItemBase parent = bundle.getParcelable("category");
            // A category page opens only when it answers the pending request; otherwise it is
            // dropped. Both waiter fields are cleared, so a later page for the same parent does
            // not open the screen again.
            if (checkWaiters(parent)) {
                mItemsWaiter = null;
                mItemsWaiterUrl = null;
                mListener.onVodCategoriesOpen(bundle);
            }
        }
    }

    private void handleVodVideos(Bundle bundle) {
        if (bundle != null && mListener != null) {
            ItemBase parent = bundle.getParcelable("category");
            if (checkWaiters(parent)) {
                mItemsWaiter = null;
                mItemsWaiterUrl = null;
                mListener.onVodChannelOpen(bundle);
            } else {
                // Pages that do not match the pending request are passed on as new videos for
                // their parent, without opening a screen.
                ArrayList<ItemUi> vids = bundle.getParcelableArrayList(AccountEventsHandler.KEY_CHANNELS);
                mListener.onNewVodVideos(vids, parent);
            }
        }
    }

    private void handleMarketItems(Bundle page) {
        if (mListener != null) {
            mListener.onGridPageOpen(page);
        }
    }

    private void handleCastDescription(Bundle data) {
        if (mListener != null) {
            mListener.onCastDescriptionOpen(data);
        }
    }

    private boolean hasMenuActions(Bundle account) {
        boolean hasActions = false;
        if (account != null) {
            List<MenuAction> acts = account.getParcelableArrayList("menu_actions");
            hasActions = !(acts == null || acts.isEmpty());
        }
        return hasActions;
    }

    /**
     * Implemented by the host activity, which castActivity picks up in onAttach; every page this
     * class handles ends up in one of these callbacks.
     */
    public interface OnAccountEventsListener extends VodChannelLoader.OnNewVodVideosListener {
        public boolean showDialog(DialogFragment dialog);

        public void onChannelsListUpdate(List<ItemUi> items);

        public void onChannelOpen(Bundle bundle);

        public void onGridPageOpen(Bundle bundle);

        public void onVodCategoriesOpen(Bundle bundle);

        public void onVodChannelOpen(Bundle bundle);

        public void onCastDescriptionOpen(Bundle bundle);

        public void showMessage(String message, boolean blocking);

        public void showProgressPage();
    }

    /**
     * Runs on the application executor. It fetches the agreement text at mAgreementPath, and on a
     * 200 response reads the whole body in 4 KB chunks, decodes it as UTF-8 and starts
     * OfferActivity for result, which onActivityResult then checks. A non-200 response or any
     * exception ends it quietly, so that account is not applied.
     */
    private class OfferDownloadRunnable implements Runnable {
        @Override
        public void run() {
            OkHttpClient client = new OkHttpClient();
            InputStream stream = null;
            try {

                final HttpURLConnection conn = new OkUrlFactory(client).open(new URL(mAgreementPath));
                if (conn.getResponseCode() != 200) {
                    return;
                }
                stream = conn.getInputStream();
                final byte[] buffer = new byte[1024 * 4];
                int len = 0;
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // read returns -1 at end of stream, so the loop stops there.
                while ((len = stream.read(buffer)) > 0) {
                    bos.write(buffer, 0, len);
                }
                final Intent intent = new Intent(ApplicationBase.getInstance().getApplicationContext(), OfferActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, new String(bos.toByteArray(), "UTF-8"));
                // The agreement path is used as the offer screen's title extra.
                intent.putExtra(Intent.EXTRA_TITLE, mAgreementPath);
                startActivityForResult(intent, AGREEMENT_REQUEST_ID);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed even after a failure, and errors while closing are ignored.
                if (stream != null)
                    try {
                        stream.close();
                    } catch (IOException ignored) {

                    }
            }
        }
    }
}
