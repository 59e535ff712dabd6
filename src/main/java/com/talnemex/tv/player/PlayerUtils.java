package com.talnemex.tv.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.Gender;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.velsarix.MediaPlayerNativeCommon;

public class PlayerUtils {

	public static final int PLAYER_TYPE_NATIVE = 1;

	public static final int DEFAULT_PLAYER_ANDROID = 0;

	private static final String KEY_PLAYER_TYPE = "player_type";

	private static final String KEY_DRM_PLAYER_TYPE = "drm_player_type";

	private static final String KEY_VIDEO_QUALITY = "videoQuality";

	private static final String KEY_PLAYER_INFO = "player_info";

	private static final String KEY_DASH_WIDEVINE_SUPPORTED = "dash_widevine_supported";

	private static final int UNDEFINED = -1;

	/**
	 * Player type chosen for this process only, after a playback failure on a device where the
	 * stored type has worked before; UNDEFINED when the stored type applies.
	 */
	private static volatile int sTemporaryPlayerType = UNDEFINED;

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
		return getPlayerType(0);
	}

	public static final int getPlayerType(int type) {
		return sTemporaryPlayerType != UNDEFINED ? sTemporaryPlayerType : PreferenceUtil.getInt(KEY_PLAYER_TYPE, type);
	}

	/**
	 * Stores the player type; a temporary type set earlier no longer applies.
	 */
	public static final void setPlayerType(int type) {
		sTemporaryPlayerType = UNDEFINED;
		PreferenceUtil.setInt(KEY_PLAYER_TYPE, type);
	}

	/**
	 * Uses the type until the process ends or setPlayerType is called, without storing it.
	 */
	public static final void setTemporaryPlayerType(int type) {
		sTemporaryPlayerType = type;
	}

	public static final void setPlayerTypeAndQuality(int type, int quality) {
		setPlayerType(type);
		PreferenceUtil.setInt(KEY_VIDEO_QUALITY, quality);
	}

	/**
	 * Player type for DASH and offline storage sources; until one is stored it is the general
	 * player type.
	 */
	public static final int getDRMPlayerType() {
		return PreferenceUtil.getInt(KEY_DRM_PLAYER_TYPE, getPlayerType());
	}

	public static final void setDRMPlayerType(int type) {
		PreferenceUtil.setInt(KEY_DRM_PLAYER_TYPE, type);
	}

	public static final void setPlayertDashWidevineSupported(boolean supported) {
		PreferenceUtil.putBool(KEY_DASH_WIDEVINE_SUPPORTED, supported);
	}

	/**
	 * Name of the decoder the native player uses for the current player type, e.g. "omx".
	 */
	public static final String getPlayerName() {
		return new MediaPlayerNativeCommon().getPlayerName();
	}

	/**
	 * State of the player info panel: 1 collapsed, 2 expanded, 0 never stored.
	 */
	public static final int getPlayerInfo() {
		return PreferenceUtil.getInt(KEY_PLAYER_INFO, 0);
	}

	public static final void setPlayerInfo(int state) {
		PreferenceUtil.setInt(KEY_PLAYER_INFO, state);
	}

	public static final boolean hasPlayerInfo() {
		return PreferenceUtil.hasKey(KEY_PLAYER_INFO);
	}

	/**
	 * Bandwidth of a track as a number; "auto", an empty or a non-numeric value gives 0.
	 */
	public static final int getBandwidthInt(String bandwidth) {
		if (TextUtils.isEmpty(bandwidth) || !TextUtils.isDigitsOnly(bandwidth))
			return 0;
		try {
			return Integer.parseInt(bandwidth);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Index of the video track whose bandwidth is nearest to the given one; tracks without a
	 * numeric bandwidth, such as "auto", are skipped. Returns -1 when there is no such track.
	 */
	public static final int findClosestBandwidthIndex(PlayerTrackInfo[] tracks, int bandwidth) {
		int index = UNDEFINED;
		long minDiff = Long.MAX_VALUE;
		if (tracks != null) {
			for (int i = 0; i < tracks.length; i++) {
				PlayerTrackInfo track = tracks[i];
				if (track == null || track.getTrackType() != PlayerTrackInfo.MEDIA_TRACK_TYPE_VIDEO)
					continue;
				int trackBandwidth = getBandwidthInt(track.getBandwidth());
				if (trackBandwidth <= 0)
					continue;
				long diff = Math.abs((long) trackBandwidth - bandwidth);
				if (diff < minDiff) {
					minDiff = diff;
					index = i;
				}
			}
		}
		return index;
	}

	/**
	 * Hides the view and registers the callback again, so the surface is destroyed and created
	 * anew; runs on the UI thread.
	 */
	public static final void recreateSurfaceHolder(Activity activity, final SurfaceView view, final SurfaceHolder.Callback callback) {
		if (activity != null && view != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SurfaceHolder holder = view.getHolder();
					view.setVisibility(View.INVISIBLE);
					holder.removeCallback(callback);
					holder.addCallback(callback);
					view.setVisibility(View.VISIBLE);
				}
			});
		}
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
        // The plus sign is written as is; the query builder encodes it as %2B so it is not read
        // back as a space. For example, an offset of +3h gives "...T12:00:00+03:00" and -5h30
        // gives "-05:30".
        return String.format("%s%s%02d:%02d", tm.format("%Y-%m-%dT%H:%M:%S"), (tm.gmtoff < 0) ? "-" : "+", tmz / 60, tmz % 60);
    }

}
