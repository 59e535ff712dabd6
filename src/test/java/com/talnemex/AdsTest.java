/*
 * Starts the back-end and accepts the EULA. It records every media player, so the played source
 * can be read back. The first test opens the player from the main screen's preview area and polls
 * for a banner loading screen with a loaded image. It then checks the advert and the stream, and
 * waits for the screen to go and the show beacon to be logged. The second test reads the player's
 * "adsHandler" fragment directly and checks which ad each channel gets.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvPlayerActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.fragments.behave.AdvertisementsCacheHandler;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.tv.market.ui.fragments.ads.FullScreenLoadingBanner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The ads of the stand-in back-end's ads page before a channel plays: the loading screen of the
 * ad chosen for the channel, its beacons, and the stream after it.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void channelWithAnImageAdShowsTheBannerThenTheStream() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        // Recording starts before the player exists, so its media players are among those
        // captured.
        final List<ShadowMediaPlayer> players = Screens.recordMediaPlayers();
        final TvMainActivity2D main = Screens.mainScreen();
        // Clicking the preview opens the player activity, which Screens.player then fetches.
        main.findViewById(R.id.preview_area).performClick();
        final TvPlayerActivity player = Screens.player(main).get();

        // the news channel's banner shows while its stream loads
        assertTrue(Screens.waitFor(() -> {
            final ImageView banner = (ImageView) player.findViewById(R.id.banner);
            // All three must hold: the fragment is a banner, the banner view exists, and its
            // drawable has loaded, which can happen after the fragment appears.
            return Screens.loadingScreen(player) instanceof FullScreenLoadingBanner && banner != null && banner.getDrawable() != null;
        }));
        // The ad shown is read back from the "advert" parcelable in the loading screen's
        // arguments.
        assertEquals("news-banner", ((Advertisement) Screens.loadingScreen(player).getArguments().getParcelable("advert")).mId);
        assertEquals("/media/news24/1500.m3u8", Screens.played(players, 1));
        // shown long enough, it gives way to the stream; the back-end has its show beacon
        assertTrue(Screens.waitFor(() -> Screens.loadingScreen(player) == null));
        // The logged events double as the failure message, so a missing beacon shows what was
        // logged instead.
        assertTrue(Screens.adEvents(), Screens.adEvents().contains("ad=news-banner&ev=show&ch=news24"));
    }

    @Test
    public void adsAreChosenByPriorityAndChannelRules() throws Exception {
        Screens.startBackend();
        // Building and setting up the player runs it through its lifecycle, after which the ads
        // handler is found under its tag.
        final TvPlayerActivity player = Robolectric.buildActivity(TvPlayerActivity.class).setup().get();
        final AdvertisementsCacheHandler ads = (AdvertisementsCacheHandler) player.getSupportFragmentManager().findFragmentByTag("adsHandler");
        // The cache fills only once the ads page has loaded; waiting on news24 lets the lookups
        // below see the full cache.
        assertTrue(Screens.waitFor(() -> ads.getRandomAdvertisement("news24") != null));
        // a channel's own ad comes before the house video, of a lower priority though a higher
        // weight, which takes the rest; an image ad whose file is a GIF is animated
        assertEquals("news-banner", ads.getRandomAdvertisement("news24").mId);
        assertEquals(Advertisement.TYPE_IMG_GIF, ads.getRandomAdvertisement("sport1").mType);
        assertEquals("house-video", ads.getRandomAdvertisement("movies").mId);
        // the house video is disallowed on the film channel, which has no ad of its own
        assertNull(ads.getRandomAdvertisement("kino"));
    }
}
