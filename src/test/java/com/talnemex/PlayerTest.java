/*
 * Runs a whole watch session against the local back-end. A click on the preview area starts the
 * player, and the first recorded media player must start the channel's high-quality playlist with
 * a start parameter in offset date-time form. A back key pressed after two real seconds must
 * finish the player. The requests listener, registered before the main screen, must then catch the
 * stats request with a duration of at least 2000 ms, and the server's record of received requests
 * must hold an analytics beacon for the session.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.KeyEvent;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvPlayerActivity;
import com.talnemex.baselib.app.ApplicationBase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A channel chosen on the main screen plays in the player, and closing the player sends the
 * session statistics and the player's QoS statistics, against the stand-in back-end.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void channelChosenOnTheMainScreenPlaysAndClosingSendsTheSessionStatistics() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final List<ShadowMediaPlayer> players = Screens.recordMediaPlayers();
        // Registered before anything plays, so the request that closing makes is captured.
        final List<String> requests = Screens.requests();

        final TvMainActivity2D main = Screens.mainScreen();
        main.findViewById(R.id.preview_area).performClick();
        final ActivityController<TvPlayerActivity> controller = Screens.player(main);
        final TvPlayerActivity player = controller.get();

        // the player filters choose the standard HLS player, which plays the high quality
        assertEquals("/media/news24/1500.m3u8", Screens.played(players, 1));
        // the stream is asked for from now, in the device's time zone
        final String start = Uri.parse(Screens.url(players.get(0).getDataSource())).getQueryParameter("start");
        // The pattern demands a full date and time with a signed hour-and-minute offset, such as
        // +03:00; a Z suffix does not match.
        assertTrue(start, start.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
        assertEquals("News 24", player.getSupportActionBar().getTitle());

        // closed after two seconds of play on the app's clock, the session is reported from the account's stats template
        final long playing = System.currentTimeMillis();
        // waitFor idles the looper and also sleeps, so both real time and the looper's clock move
        // on while the video plays.
        assertTrue(Screens.waitFor(() -> System.currentTimeMillis() - playing >= 2000));
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        // Runs the rest of the lifecycle that finishing starts, so work done at stop or destroy
        // has happened before the stats request is awaited.
        controller.pause().stop().destroy();
        final String stats = "http://localhost:8190/notify/stats?ch=news24&vod=&start=";
        assertTrue(Screens.waitFor(() -> requests.stream().anyMatch(url -> url.startsWith(stats))));
        final String sent = requests.stream().filter(url -> url.startsWith(stats)).findFirst().get();
        // Everything after &dur= is parsed as a long, so dur has to be the last parameter; at
        // least 2000 matches the two seconds waited.
        assertTrue(sent, Long.parseLong(sent.substring(sent.indexOf("&dur=") + 5)) >= 2000);
        // the player's QoS statistics reach the streams page's analytics address: the watch session's start and its end by the user
        assertTrue(Screens.waitFor(() -> Screens.receivedByServer().stream()
                .anyMatch(got -> got.matches("/notify/analytics\\?.*&p=s:\\d+:;.*t:\\d+::u;&i=news24&t=c"))));
    }
}
