/*
 * Gives the GPS provider a last known location, then calls Application.AddParams repeatedly until
 * the parameters it fills include both the advertising id of PlayServicesDevice and that location.
 * The list is cleared before each call, so each poll judges the output of a single call.
 */
package com.talnemex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.talnemex.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * On a device with Play services, the advertising id and the device's last location join the
 * parameters of the ads request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayServicesDevice.class)
public class AdTargetingTest {

    @Test
    public void adIdAndLocationAreAdParameters() throws Exception {
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.75);
        here.setLongitude(37.62);
        here.setTime(System.currentTimeMillis());
        final Application app = Application.getInstance();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        final List<NameValuePair> ads = new ArrayList<>();
        // Polled because the id and the location may not yet be in place on the first call.
        assertTrue(Screens.waitFor(() -> {
            ads.clear();
            try {
                app.AddParams(3, ads);
            } catch (Exception e) {
                // The predicate cannot throw checked exceptions, so a failure inside AddParams is
                // rethrown unchecked and ends the test instead of being swallowed.
                throw new IllegalStateException(e);
            }
            // The location parameter must read "Lat:55.75;Long:37.62", the coordinates set above
            // printed as given.
            return ads.contains(new BasicNameValuePair("ifa", PlayServicesDevice.AD_ID))
                    && ads.contains(new BasicNameValuePair("location", "Lat:55.75;Long:37.62"));
        }));
    }
}
