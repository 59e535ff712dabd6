/*
 * startFromPush starts the local back-end, accepts the EULA and launches the app with a bundle
 * under app_push_bundle that holds a message and one action extra, then goes through registration
 * to the main screen. pushDialog waits for the alert that shows that message. The test here
 * accepts the dialog of a url push and expects the web view to start with the address, the http
 * scheme added. Both helpers are package-visible so that other push tests reuse them.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.talnemex.baselib.activity.WebViewActivity;
import com.talnemex.baselib.app.ApplicationBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A push message reaches the app in the launch intent of a tap on its notification; the main
 * screen shows it, and its action, a web address here, opens in the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushWithUrlShowsItsMessageAndOpensTheWebTarget() throws Exception {
        final Activity main = startFromPush("url", "example.org/match").get();
        pushDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start may be posted instead of made during the click, so the looper is drained
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The target was given without a scheme, and the started address has http added in front.
        assertEquals("http://example.org/match", web.getDataString());
    }

    /** Starts the app as a tap on a push notification does, the push's action being the given extra. */
    static ActivityController<? extends Activity> startFromPush(String action, String target) throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final Bundle push = new Bundle();
        push.putString("message", "Tonight on Talnemex");
        // The action's name is used as the extra's key, so one helper serves url pushes and
        // channel_id pushes alike.
        push.putString(action, target);
        return Screens.start(new Intent(Intent.ACTION_MAIN).putExtra("app_push_bundle", push));
    }

    /** The push's dialog, once the main screen shows it. */
    static AlertDialog pushDialog() throws Exception {
        // A lambda can capture only effectively final locals, so the match found inside the check
        // is handed out through this list.
        final List<AlertDialog> shown = new ArrayList<>();
        assertTrue(Screens.waitFor(() -> {
            // Every dialog shown so far is scanned, and the message text tells the push dialog
            // apart from any other dialog.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && "Tonight on Talnemex".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    shown.add((AlertDialog) dialog);
                }
            }
            return !shown.isEmpty();
        }));
        return shown.get(0);
    }
}
