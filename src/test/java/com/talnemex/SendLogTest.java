/*
 * Opens the settings from the drawer twice, once before and once after turning on logging with a
 * console command sent as a local broadcast. The test checks that the last entry of the general
 * group only then becomes Send log. Clicking that entry must produce an upload, which the test
 * reads back from the back end Screens runs.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.app.TvMainActivity2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * While logging is on (console #log-enable), the settings offer to send the log; it is uploaded
 * with no report hash, under the developers' address.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

    @Test
    public void sendLogEntryUploadsTheLog() throws Exception {
        final TvMainActivity2D main = Screens.mainScreen();
        // Until logging is on, the last general entry is something other than Send log.
        assertNotEquals("Send log", lastEntry((PreferenceActivity) Screens.drawer(main, "Settings")).getTitle());

        final Intent command = new Intent(".console_commands");
        command.putExtra("command", "#log-enable");
        LocalBroadcastManager.getInstance(main).sendBroadcast(command);
        // LocalBroadcastManager delivers through the main looper, so idling it runs the console
        // receiver before the settings open again.
        shadowOf(Looper.getMainLooper()).idle();
        final PreferenceActivity settings = (PreferenceActivity) Screens.drawer(main, "Settings");
        final Preference sendLog = lastEntry(settings);
        assertEquals("Send log", sendLog.getTitle());
        sendLog.performClick(settings.getPreferenceScreen());

        // A one-element array lets the lambda keep the body it fetched, because a lambda cannot
        // assign a local variable.
        final String[] upload = new String[1];
        assertTrue("log uploaded", Screens.waitFor(() -> (upload[0] = Screens.get("http://localhost:8190/logs/submit?hash=")) != null));
        // The checks cover only the start and end of the upload body, so the fields between them
        // may vary.
        assertTrue(upload[0], upload[0].startsWith("email=bugs%40feedback.example&did="));
        assertTrue(upload[0], upload[0].endsWith("fields: user_text dev_data user_log_file"));
    }

    private static Preference lastEntry(PreferenceActivity settings) {
        final PreferenceGroup general = (PreferenceGroup) settings.findPreference("settingsGeneral");
        // This assumes Send log is added as the last entry of the general group.
        return general.getPreference(general.getPreferenceCount() - 1);
    }
}
