/*
 * Reads and writes app settings in SharedPreferences through static calls, building keys by
 * joining fixed prefixes or suffixes to ids: ETags, per-category video ids, per-item audio tracks,
 * cookies, a switcher selection path and string lists. Playback positions and durations go to a
 * separate preferences file, while everything else uses the application's main preferences. Each
 * write commits synchronously. Readers fall back to the given default when the key is empty or the
 * stored value has another type.
 */
package com.talnemex.utils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.cookie.Cookie;

public class PreferenceUtil {

	/**
	 * Prefix for the video id saved per category, so category "42" is stored under "catId_42".
	 */
	public static final String VIDEO_ID_FOR_CAT = "catId_";

	private static final String ETAG = "ETAG_";
	/**
	 * Suffixes appended to an item id in the positions file, so item "abc" keeps "abc_position"
	 * and "abc_duration".
	 */
	private static final String POSITION = "_position";
	private static final String DURATION = "_duration";
	private static final String AUDIO_TRACK_INDEX = "_audio_track_index";
	private static final String BANDWIDTH_INDEX = "_bandwidth_index";
	private static final String BANDWIDTH_VALUE = "_bandwidth_value";
	/**
	 * A list saved under key "h" with two entries is stored as "h_size" = 2, then "h_0" and "h_1".
	 */
	private static final String LIST_SIZE = "_size";
	private static final String LIST_ITEM = "_";
	private static final String SWITCHER_DEEP = "switcher_deep";
	/**
	 * Each level of the switcher path is stored as this prefix plus its index, and the level count
	 * is stored under SWITCHER_DEEP.
	 */
	private static final String SWITCHER_PATH = "switcher_path_";
	private static final String HLS_ENABLED = "hls_enabled";

	/**
	 * Filled lazily by getSharedPrefs and getSharedPrefsVodPos, and the main one comes from the
	 * same ApplicationBase call that other methods make directly.
	 */
	private static SharedPreferences mShared;
	private static SharedPreferences mSharedVodsPositions;

	/**
	 * Returns an empty string when no ETag was saved for this key.
	 */
	public static String getETag(final String key) {
		return getString(ETAG + key);
	}

	public static void setETag(final String key, final String ETag) {
		PreferenceUtil.setString(ETAG + key, ETag);
	}

	public static String getString(final String key) {
		return PreferenceUtil.getString(key, "");
	}

	public static String getString(final String key, final String defaultValue) {
		// If the key holds another type, the ClassCastException leaves ret at the default, and an
		// empty key skips the lookup entirely.
		String ret = defaultValue;
		try {
			ret = !TextUtils.isEmpty(key) ? ApplicationBase.getInstance().getSharedPreferences().getString(key, defaultValue) : defaultValue;
		} catch (final ClassCastException e) {
		}
		return ret;
	}

	public static void setString(final String key, final String value) {
		if (!TextUtils.isEmpty(key)) {
			final Editor editor = ApplicationBase.getInstance().getSharedPreferences().edit();
			// An empty or null value deletes the key rather than storing "", so later reads get
			// their own default back.
			if (TextUtils.isEmpty(value)) {
				editor.remove(key);
			}
			else {
				editor.putString(key, value);
			}
			// commit writes to disk synchronously before returning.
			editor.commit();
		}
	}

	/**
	 * Unlike the two-argument form, this does not check catId, and its default is the empty
	 * string.
	 */
	public static String getVideoForCategory(final String catId) {
		return PreferenceUtil.getString(VIDEO_ID_FOR_CAT + catId);
	}

	public static String getVideoForCategory(final String catId, final String def) {
		return !TextUtils.isEmpty(catId) ? getString(VIDEO_ID_FOR_CAT + catId, def) : def;
	}

	public static void setVideoIdForCategory(final String catId, final String videoId) {
		PreferenceUtil.setString(VIDEO_ID_FOR_CAT + catId, videoId);
	}

	public static void setAudioTrackIndex(final String itemId, final int index) {
		PreferenceUtil.setInt(AUDIO_TRACK_INDEX + itemId, index);
	}

	public static int getAudioTrackIndex(final String itemId) {
		return PreferenceUtil.getInt(AUDIO_TRACK_INDEX + itemId, 0);
	}

	public static void setBandwidthIndex(final int index) {
		PreferenceUtil.setInt(BANDWIDTH_INDEX, index);
	}

	public static int getBandwidthIndex() {
		return PreferenceUtil.getInt(BANDWIDTH_INDEX, 0);
	}

