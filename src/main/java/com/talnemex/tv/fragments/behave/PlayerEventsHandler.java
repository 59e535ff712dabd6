/*
 * Turns player broadcasts and the hosting activity's intent into playback requests, and reports
 * viewing statistics. An incoming intent passes through handleStreamsIntent into a streams bundle.
 * handleStream, or getStreamUrl for a chosen quality, then picks one Stream from it. playback
 * builds a loading bundle and hands it to the activity's OnPlaybackListener. The account bundle,
 * the last streams bundle and one VideoSession are shared across these steps. onAttach creates the
 * session and obtains the listeners, which onStart, handleAccount and playback then use.
 */
package com.talnemex.tv.fragments.behave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.app.Analytics;
import com.talnemex.app.Application;
import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvApplication;
import com.talnemex.app.recievers.ProxyRecieverStreams;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.fragment.BaseBehaveFragmentBroadcast;
import com.talnemex.tv.VideoSession;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.Stream;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.tv.states.ITalneMexMediaPlayerStatistics;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.talnemex.utils.dialogs.BaseDialogAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Базовый класс для воспроизведения видео по событиям
 */
public class PlayerEventsHandler extends BaseBehaveFragmentBroadcast {
    private static final String TAG = "PlayerEventsHandler";

    /**
     * Quality values held in mCurrentQuality and matched by getStreamUrl; handleStream also
     * accepts -1, which means "take the first stream as is".
     */
    public static final int QUALITY_LOW = 0;
    public static final int QUALITY_HIGH = 1;

    /**
     * Read from an integer resource once, when the class loads; getDefaultQuality returns it
     * except on API levels 11 to 13.
     */
    private static final int QUAILTY_DEFAULT = Application.getAppResources().getInteger(R.integer.default_quality);

    /**
     * Key for the advertisement ID list in the loading bundle; onStart writes the same key as the
     * literal "advIDs".
     */
    public static final String ADVERTISEMENT_IDS = "advIDs";
    private static final String KEY_ANALYTICS = "analytics";

    private static final String INTENT_KEY_BUNDLE = "bundle";

    private static final String KEY_STREAMS = "streams";
    private static final String KEY_CHANNELS = "items";
    /**
     * Used both as the preference key for the saved quality and as the extra written to the
     * activity intent in onStop.
     */
    private static final String KEY_CURRENT_QUALITY = "videoQuality";

    private static final String IF_STREAMS = ".page_streams";
    private static final String IF_STREAM = ".page_stream";
    /**
     * A single static filter shared by every instance; initBroadcasts sets its priority to the
     * same value each time.
     */
    private static final IntentFilter IF_ACCOUNT = new IntentFilter(".page_account");
    private static final String IF_SHOW_ADV = ".handle_show_adv";

    /**
     * Коллбэк на требование начала воспроизведения
     */
    public interface OnPlaybackListener {
        /**
         * Начать воспроизведение указанного канала
         */
        public void onPlayback(String url, int bitrate, Bundle chData);
    }

    /**
     * Obtained from the hosting activity in onAttach; handleContentPage and handleVideosPage pick
     * which callback to call from the page contents.
     */
    public interface OnChannelsListener {
        void onChannelsListShow(List<ItemUi> lst, String curChId);

        void onItemsOpen(Bundle chLstBundle);

        void onVodCategoriesOpen(Bundle vodLstBundle);

        void onVodChannelOpen(Bundle vodVideosBundle);
    }

    /**
     * Restored from preferences in onStart, toggled by changeQuality and saved again in onStop.
     */
    private int mCurrentQuality;
    /**
     * The last item passed to playback with a non-null stream; changeQuality replays it and
     * playItem compares against its id.
     */
    private ItemBrowsable mCurrentPlayItem;

