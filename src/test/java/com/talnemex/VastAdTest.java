/*
 * Points the app at an ads page through a console command broadcast, then waits until the
 * account's ads_path shows the change. It then browses the music channel and checks the ad and the
 * stream, in that order, through the first two recorded players. Finally it checks the ad cache
 * for the chosen MP4 and looks for each expected tracking event in the back-end's event log.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.app.AdCacheManager;
import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A VAST video ad from the ads page that the console names: the wrapper is followed to the inline
 * ad, whose media file for the screen plays before the stream, with its tracking sent.
 */
@RunWith(RobolectricTestRunner.class)
public class VastAdTest {

    @Test
    public void vastAdOfTheConsolesAdServerPlaysThroughTheAdCacheThenTheStream() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final List<ShadowMediaPlayer> players = Screens.recordMediaPlayers();
        final TvMainActivity2D main = Screens.mainScreen();
        // the console points the app at the ads page that embeds video ads as cached local files
        final Intent command = new Intent(".console_commands");
        // The command carries the ads page address between hashes and ends with the action; its
        // query asks for video ads as local files.
        command.putExtra("command", "#localhost:8190/ads.xml?video_embedded=localfile#ad-server-set");
        LocalBroadcastManager.getInstance(main).sendBroadcast(command);
        // Browsing is held back until ads_path ends with =localfile, so the music channel uses the
        // new ads page.
        assertTrue(Screens.waitFor(() -> ApplicationInit.getAccount().getString("ads_path").endsWith("=localfile")));

        main.browseItem(Screens.channel("music"));
        // The player itself is not needed here, only its start.
        Screens.player(main);
        // the music channel's ad plays from the app's own ad cache on 127.0.0.1, then the stream
        assertEquals("/ad.mp4", Screens.played(players, 1));
        assertEquals("/media/music/320.ts", Screens.played(players, 2));
        // the cache kept the MP4 that fits the screen, of the three that the inline ad names
        assertTrue(AdCacheManager.getCachedUri("http://localhost:8190/ads/ad.mp4?size=426x240").startsWith("file:"));
        // the back-end has the ad's beacon and the tracking of the inline ad and its wrapper
        final String events = Screens.adEvents();
        for (String event : new String[] {"music-vast&ev=show", "vast-wrapper&ev=impression", "vast&ev=start", "vast&ev=firstQuartile",
                "vast&ev=midpoint", "vast&ev=thirdQuartile", "vast&ev=complete", "vast-wrapper&ev=complete"}) {
            // Every event must appear with ch=music. The whole log is the failure message, so a
            // miss shows what was actually sent.
            assertTrue(events, events.contains("ad=" + event + "&ch=music"));
        }
    }
}
