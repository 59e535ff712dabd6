/*
 * Decides which player choices the settings screen offers and which one is selected. It combines
 * string-array and boolean resources with a player-info Bundle whose "available_players" list
 * filters and orders the players. setupPlayersPreferences trims the ListPreference to
 * getPlayersAvailable, maps legacy stored values, replaces an empty or invalid selection with
 * getDefaultPlayer and refreshes the summary. setPlayerType turns a player code and a decoder code
 * into the numeric pair passed to PlayerUtils, and getDefaultExtras supplies a fallback info
 * Bundle.
 */
package com.talnemex.tv.player.info;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class PlInfoUtils {

    public static final String KEY_AVAILABLE_PLAYERS = "available_players";
    public static final String KEY_AVAILABLE_DECODERS = "decoder";

    private final static String PLAYER_STANDART_HLS = "standart_hls";
    private final static String PLAYER_STANDART_RTSP = "standart_rtsp";
    private final static String PLAYER_OPENMAX = "extended_openmax";
    private final static String PLAYER_VLC = "extended_vlc";

    private final static String DECODER_MEDIACODEC = "mc";
    private final static String DECODER_STAGEFRIGHT = "sf";
    private final static String DECODER_MEDIACODEC_AUDIO = "mc_audio";

    /**
     * Maps older stored preference values to the current player codes; only
     * convertOldKeyFormatIfNeeded reads it.
     */
    private final static Hashtable<String, String> PLAYERS_COMPAT_TABLE = new Hashtable<String, String>();

    static {
        PLAYERS_COMPAT_TABLE.put("player_type_legacy", PLAYER_STANDART_RTSP);
        PLAYERS_COMPAT_TABLE.put("player_type_standart", PLAYER_STANDART_HLS);
        PLAYERS_COMPAT_TABLE.put("player_type_advanced", PLAYER_OPENMAX);
    }

    /**
     * Runs after the user picks a player: applies the chosen code with the first stored decoder,
     * then shows the new choice as the summary.
     */
    public static void handlePlayerPrefSelect(ListPreference players, Context ctx) {
        String value = players.getValue();
        List<String> decoders = PreferenceUtil.readStringList(ctx.getString(R.string.preferences_decoders));
        // With no stored decoders the empty string is passed, which setPlayerType treats as the
        // plain VLC type 2.
        String decoder = (decoders == null || decoders.isEmpty()) ? "" : decoders.get(0);
        setPlayerType(value, decoder);
        setSelectedPlayerSummary(players);
    }

    public static void setupPlayersPreferences(ApplicationBase app, ListPreference players, PreferenceCategory prefApp) {
        if (players != null && prefApp != null) {
            // Without HLS support the player choice is removed from the category entirely.
            if (!ApiHelper.HLS_SUPPORTED) {
                prefApp.removePreference(players);
            } else { // care about players only if hls is supported
                Bundle playerExtras = app.getPlayerInfo();
                // A missing Bundle is treated as empty, so getPlayersAvailable takes its no-info
                // branch and VLC is excluded.
                if (playerExtras == null) {
                    playerExtras = new Bundle();
                }

                List<String> available = getPlayersAvailable(playerExtras, app);
                keepPlayersInPref(players, available);
                // Conversion must come before the validity check, so a legacy value such as
                // "player_type_advanced" becomes "extended_openmax" and survives if that player is
                // available instead of being replaced by the default.
                convertOldKeyFormatIfNeeded(players);

                if (checkIfSelectionInvalid(players.getValue(), available)) {
                    // Clearing the value lets the next block fill in the default player.
                    players.setValue("");
                }
                if (TextUtils.isEmpty(players.getValue())) {
                    String defPlayer = getDefaultPlayer(playerExtras, available);
                    players.setValue(defPlayer);
                }
                setSelectedPlayerSummary(players);
            }
        }
    }

    /**
     * OpenMAX gives type 1 and second argument 1. VLC gives 2, or 3 with "mc_audio" or 4 with
     * "sf", and second argument 1. RTSP gives 0 and 0. Any other code, including standart_hls or
     * null, gives 0 and 1.
     */
    public static void setPlayerType(String code, String decoder) {
        if (PLAYER_OPENMAX.equals(code)) {
            PlayerUtils.setPlayerTypeAndQuality(1, 1);
        } else if (PLAYER_VLC.equals(code)) {
            int player_type = 2;
            if (DECODER_MEDIACODEC_AUDIO.equals(decoder)) {
                player_type = 3;
            } else if (DECODER_STAGEFRIGHT.equals(decoder)) {
                player_type = 4;
            }
            PlayerUtils.setPlayerTypeAndQuality(player_type, 1);
        } else if (PLAYER_STANDART_RTSP.equals(code)) {
            PlayerUtils.setPlayerTypeAndQuality(0, 0);
        } else {
            PlayerUtils.setPlayerTypeAndQuality(0, 1);
        }
    }


    /**
     * The resource set is narrowed first: no native support removes OpenMAX and VLC, otherwise a
     * DRM-only flag removes both standard players. The result then follows the info list's order,
     * keeping only codes in that set. For example, info ["extended_vlc","standart_hls"] with both
     * allowed returns exactly that list. Repeated codes in the info are kept as repeats.
     */
    public static List<String> getPlayersAvailable(Bundle infoExtras, Context ctx) {
        Resources resources = ctx.getResources();
        String[] values = resources.getStringArray(R.array.preference_player_values);
        HashSet<String> players = new HashSet<String>(values.length);
        for (String v : values) {
            players.add(v.toString());
        }
        boolean nativeForbidden = !resources.getBoolean(R.bool.native_player_supported);
        if (nativeForbidden) {
            players.remove(PLAYER_OPENMAX);
            players.remove(PLAYER_VLC);
        } else {
            boolean only_drm = resources.getBoolean(R.bool.drm_player_only);
            if (only_drm) {
                players.remove(PLAYER_STANDART_HLS);
                players.remove(PLAYER_STANDART_RTSP);
            }
        }
        List<String> infoPlayers = infoExtras.getStringArrayList(KEY_AVAILABLE_PLAYERS);
        List<String> res = new ArrayList<String>(players.size());
        if (infoPlayers != null && infoPlayers.size() > 0) {
            for (String infoPl : infoPlayers) {
                if (players.contains(infoPl)) {
                    res.add(infoPl);
                }
            }
        } else { // if no info or empty - VLC is not allowed
            // Without info, order follows HashSet iteration and is unspecified.
            for (String pl : players) {
                // Substring test against the VLC code; among the codes defined here only
                // extended_vlc matches.
                if (!PLAYER_VLC.contains(pl)) {
                    res.add(pl);
                }
            }
        }
        return res;
    }

    /**
     * Returns the first player named in the info that is also available. With no info,
     * standart_hls is tried. If nothing matches, the first available player is returned, or
     * standart_rtsp when no player is available.
     */
    public static String getDefaultPlayer(Bundle playerInfo, List<String> availablePlayers) {
        List<String> availFromInfo = playerInfo.getStringArrayList(KEY_AVAILABLE_PLAYERS);
        if (availFromInfo == null || availFromInfo.isEmpty()) {
            availFromInfo = new ArrayList<String>();
            availFromInfo.add(PLAYER_STANDART_HLS);
        }
        for (String s : availFromInfo) {
            if (availablePlayers.contains(s)) {
                return s;
            }
        }
        if (!availablePlayers.isEmpty()) {
            return availablePlayers.get(0);
        }
        return PLAYER_STANDART_RTSP;
    }

    /**
     * Falls back to a one-element list ["mc"] when the info has no decoders or an empty list, so
     * callers can always read index 0.
     */
    public static List<String> getDecodersAvailable(Bundle playerInfo) {
        List<String> decoders = playerInfo.getStringArrayList(KEY_AVAILABLE_DECODERS);
        if (decoders == null || decoders.isEmpty()) {
            decoders = new ArrayList<String>(1);
            decoders.add(DECODER_MEDIACODEC);
        }
        return decoders;
    }

    public static boolean checkIfSelectionInvalid(String selectedPlayer, List<String> available) {
        // Null, empty or not-offered selections all count as invalid.
        return TextUtils.isEmpty(selectedPlayer) || !available.contains(selectedPlayer);
    }

    public static boolean isNativePlayerSupported(Bundle extras, Context ctx) {
        List<String> available = getPlayersAvailable(extras, ctx);
        // True when either native player survives the resource and info filtering.
        return available.contains(PLAYER_OPENMAX) || available.contains(PLAYER_VLC);
    }

    public static boolean isNativeSupported() {
        // The default extras list OpenMAX, HLS and RTSP but not VLC, so the answer rests on
        // whether resources allow OpenMAX.
        return isNativePlayerSupported(getDefaultExtras(), ApplicationBase.getInstance());
    }

    /**
     * Rebuilds entries and values together, keeping the preference's own order rather than the
     * order of playersToKeep. Entries are indexed by the value's position, so both arrays must
     * line up.
     */
    private static void keepPlayersInPref(ListPreference players, List<String> playersToKeep) {
        CharSequence[] entries = players.getEntries();
        CharSequence[] entryValues = players.getEntryValues();
        List<CharSequence> entriesList = new ArrayList<CharSequence>(entries.length);
        List<CharSequence> entryValuesList = new ArrayList<CharSequence>(entryValues.length);

        HashSet<String> keep = new HashSet<String>(playersToKeep.size());
        for (String pl : playersToKeep) {
            keep.add(pl);
        }

        int pos = 0;
        for (CharSequence pl : entryValues) {
            if (keep.contains(pl)) {
                entryValuesList.add(pl);
                entriesList.add(entries[pos]);
            }
            pos++;
        }

        players.setEntries(entriesList.toArray(new CharSequence[entriesList.size()]));
        players.setEntryValues(entryValuesList.toArray(new CharSequence[entryValuesList.size()]));
    }

    private static void setSelectedPlayerSummary(ListPreference players) {
        CharSequence[] entries = players.getEntries();
        // findIndexOfValue gives -1 for an unknown value; the bounds check then leaves the old
        // summary unchanged.
        int index = players.findIndexOfValue(players.getValue());
        if (index < entries.length && index >= 0) {
            String summary = entries[index].toString();
            players.setSummary(summary);
        }
    }

    private static void convertOldKeyFormatIfNeeded(ListPreference players) {
        String value = players.getValue();
        if (!TextUtils.isEmpty(value)) {
            // Values absent from the table yield null and are left as they are.
            String newValue = PLAYERS_COMPAT_TABLE.get(value);
            if (!TextUtils.isEmpty(newValue)) {
                players.setValue(newValue);
            }
        }
    }

    /**
     * Only VLC (2) and OpenMAX (1) get non-zero codes; every other default, including the RTSP
     * fallback, yields 0. Decoder variants are not considered here.
     */
    public static int getDefaultPlayerCode(Bundle playerInfo, Context ctx) {
        List<String> available = getPlayersAvailable(playerInfo, ctx);
        String def = getDefaultPlayer(playerInfo, available);
        int res = 0;
        if (PLAYER_VLC.equals(def)) {
            res = 2;
        } else if (PLAYER_OPENMAX.equals(def)) {
            res = 1;
        }
        return res;
    }

    /**
     * Builds a new Bundle on each call. Because OpenMAX is listed first, getDefaultPlayer picks it
     * whenever it is available.
     */
    public static Bundle getDefaultExtras() {
        ArrayList<String> res = new ArrayList<String>(3);
        res.add(PLAYER_OPENMAX);
        res.add(PLAYER_STANDART_HLS);
        res.add(PLAYER_STANDART_RTSP);
        Bundle extras = new Bundle();
        extras.putStringArrayList(KEY_AVAILABLE_PLAYERS, res);
        return extras;
    }
}
