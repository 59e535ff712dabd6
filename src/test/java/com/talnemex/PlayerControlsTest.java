/*
 * Plays a video page through the main screen and checks the player's controls on it. playVideo
 * broadcasts the page request the way the app does and builds the player that the main screen
 * starts; recordMediaPlayers has to run before that so the player's media player is captured. The
 * first test checks pause and resume, the scale preference and the channel overlay after a swipe,
 * and matches the programme it shows against the back-end's guide data file. The second test
 * checks only that a shorter, level swipe opens the overlay once loading is over.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvPlayerActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.PreferenceUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The player's controls on a video from the stand-in back-end: pause and resume, the scale button
 * and the channel overlay, which a sideways swipe shows, a level one too.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    @Test
    public void controlsPauseAndResumeAVideoScaleItAndShowTheChannels() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final List<ShadowMediaPlayer> players = Screens.recordMediaPlayers();
        final TvPlayerActivity player = playVideo(Robolectric.buildActivity(TvMainActivity2D.class).setup().get());
        // Index 1 is the first recorded player; played waits until that player has started before
        // reading its path.
        assertEquals("/media/film1/4000.m3u8", Screens.played(players, 1));
        // The duration is in milliseconds and is summed from the playlist's segment lengths:
        // 5400000 ms is 90 minutes.
        assertEquals(5400000, player.getVodDuration());

        // a key shows the controls, which for a video pause and resume it
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // The button is looked up again after the wait because the controls are created only after
        // the key press.
        assertTrue(Screens.waitFor(() -> player.findViewById(R.id.fullscreen_buttons_pause) != null));
        player.findViewById(R.id.fullscreen_buttons_pause).performClick();
        // The same button toggles the player: the first click must bring the shadow player to
        // PAUSED and the second back to STARTED.
        assertTrue(Screens.waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.PAUSED));
        player.findViewById(R.id.fullscreen_buttons_pause).performClick();
        assertTrue(Screens.waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED));

        // the scale button switches from fitting the picture to stretching it
        assertTrue(shadowOf(player).clickMenuItem(R.id.menu_scale));
        // The default of 100 means a 0 can only come from the click having written the preference.
        assertEquals(0, PreferenceUtil.getInt("Scale", 100));

        // a sideways swipe shows the channels, each with the programme it shows now
        final View gestures = player.getSupportFragmentManager().findFragmentByTag("uiVisibility").getView();
        // Each row holds an action and an x. x goes from 50 to 250 while y is 100 + x/25, giving y
        // values of 102, 106, 110 and 110: a mostly horizontal drag of 200 px.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 250}}) {
            // Down time and event time are both 0, and the meta state is 0.
            gestures.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 100 + touch[1] / 25, 0));
        }
        assertTrue(Screens.waitFor(() -> player.findViewById(R.id.channel_info) != null));
        final TextView programme = (TextView) player.findViewById(R.id.channel_info);
        // the video is no channel, so the last item is selected: a VOD channel; the music channel is chosen
        final AdapterView<?> overlay = (AdapterView<?>) player.findViewById(R.id.channels);
        // setSelection takes the position that searchItemById finds for the id in the account's
        // items list.
        overlay.setSelection(ItemsUtils.searchItemById(ApplicationInit.getAccount().<ItemUi>getParcelableArrayList("items"), "music"));
        final List<String> musicProgrammes = new ArrayList<>();
        // The path is relative to the working directory of the test run. A row belongs to the
        // music channel when it starts with that id and a bar, and its second field is taken as a
        // programme title.
        for (String row : Files.readAllLines(Paths.get("stubs/server/data/epg.txt"))) {
            if (row.startsWith("music|")) {
                musicProgrammes.add(row.split("\\|")[1]);
            }
        }
        // Any of the channel's programmes is accepted, because which one is on now depends on the
        // time.
        assertTrue(Screens.waitFor(() -> musicProgrammes.contains(programme.getText().toString())));
    }

    @Test
    public void aLevelSwipeShowsTheChannels() throws Exception {
        final List<ShadowMediaPlayer> players = Screens.recordMediaPlayers();
        final TvPlayerActivity player = playVideo(Screens.mainScreen());
        // swiped once the video plays with its loading screen gone
        Screens.played(players, 1);
        assertTrue(Screens.waitFor(() -> Screens.loadingScreen(player) == null));

        final View gestures = player.getSupportFragmentManager().findFragmentByTag("uiVisibility").getView();
        // y stays at 100 and x moves by only 100 px, a shorter and level drag compared with the
        // first test.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_UP, 150}}) {
            gestures.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 100, 0));
        }
        assertTrue(Screens.waitFor(() -> player.findViewById(R.id.channel_info) != null));
    }

    /** The player of a video's streams page, requested as the app requests its pages. */
    private static TvPlayerActivity playVideo(TvMainActivity2D main) throws InterruptedException {
        // The action matches the one that requests() listens on, so the main screen handles this
        // request as it handles its own.
        final Intent request = new Intent(".page_send_url");
        request.putExtra("url", "http://localhost:8190/streams/film1.xml");
        LocalBroadcastManager.getInstance(main).sendBroadcast(request);
        return Screens.player(main).get();
    }
}
