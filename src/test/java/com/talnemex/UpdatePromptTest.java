/*
 * Seeds the preferences with a login, a password, userSkip off and an old session cookie before
 * the main activity is built, so its first account request has to sign in again. The test waits
 * for the update dialog under the frDialog tag, follows its link, then requests a second account
 * through the local broadcast manager. It checks that the dialog is not shown again. The main
 * looper is idled by hand wherever a click leaves work on it.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.fragments.dialogs.DialogUpdate;
import com.talnemex.utils.PreferenceUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A returning user whose session the back-end no longer knows is signed in again with the stored
 * login and password, without a dialog; the user's account names a newer build of the app, and the
 * update is offered once in the run.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    @Test
    public void storedLoginSignsInAgainAndANewerBuildIsOfferedOnce() throws Exception {
        Screens.startBackend();
        final ApplicationBase app = ApplicationBase.getInstance();
        app.setEulaAccepted();
        PreferenceUtil.setString("userName", "tester");
        PreferenceUtil.setString("userPass", "beta");
        PreferenceUtil.putBool("userSkip", false);
        // A session the back-end does not know, so the first request cannot use it and the stored
        // login has to be used.
        PreferenceUtil.setString("AUTH_COOKIE", "session=from-before-the-server-restarted");
        final TvMainActivity2D main = Robolectric.buildActivity(TvMainActivity2D.class).setup().get();

        assertTrue("update offered", Screens.waitFor(() -> dialog(main) instanceof DialogUpdate));
        final AlertDialog update = (AlertDialog) ((DialogFragment) dialog(main)).getDialog();
        assertEquals("Build 2 of the app is out", shadowOf(update).getTitle());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click left on the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link points at the local back-end, under a path that names build 2.
        assertEquals("http://localhost:8190/doc/build-2.html", view.getDataString());

        // a later account of the run does not offer it again
        final Bundle before = ApplicationInit.getAccount();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(".request_account"));
        assertTrue("account loaded", Screens.waitFor(() -> ApplicationInit.getAccount() != before));
        // This check is not a wait, so the looper first gets half a second to show a dialog,
        // should one be coming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(dialog(main) instanceof DialogUpdate);
    }

    /**
     * Returns whatever fragment holds the frDialog tag, or null; callers test its type.
     */
    private static Fragment dialog(TvMainActivity2D main) {
        return main.getSupportFragmentManager().findFragmentByTag("frDialog");
    }
}
