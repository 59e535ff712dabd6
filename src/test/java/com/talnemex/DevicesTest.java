/*
 * Loads the account on a new main screen, signs in as "family" and waits for the sign-in dialog to
 * become the devices list. It checks the two listed devices in order. It then picks the first one,
 * presses the neutral button, and waits for the account bundle to be replaced.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.dialogs.DialogDevices;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A user who signs in on one device more than the server allows is shown the user's devices, and
 * removing one lets the new device in.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Test
    public void pastTheDeviceLimitRemovingADeviceLetsTheNewOneIn() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final TvMainActivity2D main = Robolectric.buildActivity(TvMainActivity2D.class).setup().get();
        final AdapterView<?> channels = (AdapterView<?>) main.findViewById(R.id.channelsList);
        // Waiting for the channels means the sign-in starts only after the account has loaded.
        assertTrue("account loaded", Screens.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0));

        // the user "family" may have two devices and has two already
        Screens.submit(Screens.askSignIn(main, R.id.login), "family", "home");
        assertTrue("devices listed", Screens.waitFor(() -> Screens.authDialog(main) instanceof DialogDevices));
        // The devices dialog is a DialogFragment, and its AlertDialog holds the list and the
        // buttons.
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) Screens.authDialog(main)).getDialog();
        final ListView devices = (ListView) dialog.findViewById(R.id.deviceList);
        assertEquals(List.of("Living room TV", "Kitchen tablet"), List.of(devices.getAdapter().getItem(0), devices.getAdapter().getItem(1)));

        // Kept for an identity check: a different Bundle object means the account was loaded
        // again.
        final Bundle before = ApplicationInit.getAccount();
        // Picks the first row, "Living room TV", before the neutral button acts on the choice.
        devices.performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // the account, no longer the devices page, comes once a device is removed
        assertTrue("account loaded", Screens.waitFor(() -> ApplicationInit.getAccount() != before));
    }
}
