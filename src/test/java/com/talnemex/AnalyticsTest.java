/*
 * Opens the app through a MAIN intent, presses the home item and polls the log for two tracker
 * hits: a screen view naming the main activity, and a menu event. hit scans every GAv4 log line
 * for one that holds all the requested fields.
 */
package com.talnemex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

/**
 * Google Analytics as the library receivers set it up: the screens the user opens and what the user
 * does there are hits of the tracker configured from res/xml/analytics (which names no property
 * here, so the tracker logs each hit and sends none).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void screenViewsAndEventsReachTheTracker() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final Activity main = Screens.start(new Intent(Intent.ACTION_MAIN)).get();
        // Pressing home should produce the event whose label is "home" in the check below.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(Screens.waitFor(() -> hit("t=screenview", "cd=" + TvMainActivity2D.class.getName())
                && hit("t=event", "ec=Main", "ea=Open Menu", "el=home")));
    }

    /** Whether Google Analytics logged a hit with all the given fields. */
    private static boolean hit(String... fields) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // A comma is appended to both the message and each field, so "ea=Open Menu" cannot
            // match a longer value such as "ea=Open Menus"; a field is only found where a comma or
            // the end of the message follows it.
            if (Arrays.stream(fields).allMatch(field -> (item.msg + ",").contains(field + ","))) {
                return true;
            }
        }
        return false;
    }
}
