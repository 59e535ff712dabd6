/*
 * Sends the start-ad request as an ordered broadcast whose category is the app name, then takes
 * the player activity. It checks the media the first recorded player played, the loading screen's
 * type, the skip item's delayed enabling and the skip event on the back-end. Media players are
 * recorded before the main screen is built, so the ad's player is among them.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvPlayerActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.market.ui.fragments.ads.FullScreenLoadingVideo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start ad, which the ads handler asks for when the first ads page arrives in builds that
 * request the account on start: the player shows it alone and closes after it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAdTest {

    @Test
    public void startAdPlaysItsVideoUntilSkippedThenThePlayerCloses() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final List<ShadowMediaPlayer> players = Screens.recordMediaPlayers();
        final TvMainActivity2D main = Screens.mainScreen();
        // as the ads handler asks for it
        final Intent show = new Intent(".handle_show_adv");
        show.putExtra("show_adv", "APP_START");
        // The category is the app_name string. A receiver that filters on that category does not
        // match an intent without it.
        show.addCategory(main.getString(R.string.app_name));
        // Sent as an ordered broadcast from the activity, with no receiver permission.
        main.sendOrderedBroadcast(show, null);
        final TvPlayerActivity player = Screens.player(main).get();

        // its own rules play its VAST video in the player, from the back-end
        assertEquals("/ads/ad.mp4", Screens.played(players, 1));
        assertTrue(Screens.waitFor(() -> Screens.loadingScreen(player) instanceof FullScreenLoadingVideo));
        // the generic rules' skip button waits for its delay, then skips the ad
        final MenuItem skip = Screens.menuItem(player, R.id.menu_skip);
        assertTrue(skip.isVisible());
        // The item is disabled when first shown, and the next line waits for it to become enabled.
        assertFalse(skip.isEnabled());
        assertTrue(Screens.waitFor(skip::isEnabled));
        ((RoboMenuItem) skip).click();
        assertTrue(Screens.waitFor(player::isFinishing));
        assertTrue(Screens.waitFor(() -> Screens.adEvents().contains("ad=vast&ev=skip&ch=APP_START")));
    }
}