	/**
	 * The bitrate the user chose for video tracks; 0 when none was chosen.
	 */
	public static int getBandwidthValue() {
		return PreferenceUtil.getInt(BANDWIDTH_VALUE, 0);
	}

	public static void setVodPosition(final String itemid, final int position, final int duration) {
		if (!TextUtils.isEmpty(itemid)) {
			// Position and duration are written together in one commit.
			final Editor editor = PreferenceUtil.getSharedPrefsVodPos().edit();
			// save item position
			editor.putInt(itemid + POSITION, position);
			// save its duration
			editor.putInt(itemid + DURATION, duration);
			// commit
			editor.commit();
		}
	}

	public static int[] getVodPosition(final String itemid, final int defaultPosition, final int defaultDuration) {
		// Each slot falls back to its own default independently, and an empty id returns both
		// defaults unchanged.
		int[] res = { defaultPosition, defaultDuration };
		if (!TextUtils.isEmpty(itemid)) {
			final SharedPreferences prefs = PreferenceUtil.getSharedPrefsVodPos();
			res[0] = prefs.getInt(itemid + POSITION, defaultPosition);
			res[1] = prefs.getInt(itemid + DURATION, defaultDuration);
		}
		return res;
	}

	public static void setCookies(String useTag, List<Cookie> cookies) {
		if (!cookies.isEmpty()) {
			// The key is useTag plus only the first cookie's domain, and all cookies are joined
			// under it; an empty list leaves any stored value untouched.
			PreferenceUtil.setString(useTag + cookies.get(0).getDomain(), buildCookieString(cookies));
		}
	}

