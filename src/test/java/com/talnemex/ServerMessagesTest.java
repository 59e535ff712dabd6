/*
 * Each step makes the app load a named account case through Screens.accountWith, then polls the
 * latest toast or the title argument of the dialog fragment on the main screen. Dialog buttons are
 * clicked directly, and the main looper is idled afterwards so their handlers and any queued
 * broadcasts run. The order of steps matters: the console dialog is raised while the notice still
 * shows, and the notice is asked for again only after both are closed.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.tv.fragments.dialogs.DialogActions;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The server's messages: the account's own message shows on the screen; a message page shows
 * with its buttons, and its link button asks for the link's page; a message that comes while
 * the page shows comes up once it is closed. The console points the app's
 * account request at the server's events.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {

    @Test
    public void messagesShowAndTheLinkButtonSendsItsUrl() throws Exception {
        final TvMainActivity2D main = Screens.mainScreen();
        Screens.accountWith(main, "welcome");
        // This account's message arrives as a toast, not as a dialog.
        assertTrue("account message shown", Screens.waitFor(() -> "Welcome to Talnemex TV".equals(ShadowToast.getTextOfLatestToast())));

        Screens.accountWith(main, "notice");
        assertTrue("message shown", Screens.waitFor(() -> "Maintenance".equals(title(main))));
        final AlertDialog alert = (AlertDialog) Screens.dialog(main).getDialog();
        // The notice has a positive and a neutral button and no negative one.
        assertEquals("Continue", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // a message that comes while the page shows waits for it, and shows once the page is closed
        final Intent command = new Intent(".console_commands");
        command.putExtra("command", "#dev-host-show");
        LocalBroadcastManager.getInstance(main).sendBroadcast(command);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the notice still holds the screen: the console's dialog does not replace
        // it.
        assertEquals("Maintenance", title(main));
        // Cancel closes the notice, and the console dialog that waited behind it comes up.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Screens.waitFor(() -> "ConsoleCommands".equals(title(main))));
        ((AlertDialog) Screens.dialog(main).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the console dialog's positive handler finish before the account is asked for
        // again.
        shadowOf(Looper.getMainLooper()).idle();

        // the page again, whose link button asks for the link's page
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(".request_account"));
        // Asking for the account again brings the same notice back, because the account case has
        // not changed.
        assertTrue(Screens.waitFor(() -> "Maintenance".equals(title(main))));
        final AlertDialog again = (AlertDialog) Screens.dialog(main).getDialog();
        // The list is fetched before the click and compared after it, and the assertion expects
        // exactly one request, for the account page.
        final List<String> requests = Screens.requests();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("http://localhost:8190/account.xml"), requests);
    }

    /** The title of the message dialog on the main screen, or null when none shows. */
    private static String title(TvMainActivity2D main) {
        // The dialog is looked up twice; when none shows, the title is null rather than an
        // exception.
        return Screens.dialog(main) == null ? null : Screens.dialog(main).getArguments().getString(DialogActions.KEY_TITLE);
    }
}
