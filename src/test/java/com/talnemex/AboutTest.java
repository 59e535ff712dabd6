package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talnemex.baselib.activity.ActivityAbout;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The about screen: version, build and copyright, the store's rate link and the user agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsVersionRateLinkAndAgreement() throws Exception {
        final ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("Build 1", ((TextView) about.findViewById(R.id.build)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.copyright)).getText().toString()
                .contains("2008-" + Calendar.getInstance().get(Calendar.YEAR)));

        about.findViewById(R.id.rate).performClick();
        final Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + about.getPackageName(), rate.getDataString());

        // without an agreement from the server the app's own is shown
        final View agreement = about.findViewById(android.R.id.message);
        about.findViewById(R.id.legal).performClick();
        assertTrue("agreement shown", Screens.waitFor(() -> agreement.getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, about.findViewById(R.id.rate).getVisibility());
    }
}
