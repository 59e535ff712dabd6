/*
 * Stand-in for the location API of play-services-location, which is served only at versions that
 * need a newer support library. There is no fused location provider here: API names no service,
 * so a GoogleApiClient asked to add it fails and the caller's error path runs. FusedLocationApi
 * answers with the last location Android's own LocationManager knows.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = null;

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        public Location getLastLocation(GoogleApiClient client) {
            final Context context = client.getContext();
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                final Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return last;
        }
    }
}