	public static void clearCookies() {
		SharedPreferences prefs = ApplicationBase.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		Set<String> keys = prefs.getAll().keySet();
		for (String key: keys) {
			// Matches the text anywhere in the key, across the whole main preferences file; the
			// removals are applied together at the commit after the loop.
			if (key.contains("AUTH_COOKIE")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	/**
	 * Joins name=value pairs with ';' and trims the last separator, so cookies a=1 and b=2 give
	 * "a=1;b=2" and an empty list gives "".
	 */
	public static String buildCookieString(List<Cookie> cookies) {
		ArrayList<String> strCookies = new ArrayList<String>();
		for (Cookie cookie : cookies) {
			strCookies.add(cookie.getName() + "=" + cookie.getValue());
		}
		StringBuilder formattedCookie = new StringBuilder();
		for (String cookie : strCookies) {
			formattedCookie.append(cookie).append(';');
		}
		if (formattedCookie.length() > 0) {
			formattedCookie.setLength(formattedCookie.length() - 1);
		}
		return formattedCookie.toString();
	}

	public static String getCookieString(String cookieTag, String defDomain) {
		return PreferenceUtil.getString(cookieTag + defDomain);
	}

	public static void clearVodPosition(final String itemid) {
		// Unlike setVodPosition, this has no empty-id check; it removes both keys in one commit.
		PreferenceUtil.getSharedPrefsVodPos().edit().remove(itemid + POSITION).remove(itemid + DURATION).commit();
	}

	/**
	 * Get progress of an item w/o creating HashMap.
	 *
	 * @return progress,range (0,1)
	 */
	public static float getVodProgress(final String itemid) {
		float progress = 0;
		if (!TextUtils.isEmpty(itemid)) {
			final SharedPreferences prefs = PreferenceUtil.getSharedPrefsVodPos();
			final int position = prefs.getInt(itemid + PreferenceUtil.POSITION, 0);
			final int duration = prefs.getInt(itemid + PreferenceUtil.DURATION, 0);
			// Position 30 and duration 120 give 0.25, while a missing or zero duration gives 0
			// without dividing.
			progress = duration > 0 ? (float) position / duration : 0;
		}
		return progress;
	}

	public static int getInt(final String key, final int defaultValue) {
		int ret = defaultValue;
		try {
			// Same fallback rules as getString.
			ret = !TextUtils.isEmpty(key) ? ApplicationBase.getInstance().getSharedPreferences().getInt(key, defaultValue) : defaultValue;
		} catch (final ClassCastException e) {
		}
		return ret;
	}

	public static void setInt(final String key, final int value) {
		if (!TextUtils.isEmpty(key)) {
			final Editor editor = ApplicationBase.getInstance().getSharedPreferences().edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}

	public static boolean getBool(final String key, final boolean defaultValue) {
		boolean res = defaultValue;
		try {
			// Reads through the cached instance from getSharedPrefs rather than asking
			// ApplicationBase each time.
			res = !TextUtils.isEmpty(key) ? PreferenceUtil.getSharedPrefs().getBoolean(key, defaultValue) : defaultValue;
		} catch (final ClassCastException ex) {
		}
		return res;
	}

	public static void putBool(final String key, final boolean value) {
		if (!TextUtils.isEmpty(key)) {
			final Editor editor = ApplicationBase.getInstance().getSharedPreferences().edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	public static void removeKey(final String key) {
		// No empty-key check here, unlike the setters.
		final Editor editor = ApplicationBase.getInstance().getSharedPreferences().edit();
		editor.remove(key);
		editor.commit();
	}

	public static boolean hasKey(final String key) {
		final SharedPreferences pref = PreferenceUtil.getSharedPrefs();
		return pref.contains(key);
	}

	public static void setLong(final String key, final long value) {
		if (!TextUtils.isEmpty(key)) {
			final Editor editor = ApplicationBase.getInstance().getSharedPreferences().edit();
			editor.putLong(key, value);
			editor.commit();
		}
	}

	public static long getLong(final String key, final long def) {
		long res = def;
		// Catches any Exception, not just ClassCastException, so any failed read yields def.
		try {
			res = !TextUtils.isEmpty(key) ? ApplicationBase.getInstance().getSharedPreferences().getLong(key, def) : def;
		} catch (final Exception ex) {
		}
		return res;
	}

	private static SharedPreferences getSharedPrefs() {
		// Created on first use and reused afterwards.
		if (mShared == null) {
			final ApplicationBase app = ApplicationBase.getInstance();
			mShared = app.getSharedPreferences();
		}
		return mShared;
	}

	private static SharedPreferences getSharedPrefsVodPos() {
		if (mSharedVodsPositions == null) {
			final ApplicationBase app = ApplicationBase.getInstance();
			// Mode 0 is MODE_PRIVATE, and positions live in their own file apart from the main
			// preferences.
			mSharedVodsPositions = app.getSharedPreferences(app.getPackageName() + "_vods_positions", 0);
		}
		return mSharedVodsPositions;
	}

	/**
	 * @return array of selected indexes. Empty if deep = 0.
	 */
	public static int[] getSwitcherSelectionState() {
		final SharedPreferences pref = getSharedPrefs();

		// A depth of 3 reads switcher_path_0 to switcher_path_2, and an index that was never
		// written reads as 0.
		final int deep = pref.getInt(SWITCHER_DEEP, 0);

		final int[] ret = new int[deep];
		for (int i = 0; i < ret.length; ++i) {
			ret[i] = pref.getInt(SWITCHER_PATH + String.valueOf(i), 0);
		}
		return ret;
	}

	public static void setSwitcherSelectionState(final int[] selected) {
		if (selected != null) {
			final SharedPreferences.Editor pref = getSharedPrefs().edit();

			// Depth and all indexes go in one commit; entries past a shorter new depth stay stored
			// but are not read, because reading stops at the depth.
			pref.putInt(SWITCHER_DEEP, selected.length);
			for (int i = 0; i < selected.length; ++i) {
				pref.putInt(SWITCHER_PATH + String.valueOf(i), selected[i]);
			}

			pref.commit();
		}
	}

	/**
	 * Stores the list in order as its size plus one entry per index, in one commit. Entries past a
	 * shorter new size are left in place but never read back.
	 */
	public static void saveStringList(final String key, final List<String> list) {
		if (!TextUtils.isEmpty(key)) {
			final Editor editor = getSharedPrefs().edit();
			final int size = list.size();
			editor.putInt(key + LIST_SIZE, size);
			for (int i = 0; i < size; i++) {
				editor.putString(key + LIST_ITEM + i, list.get(i));
			}
			editor.commit();
		}
	}

	/**
	 * Reads a list stored by saveStringList; empty when none was stored.
	 */
	public static List<String> readStringList(final String key) {
		final int size = getInt(key + LIST_SIZE, 0);
		final List<String> list = new ArrayList<String>(size);
		final SharedPreferences pref = getSharedPrefs();
		for (int i = 0; i < size; i++) {
			// A missing entry is added as null, so the list length matches the stored size.
			list.add(pref.getString(key + LIST_ITEM + i, null));
		}
		return list;
	}

	public static boolean isHlsEnabled() {
		return true;
	}

	public static void setHlsEnabled(boolean enabled) {
		PreferenceUtil.putBool(HLS_ENABLED, enabled);
	}
}
