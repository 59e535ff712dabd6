/*
 * Starts the main screen, keeps the list of URLs it requests, and then loads accounts carrying the
 * "play", "select" and "path" actions through Screens.accountWith, one after another. Each action
 * is checked by polling: a streams request for play, and the action bar title for the two kinds of
 * select.
 */
package com.talnemex;

import static org.junit.Assert.assertTrue;

import com.talnemex.app.TvMainActivity2D;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account's actions run when it arrives: play asks for the channel's streams, select makes the
 * channel, or the channel on a content path, the main screen's.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActionsTest {

    @Test
    public void accountActionsPlayAndSelectTheirChannel() throws Exception {
        final TvMainActivity2D main = Screens.mainScreen();
        // Fetched before any account is loaded, so the requests the actions cause appear in the
        // list the first check reads.
        final List<String> requests = Screens.requests();
        Screens.accountWith(main, "play");
        assertTrue("the channel's streams asked for", Screens.waitFor(() -> requests.contains("http://localhost:8190/streams/sport1.xml")));

        Screens.accountWith(main, "select");
        // Polled because the action runs only after the account arrives, not during accountWith.
        assertTrue("the channel selected", Screens.waitFor(() -> "Kids Planet".equals(main.getSupportActionBar().getTitle())));

        // a content path selects the channel on it
        Screens.accountWith(main, "path");
        assertTrue("the path's channel selected", Screens.waitFor(() -> "Music Box".equals(main.getSupportActionBar().getTitle())));
    }
}