    /**
     * The bundle from the last streams intent: the stream list under "streams", optional
     * "analytics" params, and the "channel" and "selItem" items copied in by handleStreamsIntent.
     */
    protected Bundle mStreams;
    /**
     * Set by the single-stream broadcast and cleared by the streams-list broadcast; onStart plays
     * it in preference to mStreams while it is set.
     */
    protected Bundle mTargetStream;
    /**
     * Account bundle: the channel list under "items" and the statistics template under "stats".
     */
    private Bundle mAccount;

    private OnPlaybackListener mListener;
    private OnChannelsListener mChannelsListener;

    /**
     * Preference orders for getStreamUrl, which scans protocols in the outer loop and codecs in
     * the inner loop.
     */
    private String[] mPreferedVideoCodecs;
    private String[] mPreferedProtocols;
    /**
     * Created in onAttach; each playback opens it for the new stream after closing the previous
     * one through sendStatistics.
     */
    private VideoSession mSession;
    private String mStorefront;
    private String mConnectionType;

    /**
     * The "contPath" extra of the last handled intent; playback uses its second-to-last element as
     * the category of a VOD item that has no categories.
     */
    protected String[] m_path;


    public int getDefaultQuality() {
        // Example: SDK 12 falls in the range from 11 to below 14, so QUALITY_LOW; SDK 21 gets the
        // resource default.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                ? QUALITY_LOW : QUAILTY_DEFAULT;
    }

    public int getCurrentQuality() {
        return mCurrentQuality;
    }

    /**
     * Any value other than QUALITY_HIGH switches to QUALITY_HIGH. The new quality is saved before
     * anything else. A stream is then picked again from mStreams, and the current item is
     * replayed. If mStreams is null or holds no streams, handleStream returns null and playback
     * does nothing, but the saved quality still changes.
     */
    public void changeQuality() {
        LogTv.d(TAG, "change quality. was " + mCurrentQuality);
        if (mCurrentQuality == QUALITY_HIGH) {
            mCurrentQuality = QUALITY_LOW;
        } else {
            mCurrentQuality = QUALITY_HIGH;
        }
        PreferenceUtil.setInt(KEY_CURRENT_QUALITY, mCurrentQuality);

        Stream st = handleStream(mStreams, mCurrentQuality);
        playback(st, mCurrentPlayItem, null);
    }

