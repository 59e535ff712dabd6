/*
 * Opens channel management from the drawer, moves the fifth channel to the top and confirms the
 * save dialog that back brings up. It then pauses and resumes the main activity so that it asks
 * for the account again. The reloaded account's ids must come back in the new order, and the main
 * list's selection must follow the channel that was showing to its new place.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AdapterView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvChannelsActivity;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.tv.market.items.interfaces.ItemUi;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Manage channels from the drawer: a channel moved to the top and saved is first in the account
 * the server sends next, so the main screen shows it first.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageChannelsTest {

    @Test
    public void savedChannelOrderComesBackFromTheServer() throws Exception {
        final TvMainActivity2D main = Screens.mainScreen();
        final Activity manage = Screens.drawer(main, "Manage channels");
        assertEquals(TvChannelsActivity.class, manage.getClass());
        final DragSortListView list = (DragSortListView) manage.findViewById(R.id.channelsList);
        // Seven channels are expected from the back-end's account, and the wait also covers the
        // list filling asynchronously.
        assertTrue("channels listed", Screens.waitFor(() -> list.getCount() == 7));

        // Moving index 4 to index 0 shifts the first four down by one, which is why music leads
        // and news24 becomes second below.
        list.moveItem(4, 0);
        manage.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the edited list brings up a confirmation, and idling the looper first lets the
        // dialog be shown before it is fetched.
        final AlertDialog save = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manage.isFinishing());
        // A fixed pause, not a poll, gives the save request time to reach the server before the
        // account is asked for again, so a slow run could still read the old order.
        Thread.sleep(500); // the order reaches the server

        // back on the main screen, which asks for the account again
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // The poll ends once the account held by ApplicationInit no longer reports accInvalid,
        // that is, once the fresh account is in.
        assertTrue("account reloaded", Screens.waitFor(() -> !ApplicationInit.getAccount().getBoolean("accInvalid")));
        final List<String> order = new ArrayList<>();
        for (ItemUi channel : ApplicationInit.getAccount().<ItemUi>getParcelableArrayList("items")) {
            order.add(channel.getId());
        }
        assertEquals(List.of("music", "news24", "sport1", "kino", "kids", "films", "lectures"), order);
        // the channel shown stays, at its new place
        assertTrue(Screens.waitFor(() -> ((AdapterView<?>) main.findViewById(R.id.channelsList)).getSelectedItemPosition() == 2));
        assertEquals("News 24", main.getSupportActionBar().getTitle());
    }
}
