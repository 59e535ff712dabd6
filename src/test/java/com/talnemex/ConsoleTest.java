package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.app.TvApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hls console commands decide which stream protocols the player prefers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    private static void command(String command) {
        final Intent intent = new Intent(".console_commands");
        intent.putExtra("command", command);
        LocalBroadcastManager.getInstance(TvApplication.getTvInstance()).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hlsCommandsOrderTheStreamProtocols() {
        final TvApplication app = TvApplication.getTvInstance();
        assertEquals(Arrays.asList("rtsp", "http_live", "http"), Arrays.asList(app.getPreferedProtocols()));

        command("#hls-enable");
        assertEquals("http_live", app.getPreferedProtocols()[0]);

        command("#hls-disable");
        assertFalse(Arrays.asList(app.getPreferedProtocols()).contains("http_live"));

        command("#hls-default");
        assertEquals(Arrays.asList("rtsp", "http_live", "http"), Arrays.asList(app.getPreferedProtocols()));
    }
}
