/*
 * Builds a device identifier string and describes the device model, screen size and current
 * network type. getDeviceId tries its sources in order and keeps the first one that gives a value:
 * the id stored in the default SharedPreferences, ANDROID_ID, the Wi-Fi MAC address, then the
 * ro.serialno system property. The raw value is saved back to preferences and then reduced to a
 * hash joined with a hash of the IMEI.
 */
package com.talnemex.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.talnemex.baselib.app.ApplicationBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DeviceIdUtils {
    private final static String DEVICE_ID = "device_id";
    /**
     * Sentinel for no id yet. It is also stored in preferences when every source fails, so later
     * calls retry the other sources.
     */
    private final static String EMPTY = "empty";

    public static String getDeviceId() {
        Context context = ApplicationBase.getInstance();
        String result = PreferenceManager.getDefaultSharedPreferences(context).getString(DEVICE_ID, EMPTY);

        if (result.equals(EMPTY)) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                result = androidId;
            }
            LogTv.d("aid: " + result);
        }

        if (result.equals(EMPTY)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Missing connection info or an empty MAC address keeps the EMPTY sentinel, so the
            // next source is tried.
            if(wifiInfo == null) {
                result = EMPTY;
            } else {
                result = wifiInfo.getMacAddress();
            }
            if (TextUtils.isEmpty(result)) {
                result = EMPTY;
            }
            LogTv.d("wfm: " + result);
        }

        if (result.equals(EMPTY)) {
            Process p = null;
            BufferedReader input = null;

            try {
                // Runs getprop and takes the first line of its output; an IOException is swallowed
                // and leaves result unchanged. The reader is closed and the process destroyed
                // either way.
                p = Runtime.getRuntime().exec("getprop ro.serialno");
                input = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = input.readLine();
                if (line != null) {
                    result = line;
                }
                LogTv.d("gtpr: " + result);
            } catch (IOException e) {}
            finally {
                FileUtil.closeSilent(input);
                if (p != null) {
                    p.destroy();
                }
            }
        }

        // The unhashed value, or EMPTY, is stored on every call, so the preference lookup at the
        // top returns it next time.
        SharedPreferences.Editor settings_editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings_editor.putString(DEVICE_ID, result);
        settings_editor.commit();

        // Example: a raw id whose hashCode is -12345 gives 12345_ followed by the IMEI hash; an
        // EMPTY id gives emulator_ with the same suffix. When there is no IMEI hash, the suffix is
        // the text null.
        if (result.equals(EMPTY)) {
            result = "emulator_" + getImeiHash(context);
        }
        else {
            result = String.valueOf(Math.abs(result.hashCode())) + "_" + getImeiHash(context);
        }

        LogTv.d("rst: " + result);
        return result;
    }

    public static String getUniqPlayId() {
        // Appends System.nanoTime in base 36 to the device id, so calls made at different times
        // give different strings.
        return getDeviceId() + Long.toString(System.nanoTime(), 36);
    }

    /**
     * Example: model XYZ at 720 by 1280 gives XYZ_720x1280; the model name is URL-encoded first.
     */
    public static String getDevice(int width, int height) {

        return Util.UrlEncode(Build.MODEL) + "_" + width + "x" + height;
    }

    public static String getDevice(DisplayMetrics dm) {

        return Util.UrlEncode(Build.MODEL) + "_" + dm.widthPixels + "x" + dm.heightPixels;
    }
    /**
     * Returns null unless a TelephonyManager exists and READ_PHONE_STATE is granted, and also when
     * getDeviceId yields null. Otherwise it returns the absolute value of the IMEI's hashCode as
     * text.
     */
    private static String getImeiHash(Context context){
        String s = null;
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            String imei = tm.getDeviceId();
            if (imei != null) s = String.valueOf(Math.abs(imei.hashCode()));
        }
        return s;
    }

    /**
     * @return it return one symbol: w - wifi, m - mobile, o - others
     * */
    public static String getConnectionType(Context context)
    {
        // Takes the first character of the detailed code, so every mobile subtype such as m4
        // collapses to m.
        return getConnectionTypeEx(context).substring(0,1);
    }
    /**
     * @return it return two symbols: w - wifi, mg - 2g, me - edge, m3 - 3g, mh - hspa, m4 - 4g, m - mobile, o - others
     * */
    public static String getConnectionTypeEx(Context context){
        ConnectivityManager mgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(mgr != null){
            NetworkInfo netInfo = mgr.getActiveNetworkInfo();
            // A network that is not available or not in the CONNECTED state is reported as o, the
            // same as no network at all.
            if (netInfo != null && netInfo.isAvailable() && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                int nType = netInfo.getType();
                int nSubType = netInfo.getSubtype();
                // WiMAX is reported as w along with Wi-Fi; any other non-mobile type falls through
                // to o.
                if(nType == ConnectivityManager.TYPE_WIFI || nType == ConnectivityManager.TYPE_WIMAX){
                    return "w";
                } else if (nType == ConnectivityManager.TYPE_MOBILE || nType == ConnectivityManager.TYPE_MOBILE_DUN
                        || nType == ConnectivityManager.TYPE_MOBILE_HIPRI || nType == ConnectivityManager.TYPE_MOBILE_MMS
                        || nType == ConnectivityManager.TYPE_MOBILE_SUPL) {
                    switch (nSubType){
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            return "mg";
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            return "me";
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            return "m3";
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            return "mh";
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "m4";
                        default:
                            return "m";
                    }
                }
            }
        }
        return "o";
    }

}