    /**
     * Registers five receivers, each at priority 3. Where a receiver calls abortBroadcast, an
     * ordered broadcast stops there and does not reach lower-priority receivers.
     */
    @Override
    protected void initBroadcasts() {
        BroadcastReceiver streamsReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The channel is read before mStreams is replaced, because getSelectedChannel
                // reads mStreams. Playback only follows if a channel resolves both before and
                // after the update.
                ItemUi currentChannel = getSelectedChannel();
                abortBroadcast();
                LogTv.d(TAG, "handle broadcast streams");

                mStreams = handleStreamsIntent(intent);
                // Cleared so that a later onStart chooses from the new streams list instead of an
                // older single stream.
                mTargetStream = null;
                Stream st = handleStream(mStreams, mCurrentQuality);
                ItemUi newChannel = getSelectedChannel();

                if (currentChannel != null && newChannel != null) {
                    // getSelectedChannel is called again here, so the item played is the one
                    // resolved from the new mStreams.
                    playback(st, getSelectedChannel(), null);
                }
            }
        };
        IntentFilter st = new IntentFilter(IF_STREAMS);
        st.setPriority(3);

        registerReciever(st, streamsReciever);

        BroadcastReceiver streamReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                abortBroadcast();
                LogTv.d(TAG, "handle broadcast stream");
                // A single-stream bundle ignores the quality setting: handleOneStream takes its
                // first stream.
                mTargetStream = handleStreamsIntent(intent);
                Stream st = handleOneStream(mTargetStream);
                playback(st, getSelectedChannel(), null);
            }
        };
        IntentFilter st_one = new IntentFilter(IF_STREAM);
        st_one.setPriority(3);
        registerReciever(st_one, streamReciever);

        BroadcastReceiver contentReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Page bundles are only forwarded; this receiver and the videos receiver do not
                // abort the broadcast.
                handleContentPage(intent.getBundleExtra(INTENT_KEY_BUNDLE));
            }
        };

        IntentFilter contentFilter = new IntentFilter(".page_content");
        contentFilter.setPriority(3);

        registerReciever(contentFilter, contentReciever);

        BroadcastReceiver videosReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleVideosPage(intent.getBundleExtra(INTENT_KEY_BUNDLE));
            }
        };

        IntentFilter videosFilter = new IntentFilter(".page_videos");
        videosFilter.setPriority(3);

        registerReciever(videosFilter, videosReciever);

        // After the first non-null account this receiver unregisters itself, so later account
        // broadcasts are not handled here.
        BroadcastReceiver account = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                LogTv.d(TAG, "Account recieved in player");
                abortBroadcast();
                Bundle account = intent.getBundleExtra(INTENT_KEY_BUNDLE);
                if (account != null) {
                    // mAccount is set before handleAccount runs, so handleAccount keeps this
                    // bundle and applies its "stats" template to the session.
                    mAccount = account;
                    handleAccount(account);
                    unregisterReciever(this);
                }
            }
        };
        IF_ACCOUNT.setPriority(3);
        registerReciever(IF_ACCOUNT, account);
    }

    @Override
    public void onStart() {
        LogTv.d(TAG, "on Start");
        //сюда передается канал и список каналов для закладки

        super.onStart();
        //получить текущее качество видео
        Stream st;
        // Falls back to getDefaultQuality when nothing has been saved yet.
        mCurrentQuality = PreferenceUtil.getInt(KEY_CURRENT_QUALITY, getDefaultQuality());

        Intent intent = getActivity().getIntent();
        // Re-reads the activity's own intent, which earlier broadcasts have merged their extras
        // into. This also refreshes m_path.
        mStreams = handleStreamsIntent(intent);

        // Advertisement branch: the extra is removed so a later onStart does not show it again.
        // The listener gets an empty URL, bitrate 0 and only "chId" and "advIDs". No account
        // handling or stream selection happens on this path.
        String advID = intent.getStringExtra("show_adv");
        if (!TextUtils.isEmpty(advID)) {
            intent.removeExtra("show_adv");
            Bundle loadingData = new Bundle();
            loadingData.putString("chId", advID);
            ArrayList<String> advIDs = new ArrayList<String>();
            advIDs.add(advID);
            loadingData.putStringArrayList("advIDs", advIDs);
            mListener.onPlayback("", 0, loadingData);
        } else {
            // Reloads the application's account. handleAccount asks for one by local broadcast
            // when none is available.
            mAccount = ApplicationInit.getAccount();
            handleAccount(mAccount);

            if (mTargetStream != null) {
                st = handleOneStream(mTargetStream);
            } else {
                st = handleStream(mStreams, mCurrentQuality);
            }

            // Nothing is played when no stream could be picked, for example when the intent
            // carried no bundle.
            if (st != null) {
                playback(st, getSelectedChannel(), null);
            }
        }
    }

    @Override
    public void onStop() {
        LogTv.d(TAG, "on Stop");
        // The quality is kept both in the activity intent and in preferences, and statistics for
        // the open session are sent.
        Intent intent = getActivity().getIntent();
        intent.putExtra(KEY_CURRENT_QUALITY, mCurrentQuality);
        //сохранить текущее качество
        PreferenceUtil.setInt(KEY_CURRENT_QUALITY, mCurrentQuality);
        // отправить статистику
        sendStatistics(this.mSession);

        // getDuration is read after sendStatistics has closed the session. The close broadcast
        // only goes out for a session that has some duration, and only while the application
        // reports hard usage.
        if (mSession.getDuration() > 0 && Application.getInstance().isHardUsage()) {
            Intent ii = new Intent(".handle_player_close");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(ii);

        }
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        LogTv.d(TAG, "on Attach");
        super.onAttach(activity);

        // The account, codec and protocol preferences, storefront and connection type are read
        // once per attach and reused for every stream choice and session.
        mAccount = ApplicationInit.getAccount();

        TvApplication app = TvApplication.getTvInstance();
        mPreferedVideoCodecs = app.getPreferedVideoCodecs();
        mPreferedProtocols = app.getPreferedProtocols();
        Resources res = activity.getResources();
        mStorefront = res.getString(R.string.config_storefront);
        mConnectionType = DeviceIdUtils.getConnectionType(activity);

        // Version name and code come from the package manager. If the package lookup fails, the
        // session gets an empty version name and code 0.
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            mSession = new VideoSession("", DeviceIdUtils.getDeviceId(), mStorefront, mConnectionType, Util.getVersionName(activity), pi.versionCode, Build.VERSION.SDK_INT);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            mSession = new VideoSession("", DeviceIdUtils.getDeviceId(), mStorefront, mConnectionType, "", 0, Build.VERSION.SDK_INT);
        }

        //получить коллбэки
        mListener = castActivity(OnPlaybackListener.class);
        // playback and the channel handlers check these listeners for null before using them.
        mChannelsListener = castActivity(OnChannelsListener.class);
    }

    public void onStartPlay() {
        LogTv.d(TAG, "player onStartPlay");

        // Stores the current content path through ProxyRecieverStreams, then marks the session as
        // playing.
        ProxyRecieverStreams.handleItemPathForPrefs(m_path);

        mSession.play();
    }

    public void requestItemData(ItemBrowsable item) {
        if (item != null) {
            // Only sends the request for the item's browse href; a null item is ignored.
            sendUrl(item.getBrowseHref(), false, true);
        }
    }

    public boolean playItem(ItemBrowsable item, boolean checkEquals) {
        boolean result = false;
        // When checkEquals is true, an item with the same id as the one playing is skipped. The
        // method returns true only when a request was sent. Nothing is played here; the streams
        // request carries the item under "channel", and VOD items also carry their parent's id
        // under "parentId".
        if (item != null &&
                (!checkEquals || !ItemsUtils.checkIdEquals(mCurrentPlayItem, item))) {
            //Подгрузить потоки для нового отображаемого канала
            Bundle extras = new Bundle();
            if (item instanceof VodVideo) {
                extras = new Bundle();
                extras.putString("parentId", ItemsUtils.getId(item.getParent()));
            }
            extras.putParcelable("channel", item);
            sendUrl(item.getBrowseHref(), extras);
            result = true;
        }
        return result;
    }

    public void showChannelsGallery() {
        // Shows the account's channel list with the current channel id from preferences. Nothing
        // is shown without a listener, an account or a list.
        if (mChannelsListener != null && mAccount != null) {
            List<ItemUi> items = mAccount.getParcelableArrayList(KEY_CHANNELS);
            if (items != null) {
                String chId = getSelectedChannelId();

                mChannelsListener.onChannelsListShow(items, chId);
            }
        }
    }

    protected Bundle handleStreamsIntent(Intent intent) {
        // Merges the incoming extras into the activity intent so a later onStart sees them. If the
        // intent has no "bundle" extra, the result is null and the "channel" and "selItem" items
        // are not kept.
        getActivity().getIntent().putExtras(intent);

        m_path = intent.getStringArrayExtra("contPath");
        Bundle result = intent.getBundleExtra(INTENT_KEY_BUNDLE);
        ItemUi item = intent.getParcelableExtra("channel");
        if (item != null && result != null) {
            // Copied into the bundle so that getSelectedChannel, which reads "channel" from
            // mStreams, finds the item later.
            result.putParcelable("channel", item);
        }
        ItemUi selItem = intent.getParcelableExtra("selItem");
        if (selItem != null && result != null) {
            result.putParcelable("selItem", selItem);
        }

        return result;
    }

    public int getSelectedChannelIndex() {
        // Returns -1 when there is no account, no saved channel id, or an empty channel list;
        // otherwise returns whatever searchItemById returns for that id.
        int result = -1;
        if (mAccount != null) {
            String id = getSelectedChannelId();

            if (!TextUtils.isEmpty(id)) {
                List<ItemUi> items = mAccount.getParcelableArrayList(KEY_CHANNELS);
                if (items != null && !items.isEmpty()) {
                    result = ItemsUtils.searchItemById(items, id);
                }
            }
        }
        return result;
    }

    private void handleContentPage(Bundle page) {
        if (page != null && mChannelsListener != null) {
            List<ItemUi> items = page.getParcelableArrayList("items");
            // Only the first item decides the route. A category with content type 2 opens VOD
            // categories and any other category opens items. A VodVideo opens the VOD channel.
            // Other item types and empty lists are ignored.
            if (items != null && items.size() != 0) {
                ItemUi item = items.get(0);
                if (item instanceof MarketCategory) {
                    MarketCategory cat = (MarketCategory) item;
                    if (cat.mContentType == 2) {
                        mChannelsListener.onVodCategoriesOpen(page);
                    } else {
                        mChannelsListener.onItemsOpen(page);
                    }
                } else if (item instanceof VodVideo) {
                    mChannelsListener.onVodChannelOpen(page);
                }
            }
        }
    }

    private void handleVideosPage(Bundle page) {
        // Video pages always go to onVodChannelOpen when a listener is present.
        if (page != null && mChannelsListener != null) {
            mChannelsListener.onVodChannelOpen(page);
        }
    }

    protected Stream handleStream(Bundle stream, int quality) {
        LogTv.d(TAG, "handle streams");
        Stream result = null;
        if (stream != null) {
            List<Stream> streams = stream.getParcelableArrayList(KEY_STREAMS);

            // A null bundle or an empty list returns null and leaves the statistics params
            // unchanged.
            if (streams != null && streams.size() != 0) {
                //получить список потоков и найти ссылку нужного качества
                if (quality == -1) {
                    result = streams.get(0);
                } else {
                    result = getStreamUrl(streams, mPreferedVideoCodecs, mPreferedProtocols, quality);
                }
                // The "analytics" bundle, possibly null, is passed to the statistics manager each
                // time a non-empty list is handled.
                Bundle params = stream.getBundle(KEY_ANALYTICS);
                ITalneMexMediaPlayerStatistics analytics = ApplicationBase.getInstance().getStatisticManager();
                if (analytics != null) {
                    analytics.setParams(params);
                }
            }
        }
        return result;
    }

    protected Stream handleOneStream(Bundle stream) {
        // -1 makes handleStream take the first stream without using the codec and protocol
        // preferences.
        return handleStream(stream, -1);
    }

    //проверка наличия аккаунта в полученном наборе данных
    private void handleAccount(Bundle account) {
        LogTv.d(TAG, "handle account");
        // A local request for the account is only sent when there is neither a stored nor a given
        // account and no auth dialog is showing. With both missing while the dialog is up, nothing
        // happens. An account already in mAccount is kept and the argument is ignored.
        if (mAccount == null && account == null &&
                !BaseDialogAuth.isShowingOn(getActivity())) {
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(".request_account"));
        } else {
            if (mAccount == null) {
                mAccount = account;
            }

            if (mAccount != null) {
                mSession.setTemplate(mAccount.getString("stats"));
            }
        }
    }

    private void sendStatistics(VideoSession session) {
        // Does nothing unless the session is open, so a playback followed by onStop sends each
        // session's data once. Every caller passes mSession, so the checked and the used session
        // are the same object.
        if (mSession.isOpen()) {
            mSession.close();
            String url = session.getStatsUrl();
            if (url != null) {
                LogTv.d(TAG, "statistics url: " + url);
                // The statistics URL is null-checked and sent without waiting for a response; the
                // analytics are sent either way.
                sendUrlWithoutRes(url, 2);
            }

            session.sendAnalytic();
        }
    }

    protected void playback(Stream stream, ItemBrowsable videoItem, Bundle advertisement) {

        // A null stream leaves the current item, title and session untouched.
        if (stream != null) {
            mCurrentPlayItem = videoItem;
            // The item is stored in the activity intent under "chPl".
            getActivity().getIntent().putExtra("chPl", videoItem);

            final String url = configUrl(stream.mHref);
            LogTv.d(TAG, "playback url: " + url);
            //для воспроизведения необходим канал со списком потоков+каналом, для закладки - список каналов, идентификатор канала
            if (mListener != null) {
                // The previous session is flushed and closed before the session is reopened for
                // the new stream.
                sendStatistics(mSession);
                mSession.open(stream);

                Bundle loadingData = new Bundle();
                // Example: bitrate 1500 becomes "1500"; 0 or a negative value becomes an empty
                // string.
                final String bitrate = stream.mBitrate > 0 ? String.valueOf(stream.mBitrate) : "";
                final String chId = ItemsUtils.getId(videoItem);
                mSession.setChannelId(chId);


                boolean isVod = videoItem instanceof VodVideo;
                final String chName = ItemsUtils.getName(videoItem);
                // Only VOD items supply a logo. Channels get an empty string, which is not null,
                // so "chLogo" is still put for them.
                String chLogoUrl = isVod ? ((ItemUi) videoItem).getLogoUrl(0) : "";


                setTitle(chName);


                loadingData.putString("chBitr", bitrate);
                loadingData.putString("chId", chId);

                ArrayList<String> advIDs = new ArrayList<String>();

                // VOD items use their own categories as advertisement IDs. Without categories they
                // fall back to the path's parent element: for a path such as
                // {"root","cat7","vid3"} that is "cat7", which is also stored as "chCatId".
                // Channels use their own id.
                if (isVod) {
                    VodVideo vodItem = (VodVideo) videoItem;
                    if (!vodItem.mCategories.isEmpty())
                        advIDs.addAll(vodItem.mCategories);
                    else {
                        if (m_path != null && m_path.length > 1) {
                            loadingData.putString("chCatId", m_path[m_path.length - 2]);
                            advIDs.add(m_path[m_path.length - 2]);
                        }
                    }
                }
                else {
                    advIDs.add(chId);
                }
                loadingData.putStringArrayList(ADVERTISEMENT_IDS, advIDs);

                //если логотип - передаем его в player
                if (chLogoUrl != null) {
                    loadingData.putString("chLogo", chLogoUrl);
                }
                String name = null;
                if (isVod) {
                    // For VOD the activity intent's "itemTitle" overrides the item name when it is
                    // not empty.
                    name = getActivity().getIntent().getStringExtra("itemTitle");
                }
                if (TextUtils.isEmpty(name)) {
                    //имя - обычное
                    name = chName;
                }

                setTitle(name);
                loadingData.putString("chName", name);

                // The listener receives the URL adjusted by configUrl, not the raw stream href.
                mListener.onPlayback(url, stream.mBitrate, loadingData);

                Analytics.sendAction("Player", "Playback", chId, 0L);
            }
        }
    }

    public String configUrl(String strUri) {
        // Adjusts the raw stream href through PlayerUtils.configStreamUrl, using the current
        // activity.
        return PlayerUtils.configStreamUrl(strUri, getActivity());
    }
    //получить url потока с заданым качеством

    //качество - минимальный или максимальный битрейт
    private Stream getStreamUrl(List<Stream> streams, String[] preferedCodecs, String[] preferedProtocols, int quality) {
        // Both passes walk the preferred protocol and codec combinations in order and stop after
        // the first combination that fills their target. So only streams of the most preferred
        // matching pair are compared. The effective rate is mQuality, or mBitrate when mQuality is
        // 0.
        Stream result = null;
        if (streams != null && streams.size() != 0) {
            int i;
            String protocol;
            String codec;
            int minBitrate = Integer.MAX_VALUE;
            int maxBitrate = Integer.MIN_VALUE;
            Stream minStr = null;
            Stream maxStr = null;
            Stream firstStr = null;
            Stream secondStr = null;
            for (i = 0; maxStr == null && i < preferedProtocols.length; ++i) {
                protocol = preferedProtocols[i];
                for (int j = 0; maxStr == null && j < preferedCodecs.length; ++j) {
                    codec = preferedCodecs[j];
                    for (Stream ss : streams) {
                        if (protocol.equals(ss.mProtocol) && codec.equals(ss.mVideoCodec)) {

                            if (firstStr == null) {
                                firstStr = ss;
                            } else {
                                if (secondStr == null) {
                                    secondStr = ss;
                                }
                            }

                            // A stream with effective rate 0 is taken as the high stream at once,
                            // and the loops end. Otherwise the highest rate wins. firstStr and
                            // secondStr hold the first two matches seen in this pass.
                            int mBitrate = ss.mQuality == 0 ? ss.mBitrate : ss.mQuality;
                            if (mBitrate == 0) {
                                maxStr = ss;
                                break;
                            } else {
                                if (maxBitrate < mBitrate) {
                                    maxBitrate = mBitrate;
                                    maxStr = ss;
                                }
                            }
                        }
                    }
                }
            }
            if (maxStr == null) {
                maxStr = firstStr;
            }

            for (i = 0; minStr == null && i < preferedProtocols.length; ++i) {
                protocol = preferedProtocols[i];
                for (int j = 0; minStr == null && j < preferedCodecs.length; ++j) {
                    codec = preferedCodecs[j];
                    for (Stream ss : streams) {
                        if (protocol.equals(ss.mProtocol) && codec.equals(ss.mVideoCodec)) {
                            int mBitrate = ss.mQuality == 0 ? ss.mBitrate : ss.mQuality;
                            // Zero-rate streams are skipped for the low pick. Example: with
                            // matching streams of rate 800 and 2000, low is the 800 stream and
                            // high is the 2000 stream.
                            if (mBitrate != 0 && minBitrate > mBitrate) {
                                minBitrate = mBitrate;
                                minStr = ss;
                            }
                        }
                    }
                }
            }
            if (minStr == null) {
                // If no matching stream had a nonzero rate, low falls back to the second match, or
                // to the high stream. With no matches at all, every candidate is null and null is
                // returned.
                minStr = secondStr == null ? maxStr : secondStr;
            }

            switch (quality) {
                // Any value other than QUALITY_HIGH, including unknown ones, selects the low
                // stream.
                default:
                case QUALITY_LOW:
                    result = minStr;
                    break;
                case QUALITY_HIGH:
                    result = maxStr;
                    break;
            }
        }
        return result;
    }

    private void setTitle(String title) {
        // The activity is null-checked because the fragment may be detached.
        Activity aa = getActivity();
        if (aa != null) {
            aa.setTitle(title);
        }
    }

    protected ItemUi getSelectedChannel() {
        // The saved channel id is first looked up in the account's channel list. A "channel" item
        // in mStreams then takes precedence, with the account item, possibly null, set as its
        // parent. The result is null when neither source yields an item.
        ItemUi result = null;
        if (mAccount != null) {
            String id = PreferenceUtil.getString("PrefCurrentChId");
            List<ItemUi> items = mAccount.getParcelableArrayList(KEY_CHANNELS);
            result = ItemsUtils.getItemById(items, id);
        }
        Bundle streams = mStreams;
        if (streams != null) {
            ItemUi res = streams.getParcelable("channel");
            if (res != null) {
                res.setParent(result);
                result = res;
            }
        }
        return result;
    }

    protected String getSelectedChannelId() {
        // Reads the id saved under "PrefCurrentChId", the same key that getSelectedChannel uses.
        return PreferenceUtil.getString("PrefCurrentChId");
    }

}
