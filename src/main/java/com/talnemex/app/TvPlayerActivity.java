/*
 * Playback runs in two steps. First, onPlayback releases the current player, stores the stream URL
 * and channel data, and shows the loading fragment chosen by the ads handler. Then the stream or
 * an ad video starts when playback(href) is called back. The inherited m_advertState is SHOW while
 * a loading screen is up and SHOW_VIDEO while an ad video plays. That state decides what
 * completion and ad state changes do. When the player is prepared, the events handler is told and
 * the loading screen is asked to hide. VOD positions are saved and read back through
 * PreferenceUtil under the played video's id.
 */
package com.talnemex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.talnemex.R;
import com.talnemex.baselib.app.BaseSupportPlayerActivity;
import com.talnemex.tv.fragments.TvSystemUiVisibilityController;
import com.talnemex.tv.fragments.behave.AdvertisementsCacheHandler;
import com.talnemex.tv.fragments.behave.PlayerEventsHandler;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.fragments.ads.FullScreenLoadingNoBanner;
import com.talnemex.tv.market.ui.fragments.ads.FullScreenLoadingVideo;
import com.talnemex.tv.market.ui.vod.MarketPageVodsHorizontal;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.tv.player.fragments.ChannelsControl;
import com.talnemex.tv.states.StreamOnPausePingService;
import com.talnemex.utils.PreferenceUtil;

import java.util.List;

/**
 * The player: plays the stream that the player events handler picks from a streams page behind
 * the loading screen that the ads handler chooses, and shows the channel overlay.
 */
