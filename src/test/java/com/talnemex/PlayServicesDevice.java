/*
 * Makes the test application look as if it runs on a device with Play services, before the app's
 * own start-up runs. onCreate reads the first certificate from the library's own static table by
 * reflection and installs both packages signed with it, at the version the library requires, so
 * that availability checks pass. It then routes the advertising id service's intent to an
 * in-process Binder that answers its calls. Only after that does it call super.onCreate, so the
 * app finds both the packages and the service from its first line.
 */
package com.talnemex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Parcel;

import com.google.android.gms.common.GoogleApiAvailability;
import com.talnemex.tattelecom.TattelecomTvApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The app on a device that has Google Play services, for tests that name it as their application:
 * the Play services and Play Store packages are installed before the app starts, signed with the
 * certificate that play-services-basement 8.4 checks them against (its own copy, in zzd), and the
 * Play services app answers the advertising id service's calls with {@link #AD_ID}.
 */
public class PlayServicesDevice extends TattelecomTvApplication {
    /**
     * The binder returns this for transaction code 1, so tests can compare a sent advertising id
     * with the constant.
     */
    public static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    @Override
    public void onCreate() {
        try {
            // These lookups use the library's internal class, field and method names exactly as
            // they are. Any mismatch raises a ReflectiveOperationException, which the catch below
            // wraps so that the application fails to start.
            final Field certificates = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
            final Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
            certificates.setAccessible(true);
            bytes.setAccessible(true);
            // The field is static, so it is read with a null target. Element 0 of its array gives
            // its bytes through getBytes, and those bytes become the Signature that both packages
            // carry.
            final Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]));
            for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
                final PackageInfo info = new PackageInfo();
                info.packageName = name;
                // Using the version code that the linked library demands makes a version check
                // compare equal instead of asking for an update.
                info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                info.signatures = new Signature[] {google};
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = name;
                info.applicationInfo.enabled = true;
                shadowOf(getPackageManager()).installPackage(info);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Any bindService with exactly this action and package connects to the named component and
        // receives the binder below, so no real service has to run.
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        // Reads the interface token from the parcel first, so a reply is written
                        // only for calls addressed to that descriptor; a mismatch throws.
                        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // The no-exception header comes first because the AIDL proxy reads it
                        // before the result.
                        reply.writeNoException();
                        // Code 1 is answered with the id string; every other code gets the int 0.
                        if (code == 1) {
                            reply.writeString(AD_ID);
                        } else {
                            reply.writeInt(0); // ad tracking is not limited
                        }
                        return true;
                    }
                });
        // Called last, so the app's start-up already finds the packages and the service binding.
        super.onCreate();
    }
}
