package com.norvolin.tv.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talnemex.baselib.app.AbstractActivityLifecycleCallbacks;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.recievers.BasePushMessageReceiver;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.io.IOException;

/**
 * Lifecycle callback that keeps the push receiver registered on the local broadcast manager while
 * activities are resumed, and starts registration with the messaging service when the main
 * activity comes up alone.
 */
public class ActivityEventsTracker extends AbstractActivityLifecycleCallbacks {

	private GoogleCloudMessaging gcm;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "com.norvolin.tv.push.GCM";

	public boolean isRegistered = false;

	public boolean isPushReceiverExists = true;

	private BasePushMessageReceiver mPushReceiver;

	/**
	 * Goes up on every resume and down on every pause, so it counts activities currently between
	 * those two events.
	 */
	private int mLaunchedActivityCount = 0;

	public ActivityEventsTracker(Context applicationContext) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (isPushReceiverExists) {
			if (mPushReceiver == null) {
				mPushReceiver = ApplicationBase.getInstance()
						.createPushReceiver();
				if (mPushReceiver == null) {
					// Once no receiver can be created, every later resume and pause does nothing,
					// counter included.
					isPushReceiverExists = false;
					return;
				}
			}
			Class<? extends Activity> act = ApplicationBase.getInstance()
					.getActivityClass("main");

			// Counted before the class check so that pausing any activity stays balanced with its
			// resume.
			mLaunchedActivityCount++;
			if (activity.getClass().equals(act)) {
				registerReceiver(activity);
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {

		if (isPushReceiverExists) {
			Class<? extends Activity> act = ApplicationBase.getInstance()
					.getActivityClass("main");

			mLaunchedActivityCount--;
			if (activity.getClass().equals(act)
					&& mLaunchedActivityCount == 0) {
				unregisterReceiver(activity);
			}

		}
	}

	private void unregisterReceiver(Activity activity) {
		if (isRegistered) {
			ApplicationBase.getInstance().getLocalBroadcastManager()
					.unregisterReceiver(mPushReceiver);
			isRegistered = false;
		}
	}

	private void registerReceiver(Activity activity) {

		if (!isRegistered) {
			// Check device for Play Services APK. If check succeeds, proceed
			// with GCM registration.
			if (!checkPlayServices(activity) || mLaunchedActivityCount != 1) {
				LogTv.i(TAG, "No valid Google Play Services APK found.");
			} else {
				gcm = GoogleCloudMessaging.getInstance(ApplicationBase.getInstance()
						.getApplicationContext());


				String regid = getRegistrationId(ApplicationBase.getInstance()
						.getApplicationContext());
				if (TextUtils.isEmpty(regid)) {
					registerInBackground();
				}

			}

			// The receiver is added, and the flag set, only when the main activity is the one
			// resumed activity; otherwise a later resume tries again.
			if (mLaunchedActivityCount == 1) {
				IntentFilter i = new IntentFilter(".push_received");
				i.setPriority(2);
				ApplicationBase.getInstance().getLocalBroadcastManager()
						.registerReceiver(mPushReceiver, i);
				mPushReceiver.setContext(activity);
				isRegistered = true;
			}
		}
		// Runs on every resume of the main activity, registered or not, so a pending launch intent
		// is handled once the app is in front.
		processPushLaunchIntent(activity, ApplicationBase.getInstance().getLaunchIntent());
	}

	public void processPushLaunchIntent(Context ctx, Intent intent) {
		if (intent != null) {

			Bundle msgBundle = intent
					.getBundleExtra("app_push_bundle");
			if (msgBundle != null) {

				Intent ii = new Intent(".push_received");
				ii.putExtras(msgBundle);
				mPushReceiver.setContext(ctx);
				// The receiver gets the original launch intent, while the broadcast carries a new
				// intent holding only the bundle's extras.
				mPushReceiver.receiveIntent(intent);
				ApplicationBase.getInstance().getLocalBroadcastManager()
						.sendBroadcast(ii);
				// Clearing the launch intent keeps the same push from being delivered again on the
				// next resume.
				ApplicationBase.getInstance().setLaunchIntent(null);
			}
		}
	}




	private boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(ApplicationBase.getInstance()
						.getApplicationContext());

		if (resultCode != ConnectionResult.SUCCESS) {
			// Recoverable errors return false quietly; no resolution dialog is shown here.
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				LogTv.w(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {

		String registrationId = PreferenceUtil.getString(
				"regId", "");
		if (TextUtils.isEmpty(registrationId)) {
			LogTv.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = PreferenceUtil.getInt(
				"appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// A stored version of Integer.MIN_VALUE, the default when none was saved, never matches a
		// real version code, so the ID is treated as missing.
		if (registeredVersion != currentVersion) {
			LogTv.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void storeRegistrationId(Context context, String regId) {
		int appVersion = getAppVersion(context);
		LogTv.i(TAG, "Saving regId on app version " + appVersion);
		// ID and version are saved together so getRegistrationId can tell whether the ID belongs
		// to the installed build.
		PreferenceUtil.setString("regId", regId);
		PreferenceUtil.setInt("appVersion", appVersion);
	}


	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg;
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(ApplicationBase.getInstance()
										.getApplicationContext());
					}
					String SENDER_ID = ApplicationBase.getInstance().getResources()
							.getString(R.string.push_sender_id);
					if (TextUtils.isEmpty(SENDER_ID)) {
						// A null message goes to the debug log when no sender ID is configured.
						msg = null;
					} else {
						String regid = gcm.register(SENDER_ID);
						msg = "Device registered";

						// Persist the regID - no need to register again.
						storeRegistrationId(ApplicationBase.getInstance()
								.getApplicationContext(), regid);
					}
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				LogTv.d(TAG, msg);
			}
		}.execute(null, null, null);
	}
}
