/*
 * Records media players, clicks the main screen's preview and answers the quality prompt of the
 * first play with its first entry, normal quality. The player that starts must play the lower of
 * the news channel's two streams. A second channel played from inside the player must start its
 * lower stream with no prompt on either screen. Screens.player is called only after the answer, so
 * its own prompt handling finds nothing to answer.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The first play of a run asks for the video quality, and the answer decides the stream of that
 * play and of the next ones, which do not ask.
 */
@RunWith(RobolectricTestRunner.class)
public class QualityPromptTest {

    @Test
    public void qualityChosenOnFirstPlayDecidesTheStream() throws Exception {
        final List<ShadowMediaPlayer> players = Screens.recordMediaPlayers();
        final TvMainActivity2D main = Screens.mainScreen();
        main.findViewById(R.id.preview_area).performClick();
        assertTrue(Screens.waitFor(() -> Screens.qualityPrompt(main) != null));
        final AlertDialog prompt = Screens.qualityPrompt(main);
        assertEquals(main.getString(R.string.change_video_quality), shadowOf(prompt).getTitle());
        // Entry 0 is normal quality; Screens.player picks entry 1, high quality, when it answers
        // the prompt itself.
        shadowOf(prompt.getListView()).performItemClick(0);

        final TvPlayerActivity player = Screens.player(main).get();
        // normal quality: the lower of the channel's two HLS streams
        assertEquals("/media/news24/500.m3u8", Screens.played(players, 1));
        // the next channel plays its normal stream without asking
        player.onItemPlay(Screens.channel("sport1"));
        // Playing another channel creates a new media player, so the second recorded one is waited
        // for.
        assertEquals("/media/sport1/800.m3u8", Screens.played(players, 2));
        assertNull(Screens.qualityPrompt(player));
        assertNull(Screens.qualityPrompt(main));
    }
}
