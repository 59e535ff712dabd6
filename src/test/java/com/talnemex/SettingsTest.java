/*
 * Turns the parental lock on in the settings activity by clicking its switch, typing a password
 * into the dialog the switch raises, and confirming. It then pauses the settings to trigger the
 * app restart, opens a fresh main screen and signs in through its login entry. Finally it scans
 * the requests the server received for a sign-in that carries the lock.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.widget.TextView;

import com.talnemex.baselib.activity.AppRestartActivity;
import com.talnemex.baselib.prefs.ActivityPreferences;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings from the drawer: the parental lock, set with its password, goes into the parameters
 * the app sends to sign in, which bring it to the server, and leaving the screen restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void parentalLockGoesIntoTheSignInParameters() throws Exception {
        final PreferenceActivity settings = (PreferenceActivity) Screens.drawer(Screens.mainScreen(), "Settings");
        // The drawer must open exactly this preferences class, not a subclass.
        assertEquals(ActivityPreferences.class, settings.getClass());

        final TwoStatePreference lock = (TwoStatePreference) settings.findPreference("parentalLock");
        lock.performClick(settings.getPreferenceScreen());
        // The latest alert dialog is taken as the password prompt, since the switch's click is the
        // last thing that raised one.
        final AlertDialog password = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) password.findViewById(R.id.password_edit)).setText("1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The lock reads as checked only after the main looper has run the confirm handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isChecked());

        // leaving the screen restarts the app; a sign-in then brings the lock to the server
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        // The restart is requested on pause, so no button press is needed to leave.
        assertEquals(AppRestartActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // A new main screen is built for the sign-in, because the earlier one belongs to the app
        // that restarted.
        Screens.submit(Screens.askSignIn(Screens.mainScreen(), R.id.login), "viewer", "tv2024");
        // The query is split on "?" and "&" so that parent_control=1 must be a whole parameter,
        // not part of another parameter's value.
        assertTrue(Screens.waitFor(() -> Screens.receivedByServer().stream()
                .anyMatch(got -> got.startsWith("/auth/login.xml?") && List.of(got.split("[?&]")).contains("parent_control=1"))));
    }
}
