package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings' About: the app's version and build, the copyright up to this year, and the legal
 * notices behind its Legal button.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsVersionCopyrightAndLegalNotices() throws Exception {
        final PreferenceActivity settings = (PreferenceActivity) Screens.drawer(Screens.mainScreen(), "Settings");
        final ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the preference object, so the test does not depend
            // on where the preference sits in the list; the click passes the position as the row
            // id too.
            if (list.getItemAtPosition(i) == settings.findPreference("about")) {
                list.performItemClick(null, i, i);
            }
        }
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0 (build 1)", ((TextView) dialog.findViewById(R.id.build)).getText().toString());
        // The upper year comes from the clock when the test runs, so the expected text follows the
        // current year with no edits.
        assertEquals("Copyright © 2008-" + Calendar.getInstance().get(Calendar.YEAR) + " Talnemex. All rights reserved.",
                ((TextView) dialog.findViewById(R.id.copyright)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's handler runs on the main looper; idling it creates the legal dialog before
        // it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
        // The title is compared with the app's own legal string resource, so a change of wording
        // there does not break the test.
        assertEquals(settings.getString(R.string.legal), shadowOf(legal).getTitle());
        assertTrue(shadowOf(legal).getMessage().toString().contains("Apache License"));
    }
}