public class TvPlayerActivity extends BaseSupportPlayerActivity implements
        PlayerEventsHandler.OnPlaybackListener,
        PlayerEventsHandler.OnChannelsListener,
        ChannelsControl.OnChannelsControlListener,
        AdvertisementsCacheHandler.OnNewStreamListener,
        FullScreenLoadingNoBanner.OnAdvertChangeListener,
        MarketPageVodsHorizontal.VodListEventListener {

    private static final String FR_TAG_PLAYER_EVENTS_HANDLER = "playerEH";
    private static final String FR_TAG_ADS_HANDLER = "adsHandler";
    private static final String FR_TAG_UI_VISIBILITY = "uiVisibility";
    private static final String FR_TAG_CHANNELS = "channels";

    /**
     * The last stream URL from onPlayback, used again to start the stream after an ad and when the
     * ad is chosen again.
     */
    private String mStreamUrl;

    @Override
    protected void addUiFragments(FragmentManager frMan) {
        frMan.beginTransaction()
                .add(R.id.fullscreen_main, TvSystemUiVisibilityController.newInstance(), FR_TAG_UI_VISIBILITY)
                .commit();
    }

    /**
     * The ads handler comes first: the player events handler asks it for the loading screen as
     * soon as it starts.
     */
    @Override
    protected void addNoUiFragments(FragmentManager frMan) {
        frMan.beginTransaction()
                .add(new AdvertisementsCacheHandler(), FR_TAG_ADS_HANDLER)
                .add(new PlayerEventsHandler(), FR_TAG_PLAYER_EVENTS_HANDLER)
                .commit();
    }

    private PlayerEventsHandler getEventsHandler() {
        return findFragmentByTag(FR_TAG_PLAYER_EVENTS_HANDLER, PlayerEventsHandler.class);
    }

    @Override
    public void onPlayback(String url, int bitrate, Bundle chData) {
        // The previous player is released before the loading screen for the new stream goes up.
        ReleasePlayer(true);
        mStreamUrl = url;
        mLoadingData = chData;
        // Reset to SHOW, so a video-ad state from a previous stream does not carry over.
        m_advertState = FullScreenLoadingNoBanner.AD_STATE_SHOW;
        setModeAdvertisement(chData);
        final AdvertisementsCacheHandler ads = findFragmentByTag(FR_TAG_ADS_HANDLER, AdvertisementsCacheHandler.class);
        // Requires the ads handler to be attached under its tag, which is why addNoUiFragments
        // adds it first.
        setContainerFragment(ads.getLoadingFragment(chData, url), FullScreenLoadingNoBanner.FR_TAG_LOADING);
    }

    /**
     * The ads handler hands on the stream, an ad's video, or in place of a URL: "reselectAd" when
     * the ads page that playback waited for arrives, so the loading screen is chosen again, and
     * "replaceAd" when a VAST ad failed, so the stream plays without it.
     */
    @Override
    public void playback(String href) {
        if (Advertisement.RESELECT_AD.equals(href)) {
            // Runs onPlayback again with the stored URL and data; onPlayback does not use the
            // bitrate, so 0 has no effect.
            onPlayback(mStreamUrl, 0, mLoadingData);
        } else {
            // For example, "replaceAd" plays mStreamUrl, and any other href is played as given.
            super.playback(Advertisement.REPLACE_AD.equals(href) ? mStreamUrl : href);
        }
    }

    /**
     * A video ad shows over the player once its loading screen hides; a video ad that the player
     * plays itself gives way to the stream when it is skipped or closed, as when it ends.
     */
    @Override
    public void onAdvertStateChanged(int state, Bundle adArgs) {
        if (state == FullScreenLoadingNoBanner.AD_STATE_SHOW_VIDEO) {
            m_advertState = state;
            unmute();
            setContainerFragment(FullScreenLoadingVideo.newInstanceVideo(adArgs, this), FullScreenLoadingNoBanner.FR_TAG_LOADING);
        } else if (state != FullScreenLoadingNoBanner.AD_STATE_SHOW) {
            // This is computed before m_advertState changes, because isVideoAdvPlaying reads it.
            // HIDE never restarts the stream.
            final boolean videoAdEnds = state != FullScreenLoadingNoBanner.AD_STATE_HIDE && isVideoAdvPlaying();
            m_advertState = state;
            setModeFullscreen(null);
            if (videoAdEnds) {
                // For example, CLOSE arriving while the state is SHOW_VIDEO releases the ad's
                // player and starts mStreamUrl, while HIDE in that state only switches to
                // fullscreen.
                ReleasePlayer(true);
                playback(mStreamUrl);
            }
        }
    }

    /**
     * While an ad shows, its states decide the mode: a loading screen that another replaces
     * reports its leaving too.
     */
    @Override
    public void onTvSystemUiVisibilityChange(int newVisibility) {
        if (mCurrentMode != 0) {
            super.onTvSystemUiVisibilityChange(newVisibility);
        }
    }

    @Override
    protected boolean isVideoAdvPlaying() {
        return m_advertState == FullScreenLoadingNoBanner.AD_STATE_SHOW_VIDEO;
    }

    @Override
    public void onCompletion(IMediaPlayer mediaPlayer) {
        if (isVideoAdvPlaying()) {
            // An ad video that ends is handled like a close, so the stream starts instead of
            // playback ending.
            onAdvertStateChanged(FullScreenLoadingNoBanner.AD_STATE_CLOSE, null);
        } else {
            super.onCompletion(mediaPlayer);
        }
    }

    @Override
    public void onPrepared(IMediaPlayer mediaPlayer) {
        super.onPrepared(mediaPlayer);
        // Requires the events handler to be attached. It is told that playback started before the
        // loading screen is asked to hide.
        getEventsHandler().onStartPlay();
        final FullScreenLoadingNoBanner loading = findFragmentByTag(FullScreenLoadingNoBanner.FR_TAG_LOADING, FullScreenLoadingNoBanner.class);
        if (loading != null) {
            loading.requestHide();
        }
    }

    @Override
    protected void onMediaPlayerCreated(TalneMexMediaPlayer player) {
        super.onMediaPlayerCreated(player);
        // Each new player gets its own pause ping listener.
        player.addMediaPlayerEventsListener(new StreamOnPausePingService());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.menu_scale, Menu.NONE, R.string.zoom),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void showChannels() {
        getEventsHandler().showChannelsGallery();
    }

    @Override
    public void onChannelsListShow(List<ItemUi> lst, String curChId) {
        setModeChannelsList(null);
        // The current channel is found by id in the same list and passed as the selected item.
        setContainerFragment(ChannelsControl.newInstance(lst, ItemsUtils.searchItemById(lst, curChId)), FR_TAG_CHANNELS);
    }

    @Override
    public void onItemsOpen(Bundle chLstBundle) {
        final ChannelsControl channels = findFragmentByTag(FR_TAG_CHANNELS, ChannelsControl.class);
        if (channels != null) {
            channels.setData(chLstBundle);
        }
    }

    @Override
    public void onVodCategoriesOpen(Bundle vodLstBundle) {
        // VOD categories are handed to the overlay the same way as any item list.
        onItemsOpen(vodLstBundle);
    }

    @Override
    public void onVodChannelOpen(Bundle vodVideosBundle) {
        final ChannelsControl channels = findFragmentByTag(FR_TAG_CHANNELS, ChannelsControl.class);
        if (channels != null) {
            channels.onNewVodVideos(vodVideosBundle);
        }
    }

    @Override
    public void onItemPlay(ItemBrowsable video) {
        getEventsHandler().playItem(video, true);
    }

    /**
     * The overlay asks for the programme of a live channel itself; the videos of a VOD channel or
     * category come from its page.
     */
    @Override
    public void onChannelDataRequest(ItemUi c) {
        // Only live, non-VOD channels are skipped. VOD channels and every other item go to the
        // handler, and the cast requires them to be ItemBrowsable.
        if (!(c instanceof MarketChannel) || ((MarketChannel) c).isVOD()) {
            getEventsHandler().requestItemData((ItemBrowsable) c);
        }
    }

    @Override
    public void onChannelSelect(ItemUi channel) {
    }

    @Override
    public void onMarketCall() {
        // The market is asked for through a local broadcast that carries the account bundle under
        // "bundle".
        final Intent intent = new Intent(".page_launch_market");
        intent.putExtra("bundle", ApplicationInit.getAccount());
        sendLocalBroadcast(intent);
    }

    /**
     * The overlay requests the videos of the selected item itself.
     */
    @Override
    public void onVODRequest() {
    }

    @Override
    public void onVODItemClick(ItemBrowsable item) {
        onItemPlay(item);
    }

    /**
     * A VOD video resumes where it was left; live channels have no position.
     */
    @Override
    protected String getSourceId() {
        final Object item = getIntent().getParcelableExtra(KEY_CHANNEL_PLAYED);
        return item instanceof VodVideo ? ((VodVideo) item).getId() : null;
    }

    @Override
    protected void putPlaybackToStorage(String sourceId, int position, int duration) {
        // The position and duration are stored together under the source id.
        PreferenceUtil.setVodPosition(sourceId, position, duration);
    }

    @Override
    protected int getPlaybackFromStorage(String sourceId) {
        // Both defaults are -1, and the first entry of the result is returned as the position.
        return PreferenceUtil.getVodPosition(sourceId, -1, -1)[0];
    }
}
