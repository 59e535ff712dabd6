/*
 * Stores an email, a gender and a birthday in the default shared preferences under the app's own
 * key strings, then builds the EULA screen. With the EULA accepted and complete data, that screen
 * must start the main screen directly, and getBirthday must return the birthday in year.month.day
 * form.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talnemex.app.EulaActivity;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A user whose email, birthday and gender are all valid is not asked to register again.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void completeRegistrationGoesStraightToTheMainScreen() {
        final ApplicationBase app = ApplicationBase.getInstance();
        app.setEulaAccepted();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // GregorianCalendar counts months from 0, so the 4 here is the fifth month, which
        // getBirthday must show as 05.
        prefs.edit()
                .putString(app.getString(R.string.preferences_email), "viewer@example.com")
                .putString(app.getString(R.string.preferences_gender), "female")
                .putLong(app.getString(R.string.preferences_birthday), new GregorianCalendar(1990, 4, 17).getTimeInMillis())
                .commit();

        // commit wrote the values synchronously, so the screen built here reads them.
        final EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        assertEquals(TvMainActivity2D.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1990.05.17", app.getBirthday());
    }
}
