/*
 * Stand-in for the location API of play-services-location, which is served only at versions that
 * need a newer support library. There is no fused location provider here: the API's client stands
 * for it with this device's own LocationManager, so a GoogleApiClient connects to it at once, and
 * FusedLocationApi answers with the newest last location that the enabled providers know. The
 * client implements play-services-base 8.4's client interface (Api.zzb), under its names there.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public class LocationServices {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("LocationServices.API",
            new Api.zza<LocationClient, Api.ApiOptions.NoOptions>() {
                @Override
                public LocationClient zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failed) {
                    return new LocationClient(looper, callbacks);
                }
            }, new Api.zzc<LocationClient>());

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

    /**
     * Connects as soon as it is asked to, reporting each step on the client's looper as a bound
     * service would: the binding first, then the service itself.
     */
    static final class LocationClient implements Api.zzb {
        private final Handler mHandler;
        private final GoogleApiClient.ConnectionCallbacks mCallbacks;
        private boolean mConnected;

        LocationClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            mHandler = new Handler(looper);
            mCallbacks = callbacks;
        }

        @Override
        public void zza(final GoogleApiClient.zza progress) {
            mConnected = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    progress.zza(new ConnectionResult(ConnectionResult.SUCCESS));
                }
            });
        }

        @Override
        public void disconnect() {
            mConnected = false;
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConnected) {
                        mCallbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
