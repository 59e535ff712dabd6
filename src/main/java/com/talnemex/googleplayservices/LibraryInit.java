/*
 * Gets the device's last known location when a broadcast arrives and hands it to the application
 * as a "Lat:…;Long:…" string for advertising. onReceive builds and connects a location client only
 * on Froyo or later, and only when Google Play services reports success. The connection callback
 * then reads the location through the same field. So onConnected depends on onReceive having set
 * that field first.
 */
package com.talnemex.googleplayservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.talnemex.baselib.app.ApplicationBase;

/**
 * Passes the last known location to the application for advertisement.
 */
public class LibraryInit extends BroadcastReceiver implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Set in onReceive and cleared only after a location has been delivered.
	 */
	private LocationClient mLocationClient;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception while checking availability or connecting is swallowed, so no location is
		// reported.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		        if (isAvailable == ConnectionResult.SUCCESS) {
		        	mLocationClient = new LocationClient(context, this, this);
		        	if (mLocationClient != null)
					{
		        		mLocationClient.connect();
					}
		        }
			}
		}
		catch (Exception e) {
			
		}
	}

	@Override
	public void onConnected(Bundle dataBundle) {
        Location aLocation = mLocationClient.getLastLocation();
        
        // With no last location, the client is left connected and the field keeps it.
        if (aLocation != null)
        {
			// For example, latitude 55.75 and longitude 37.61 give "Lat:55.75;Long:37.61".
			String strLoc = "Lat:" + Double.toString(aLocation.getLatitude()) + 
					";Long:" + Double.toString(aLocation.getLongitude());
			ApplicationBase.getInstance().setLocationForAdvertisment(strLoc); 
	        mLocationClient.disconnect();
	        mLocationClient = null;
        }
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

}
