/*
 * Broadcasts the Play install-referrer intent to the app's own package and checks both places it
 * goes. First, the campaign tracking service must be started with the same referrer extra. Second,
 * the application's auth parameters must gain a market pair holding the raw referrer string
 * unchanged.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingService;
import com.talnemex.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The install campaign that Play hands over after installing the app goes to analytics and, as
 * "market", to the back-end's auth parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Test
    public void installReferrerGoesToAnalyticsAndTheAuthParameters() throws Exception {
        final Application app = Application.getInstance();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=spring&utm_medium=banner"));
        // Running the main looper's queued work lets the receiver handle the broadcast before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle();

        final Intent report = shadowOf(app).getNextStartedService();
        assertEquals(CampaignTrackingService.class.getName(), report.getComponent().getClassName());
        assertEquals("utm_source=spring&utm_medium=banner", report.getStringExtra("referrer"));

        final List<NameValuePair> auth = new ArrayList<>();
        // BasicNameValuePair compares by name and value, so contains matches a freshly built pair
        // against what AddParams put in the list.
        app.AddParams(1, auth);
        assertTrue(auth.contains(new BasicNameValuePair("market", "utm_source=spring&utm_medium=banner")));
    }
}
