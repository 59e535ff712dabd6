package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.recievers.ProxyRecieverStreamsQualityAsk;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.LastActivityFoundCallback;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * With the quality prompt on, the first play asks for the video quality, and the answer decides
 * the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class QualityPromptTest {

    @Test
    public void qualityChosenOnFirstPlayDecidesTheStream() throws Exception {
        Screens.startBackend();
        final ApplicationBase app = ApplicationBase.getInstance();
        app.setEulaAccepted();
        final List<ShadowMediaPlayer> players = Screens.recordMediaPlayers();
        // registered as ApplicationInit registers it when R.bool.user_ask_quality_on_start is on
        final LastActivityFoundCallback last = new LastActivityFoundCallback();
        app.registerActivityLifecycleCallbacks(last);
        final IntentFilter streams = new IntentFilter(".page_streams");
        streams.addCategory(app.getString(R.string.app_name));
        streams.setPriority(100);
        app.registerReceiver(new ProxyRecieverStreamsQualityAsk(last, app), streams);

        final TvMainActivity2D main = Screens.mainScreen();
        main.findViewById(R.id.preview_area).performClick();
        final FragmentManager fragments = main.getSupportFragmentManager();
        assertTrue(Screens.waitFor(() -> fragments.findFragmentByTag("frDialog") != null));
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) fragments.findFragmentByTag("frDialog")).getDialog();
        assertEquals(main.getString(R.string.change_video_quality), shadowOf(dialog).getTitle());
        shadowOf(dialog.getListView()).performItemClick(0);

        Screens.player(main);
        // normal quality: the lower of the channel's two HLS streams
        assertEquals("/media/news24/500.m3u8", Screens.played(players, 1));
    }
}
