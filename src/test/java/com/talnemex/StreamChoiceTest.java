/*
 * Plays four channels in turn in one player, each time checking the media path given to the next
 * recorded MediaPlayer. The first channel is opened by browsing on the main screen, and the rest
 * go through the player's onItemPlay. The number of recorded players therefore grows by one for
 * each stream that is actually played.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvPlayerActivity;
import com.talnemex.baselib.app.ApplicationBase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Which of a channel's streams the player plays: the first preferred protocol that the channel
 * has, within it the first preferred codec, and of those the highest quality, else bitrate.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamChoiceTest {

    @Test
    public void streamsAreChosenByProtocolThenCodecThenQuality() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final List<ShadowMediaPlayer> players = Screens.recordMediaPlayers();
        final TvMainActivity2D main = Screens.mainScreen();
        // Browsing the channel from the main screen starts the player activity taken on the next
        // line.
        main.browseItem(Screens.channel("kids"));
        final TvPlayerActivity player = Screens.player(main).get();
        // HLS comes before plain http, whatever the codec: the kids channel's HLS is MPEG-4 only
        assertEquals("/media/kids/700.m3u8", Screens.played(players, 1));

        // channels chosen on the player's channel overlay: within HLS H.264 comes before MPEG-4,
        // and the 720-line stream before the one of a higher bitrate but fewer lines
        player.onItemPlay(Screens.channel("sport1"));
        assertEquals("/media/sport1/2500.m3u8", Screens.played(players, 2));
        // with no HLS, the plain http stream
        player.onItemPlay(Screens.channel("music"));
        assertEquals("/media/music/320.ts", Screens.played(players, 3));
        // with no stream of a preferred protocol, nothing new plays
        player.onItemPlay(Screens.channel("kino"));
        // The intent's contId switches to kino even though no stream plays, which shows the
        // channel change itself happened.
        assertTrue(Screens.waitFor(() -> "kino".equals(player.getIntent().getBundleExtra("bundle").getString("contId"))));
        // Three players means kino created none. The third, music's player, is still started, so
        // the previous stream keeps playing.
        assertEquals(3, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
    }
}
