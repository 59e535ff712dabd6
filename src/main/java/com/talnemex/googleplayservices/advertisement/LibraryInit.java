/*
 * Reacts to a broadcast by checking whether Google Play services is usable on the device. When it
 * is, the advertising id is read on a separate background thread. Unless the id is empty or the
 * user limits ad tracking, it is registered with the application as the "ifa" advertisement
 * parameter. When the services need an update, the Play services error dialog is shown five
 * seconds later over the last started activity. Any exception from the check is only logged, so
 * the broadcast itself never fails.
 */
package com.talnemex.googleplayservices.advertisement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LogTv;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LibraryInit extends BroadcastReceiver {

    private static final String TAG = "GooglePlayServices";
    private static final String ADV_PARAM_NAME = "ifa";
    public static final int ERROR_DIALOG_REQUEST_CODE = 9000;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Devices below API 8 skip all work, and the update dialog branch further requires an API
        // level above 8.
        if (Build.VERSION.SDK_INT >= 8) {
            try {
                final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                if (resultCode == ConnectionResult.SUCCESS) {
                    setAdvertisingId();

                } else if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                        && Build.VERSION.SDK_INT > 8) {

                    // The dialog is delayed five seconds and aimed at whichever activity was
                    // started last by then; if there is none or it is finishing, nothing is shown.
                    // The dialog must be built on that activity's UI thread, hence runOnUiThread.
                    ApplicationBase.getInstance().getExecutor()
                            .schedule(new Runnable() {
                                @Override
                                public void run() {
                                    final Activity act = ApplicationBase.getInstance()
                                            .getLastActivity().getLastStartedActivity();
                                    if (act != null && !act.isFinishing()) {
                                        act.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                GoogleApiAvailability.getInstance()
                                                        .getErrorDialog(act, resultCode,
                                                                ERROR_DIALOG_REQUEST_CODE).show();
                                            }
                                        });
                                    }
                                }
                            }, 5, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                LogTv.e(this, e);
            }
        }
    }

    /**
     * getAdvertisingIdInfo blocks while it talks to Play services, so the lookup runs on a fresh
     * single-thread executor rather than on the receiver's thread. Errors there are logged under
     * TAG and leave the parameter unset.
     */
    private void setAdvertisingId() {
        final ApplicationBase app = ApplicationBase.getTypedInstance();
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(app.getApplicationContext());
                    String advertId = adInfo.getId();
                    LogTv.d(TAG, "Advert id from service - ", advertId);
                    LogTv.d(TAG, "isLimitAdTrackingEnabled - ", adInfo.isLimitAdTrackingEnabled());
                    // If the id is empty or ad tracking is limited, the application's
                    // advertisement parameters are left exactly as they were.
                    if (!TextUtils.isEmpty(advertId)
                            && !adInfo.isLimitAdTrackingEnabled()) {
                        app.addAdvertisementParam(ADV_PARAM_NAME, advertId);
                    }
                } catch (Exception ex) {
                    LogTv.e(TAG, ex);
                }
            }
        });
    }
}
