package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.activity.WebViewActivity;
import com.talnemex.tv.fragments.dialogs.DialogActions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the server sends beside the channels: a message page with buttons, the account's actions
 * and its menu actions. The console points the app's account request at the server's events.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMessagesTest {

    /** Points the account request at the server's events of that name, as the console command does, and reloads it. */
    static void accountWith(TvMainActivity2D main, String events) throws Exception {
        final LocalBroadcastManager local = LocalBroadcastManager.getInstance(main);
        final Intent command = new Intent(".console_commands");
        command.putExtra("command", "#http://localhost:8190/account.xml?with=" + events + "#dev-host-set");
        local.sendBroadcast(command);
        // the console answers with its own message first
        assertTrue(Screens.waitFor(() -> dialog(main) != null));
        ((AlertDialog) dialog(main).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        local.sendBroadcast(new Intent(".request_account"));
    }

    static DialogActions dialog(TvMainActivity2D main) {
        final Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("frDialog");
        return dialog instanceof DialogActions && dialog.isAdded() ? (DialogActions) dialog : null;
    }

    @Test
    public void messageWithButtonsShowsAndItsLinkButtonSendsItsUrl() throws Exception {
        final TvMainActivity2D main = Screens.mainScreen();
        accountWith(main, "notice");
        assertTrue("message shown", Screens.waitFor(() -> dialog(main) != null
                && "Maintenance".equals(dialog(main).getArguments().getString(DialogActions.KEY_TITLE))));
        final AlertDialog alert = (AlertDialog) dialog(main).getDialog();
        assertEquals("Continue", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        final List<String> requests = Screens.requests();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("http://localhost:8190/account.xml"), requests);
    }
}
