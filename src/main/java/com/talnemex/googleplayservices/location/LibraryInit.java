/*
 * Reads the device's last known location once per broadcast and hands it to the application for
 * advertising. onReceive checks Play services first. On success it builds a GoogleApiClient for
 * the location API, with this object as both the connection callback and the failure listener, and
 * starts connecting. When an update is needed, it shows the Play services error dialog over the
 * last started activity five seconds later. The client is kept in mApiClient between onReceive and
 * the callbacks, which drop it after use, suspension or failure.
 */
package com.talnemex.googleplayservices.location;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BugsnagBase;
import com.talnemex.utils.LogTv;

import java.util.concurrent.TimeUnit;

public class LibraryInit extends BroadcastReceiver
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = "GooglePlayServices";
    public static final int ERROR_DIALOG_REQUEST_CODE = 9000;
	private GoogleApiClient mApiClient;

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		if(Build.VERSION.SDK_INT >= 8)
		{
			try
			{
                final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
				if(resultCode == ConnectionResult.SUCCESS)
				{
					mApiClient = new GoogleApiClient.Builder(context)
							.addApi(LocationServices.API)
							.addConnectionCallbacks(this)
							.addOnConnectionFailedListener(this).build();
					mApiClient.connect();
				}
				else if(resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && Build.VERSION.SDK_INT > 8)
				{

					ApplicationBase.getInstance().getExecutor().schedule(new Runnable() {
						@Override
						public void run() {
							final Activity act = ApplicationBase.getInstance().getLastActivity().getLastStartedActivity();
							if(act!=null && !act.isFinishing())
							{
								act.runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
                                        GoogleApiAvailability.getInstance().
                                                getErrorDialog(act, resultCode,
                                                        ERROR_DIALOG_REQUEST_CODE).show();
									}
								});
							}
						}
					}, 5, TimeUnit.SECONDS);
				}
			}
			catch(Exception e)
			{
				LogTv.e(this, e);
			}
		}
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		try
		{
			// Once connected, the fused provider returns its cached fix, which can be null when no
			// location is known. In that case nothing is stored, but the client is still
			// disconnected and released. Example: 51.5 and -0.12 become "Lat:51.5;Long:-0.12".
			Location location = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
			if(location!=null)
			{
	            String latitude = Double.toString(location.getLatitude());
	            String longitude = Double.toString(location.getLongitude());

                String strLoc= "Lat:" + latitude + ";Long:" + longitude;

	            LogTv.d(TAG, "Location - ", strLoc);
	            ApplicationBase.getInstance().setLocationForAdvertisment(strLoc);
			}

			mApiClient.disconnect();
			mApiClient = null;
		}
		catch(Throwable e)
		{
			// Failures are logged and sent to the media player library's Bugsnag reporter, which
			// does nothing if that reporter was never created.
			LogTv.d(this, e);
			com.talnemex.libtvmediaplayer.LibraryInit.bugsnagNotify(e, null, BugsnagBase.Severity.ERROR);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		mApiClient = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mApiClient = null;
	}
}
