/*
 * Runs one ordered scenario on a single TvMainActivity2D. It waits for the account, asks for
 * sign-in from the menu's login item, submits a wrong and then a right password to the same
 * dialog, and asks again through logout. Progress is read only through the dialog's status text,
 * the identity of the account Bundle and the stored preferences. Each step therefore waits on the
 * server reply to the one before it.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.dialogs.DialogUserAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in with a user of the stand-in back-end (stubs/server/data/users.txt): the menu's sign-in
 * asks for the login and password, the server refuses a wrong password with its own message and
 * takes the right one, and signing out asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The status a sign-in dialog shows before anything is submitted; it is checked for both
     * dialogs.
     */
    private static final String ASKED = "Sign in with your login and password";

    @Test
    public void signInIsRefusedThenTakenAndSignOutAsksAgain() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        final TvMainActivity2D main = Robolectric.buildActivity(TvMainActivity2D.class).setup().get();
        final AdapterView<?> channels = (AdapterView<?>) main.findViewById(R.id.channelsList);
        // Sign-in is asked only after the channel list holds items.
        assertTrue("account loaded", Screens.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0));

        final DialogUserAuth signIn = Screens.askSignIn(main, R.id.login);
        assertNotNull("sign-in asked", signIn);
        assertEquals(ASKED, status(signIn));
        Screens.submit(signIn, "viewer", "wrong");
        assertTrue("refused", Screens.waitFor(() -> "Wrong login or password".equals(status(signIn))));

        // Kept by reference: the account loaded after sign-in is recognised as a different Bundle
        // instance, not by its content.
        final Bundle anonymous = ApplicationInit.getAccount();
        Screens.submit(signIn, "viewer", "tv2024");
        // The dialog closing is not enough on its own. The account must also be replaced and the
        // list filled again.
        assertTrue("signed in, account loaded again", Screens.waitFor(() -> Screens.authDialog(main) == null
                && ApplicationInit.getAccount() != anonymous && channels.getAdapter().getCount() > 0));
        // After a successful sign-in, the AUTH_COOKIE preference holds a value that starts with
        // session=.
        assertTrue("session kept", PreferenceUtil.getString("AUTH_COOKIE").startsWith("session="));

        // signing out asks again; skipping forgets the login, and the menu offers sign-in
        final DialogUserAuth again = Screens.askSignIn(main, R.id.logout);
        assertNotNull("sign-in asked again", again);
        assertEquals(ASKED, status(again));
        ((AlertDialog) again.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Screens.waitFor(() -> Screens.menuItem(main, R.id.login) != null));
        // After the skip, the stored password reads back as an empty string.
        assertEquals("", PreferenceUtil.getString("userPass"));
    }

    private static String status(DialogFragment signIn) {
        // getDialog() is null until the fragment's dialog exists, so this throws if called before
        // the dialog is shown.
        return ((TextView) signIn.getDialog().findViewById(R.id.status)).getText().toString();
    }
}
