package com.talnemex.tv.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.Gender;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;

public class PlayerUtils {

	public static final int PLAYER_TYPE_NATIVE = 1;

	public static final int DEFAULT_PLAYER_ANDROID = 0;

	private static final String KEY_PLAYER_TYPE = "player_type";

	public static final boolean isNative (IMediaPlayer player) {
		// Any positive type counts as native, not only PLAYER_TYPE_NATIVE.
		return player.getPlayerType() > 0;
	}

	public static final boolean isHttp (final String href) {
        return TextUtils.isEmpty(href) ? false : href.startsWith("http");
	}

	/**
	 * Appends the device, app and session query parameters to the stream URL. An empty href gives
	 * null. On any exception the href is returned unchanged.
	 */
	public static final String configStreamUrl(String href, Context ctx) {
        if (TextUtils.isEmpty(href)) return null;

        try {
            Uri.Builder builder = Uri.parse(href).buildUpon();

            final Resources res = ctx.getResources();
            final String uid = DeviceIdUtils.getDeviceId();

            builder.appendQueryParameter("pid", res.getString(R.string.config_pid));
            builder.appendQueryParameter("os", res.getString(R.string.config_platform));
            builder.appendQueryParameter("t", DeviceIdUtils.getConnectionType(ctx));
            builder.appendQueryParameter("did",  DeviceIdUtils.getDevice(res.getDisplayMetrics()));
            builder.appendQueryParameter("uid", uid);
            builder.appendQueryParameter("sf", res.getString(R.string.config_storefront));
            builder.appendQueryParameter("start", formatTimeStart(System.currentTimeMillis()));
            // nanoTime in base 36 gives a short value that differs between calls in one run.
            builder.appendQueryParameter("uniqueplayid", Long.toString(System.nanoTime(), Character.MAX_RADIX));
            addGenderPrefs(builder, res);

            String imsi = ApplicationBase.getInstance().getIMSI();
            if (!TextUtils.isEmpty(imsi))
                builder.appendQueryParameter("oid", imsi );

            // Version lookup failures are swallowed so the URL is still built without appv and
            // build.
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                builder.appendQueryParameter("appv", Util.getVersionName(ctx));
                builder.appendQueryParameter("build", String.valueOf(pi.versionCode));
            } catch (Throwable e) {
            }

            href = builder.build().toString();
        } catch (Exception e) {
            LogTv.e("PlayerStreamConfig", e);
        }

        return href;
	}

	public static final int getPlayerType() {
		return PreferenceUtil.getInt(KEY_PLAYER_TYPE, 0);
	}

	public static final int getPlayerType(int type) {
		return PreferenceUtil.getInt(KEY_PLAYER_TYPE, type);
	}

	public static final void setPlayerType(int type) {
		PreferenceUtil.setInt(KEY_PLAYER_TYPE, type);
	}

    private static void addGenderPrefs(Uri.Builder builder, Resources res) {
        Gender gender = Gender.parse(PreferenceUtil.getString(res.getString(R.string.preferences_gender), null));
        // adslist is sent only for a known gender: 1 for male, 2 for female, and left out
        // otherwise.
        if (gender.isMale())
            builder.appendQueryParameter("adslist", "1");
        else if (gender.isFemale())
            builder.appendQueryParameter("adslist", "2");
    }

    private static String formatTimeStart(long time) {
        Time tm = new Time();
        tm.set(time);

        final int tmz = Math.abs((int)tm.gmtoff) / 60;
        // The plus sign is written pre-encoded as %2B so it is not read back as a space. For
        // example, an offset of +3h gives "...T12:00:00%2B03:00" and -5h30 gives "-05:30".
        return String.format("%s%s%02d:%02d", tm.format("%Y-%m-%dT%H:%M:%S"), (tm.gmtoff < 0) ? "-" : "%2B", tmz / 60, tmz % 60);
    }

}
