/*
 * Parcelable value that classifies the device as phone, tablet or TV, stored as an index into
 * TYPES. Instances come from parse, which maps a stored type name back to an index, or from
 * calculate, which checks the screen size and, for large screens, the user agent. getUserAgent
 * tries several sources in turn and may return null.
 */
package com.talnemex.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talnemex.baselib.parcelables.BaseParcelable;

import java.util.concurrent.Callable;

public class DeviceType extends BaseParcelable {

    private static final String PREF_KEY_USER_AGENT = "user_agent_key";

    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_TABLET = "tablet";
    public static final String TYPE_TV = "tv";

    /**
     * Rebuilds the value from the single int written by writeToParcel; the two must read and write
     * the same fields in the same order.
     */
    public static final Parcelable.Creator<DeviceType> CREATOR = new Parcelable.Creator<DeviceType>() {

        @Override
        public DeviceType createFromParcel(final Parcel source) {
            return new DeviceType(source);
        }

        @Override
        public DeviceType[] newArray(final int size) {
            return new DeviceType[size];
        }
    };

    private static final int PHONE = 0;
    private static final int TABLET = 1;
    private static final int TV = 2;

    private static final String TYPES[] = new String[] { TYPE_PHONE, TYPE_TABLET, TYPE_TV };

    /**
     * Index into TYPES, 0 to 2; getType and toString index the array directly.
     */
    private final int mDeviceType;

    private DeviceType(int deviceType) {
        mDeviceType = deviceType;
    }

    private DeviceType(Parcel s) {
        mDeviceType = s.readInt();
    }

    public String getType(){
        return TYPES[mDeviceType];
    }

    public boolean isPhone() {
        return mDeviceType == PHONE;
    }

    public boolean isTablet() {
        return mDeviceType == TABLET;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDeviceType);
    }

    @Override
    public String toString() {
        return DeviceType.TYPES[mDeviceType];
    }

    /**
     * Depends only on mDeviceType, matching equals, so instances of the same type hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mDeviceType;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceType other = (DeviceType) obj;
        if (mDeviceType != other.mDeviceType) {
            return false;
        }
        return true;
    }

    public final static DeviceType parse(String device) {
        int l = TYPES.length;
        // unknown names fall back to phone
        for (int i = 0; i < l; ++i) {
            if (TextUtils.equals(TYPES[i], device)) {
                return new DeviceType(i);
            }
        }
        return new DeviceType(PHONE);
    }

    public final static DeviceType calculate(Context ctx) {
        // One specific Build.DEVICE value is treated as a tablet before any screen check.
        if (TextUtils.equals(Build.DEVICE, "GT-P1000")) {
            return new DeviceType(TABLET);
        }

        DeviceType deviceType;
        // Masks out the size bits of screenLayout. Sizes at or above XLARGE are tablets, LARGE is
        // decided below, and smaller sizes are phones.
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            deviceType = new DeviceType(TABLET);
        } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // large screens are decided by the user agent
            String userAgent = getUserAgent(ctx);
            // The ternary binds after &&, so isTablet is false only when a user agent exists and
            // contains 'Mobile '; a missing user agent counts as a tablet.
            boolean isTablet = !TextUtils.isEmpty(userAgent) && userAgent.contains("Mobile ") ? false : true;
            deviceType = isTablet ? new DeviceType(TABLET) : new DeviceType(PHONE);
        } else {
            deviceType = new DeviceType(PHONE);
        }

        return deviceType;
    }

    /**
     * Tries WebSettings.getDefaultUserAgent when ApiHelper.HAS_GET_DEFAULT_USER_AGENT is set, then
     * a temporary WebView, then the http.agent system property. An exception from any source is
     * logged and the next source is tried, so the result may still be null.
     */
    public static String getUserAgent(final Context ctx) {
        String userAgent = null;
        if (ApiHelper.HAS_GET_DEFAULT_USER_AGENT) {
            try {
                userAgent = getUserAgentApi17(ctx);
            } catch (Throwable e) {
                LogTv.e("getUserAgentApi17", e);
            }
        }

        if (TextUtils.isEmpty(userAgent)) {

            try {
                userAgent = getUserAgentFromWebView(ctx);
            } catch (Throwable e) {
                LogTv.e("getUserAgentFromWebView", e);
            }
        }

        if (TextUtils.isEmpty(userAgent)) {
            try {
                userAgent = System.getProperty("http.agent");
            } catch (Throwable e) {
                LogTv.e("System.getProperty", e);
            }
        }
        return userAgent;
    }

    @TargetApi(17)
    private final static String getUserAgentApi17(Context ctx) {
        return WebSettings.getDefaultUserAgent(ctx);
    }

    /**
     * Creates a WebView only to read its user agent string, then destroys it straight away. The
     * callable runs through ThreadUtils.runOnUiThreadBlockingNoException, and a RuntimeException
     * there is logged and yields null.
     */
    private final static String getUserAgentFromWebView(final Context ctx) {
        String userAgent = null;
        try {
            Callable<String> ua = new Callable<String>() {
                @Override
                public String call() throws Exception {
                    WebView testView = new WebView(ctx);
                    WebSettings ViewSettings = testView.getSettings();
                    String usAgent = ViewSettings.getUserAgentString();
                    testView.destroy();
                    return usAgent;
                }
            };
            userAgent = ThreadUtils.runOnUiThreadBlockingNoException(ua);

        } catch (RuntimeException ex) {
            LogTv.e(DeviceType.class.getSimpleName(), ex);
        }
        return userAgent;
    }

}
