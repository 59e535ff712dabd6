/*
 * Holds shared settings for a native media player layer: a static external interface that reports
 * the active player type and receives log and statistic callbacks, a static audio post-processing
 * hook, a one-shot notification string and a statistics collector. The player type read from the
 * interface drives getPlayerName and the static isOMX, isVLC and isAND checks, which
 * MediaPlayerNativeException also uses to pick its classes. The interface and audio hook are
 * static, so setting either one through any instance or through setAudio affects every instance.
 * Until setInterface is called, a no-op interface reports the system type, and all three checks
 * return false.
 */
package com.velsarix;

import android.graphics.Point;
import android.os.Message;
import android.os.Parcel;

public class MediaPlayerNativeCommon {

    /**
     * Starts as the no-op implementation, so the static type checks have an interface to query
     * before setInterface is called.
     */
    private static IMediaPlayerNativeExternal mInterface = new MediaPlayerInterfaceEmpty();
    private static IMediaPlayerNativeAudio mAudioPostprocess = null;
    /**
     * Written by setNotifyMsg and cleared by getNotifyMsg, both synchronized on this instance.
     */
    private String mNotifyMsg = null;
    private MediaPlayerNativeStatistic mStatistic = new MediaPlayerNativeStatistic();

    public static final int MEDIA_PLAYER_NATIVE_TYPE_SYSTEM = 0;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_OMX = 1;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC = 2;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO = 3;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_V_STAGEFRIGHT = 4;
    public static final int MEDIA_PLAYER_NATIVE_TYPE_ANDROID = 5;

    /**
     * MediaPlayerNativeException.failure reads codes at or below this value as audio decoder
     * errors, each being this offset plus the decoder code.
     */
    public static final int MEDIA_PLAYER_NATIVE_AUDIO_ERROR_OFFSET = -1000;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_GENERAL = -1;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_EXCEPTION = -2;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_TIMEOUT = -3;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_CONFIG_ERROR = -4;
    public static final int MEDIA_PLAYER_NATIVE_DECODER_DIED = -50;

    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_UNKNOWN = 0;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_CENC = 1;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_WV = 2;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_PR = 3;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_VMX = 4;
    public static final int MEDIA_PLAYER_NATIVE_DRM_TYPE_MA = 5;
    public static final int MEDIA_PLAYER_NATIVE_DRM_UNSUPPORTED = 10;

    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_PROVISION = 1;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_CERTIFICATE = 2;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_CONTENT_NOT_ALLOWED = 3;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_SECURITY = 4;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_SECURITY_ROOT = 5;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_SYSTEM_TIME = 6;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_IO = 7;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_OFFLINE_IO = 8;
    public static final int MEDIA_PLAYER_NATIVE_DRM_ERROR_NETWORK_IO = 9;

    public static final int MEDIA_ERROR_DRM_DEVICE_PROVISIONING = -2001;
    public static final int MEDIA_ERROR_DRM_DEVICE_NOT_SECURED = -2002;
    public static final int MEDIA_ERROR_DRM_CONTENT_NOT_ALLOWED = -2003;

    public static final int MEDIA_INFO_BANDWIDTH_PLAYBACK = -1101;
    /**
     * For MEDIA_INFO_PLAYBACK_STATISTIC, MediaPlayerNativeStatistic.push queues a playback string,
     * and for this code it reloads its QOS snapshot; any other code only recycles the parcel.
     */
    public static final int MEDIA_INFO_QOS = -1103;
    public static final int MEDIA_INFO_PLAYBACK_STATISTIC = -1104;
    @SuppressWarnings("unused")
    public static final int MEDIA_INFO_STORAGE_PROGRESS = -1200;
    public static final int MEDIA_INFO_DEVICE_DECODER_SUCCESS = -1300;
    public static final int MEDIA_INFO_DEVICE_DECODER_LAGGING = -1301;
    public static final int MEDIA_INFO_NEED_RESTART = -1400;

    public static void setAudio(IMediaPlayerNativeAudio audio) {
        mAudioPostprocess = audio;
    }

    /**
     * Reads one string from the message's Parcel at its current data position and stores it for
     * getNotifyMsg. A non-Parcel obj leaves the stored text unchanged, and so does a null message
     * or any failure during the read, since these are caught and dropped.
     */
    public synchronized void setNotifyMsg(Message msg) {
        try {
            if (msg.obj != null && msg.obj instanceof Parcel) {
                final Parcel str = (Parcel) msg.obj;
                setNotifyMsg(str.readString());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the pending text once and clears it, so a second call returns null until
     * setNotifyMsg stores a new one; the copy is made inside the lock.
     */
    public synchronized String getNotifyMsg() {
        String str = null;
        if (mNotifyMsg != null) {
            str = new String(mNotifyMsg);
            mNotifyMsg = null;
        }
        return str;
    }

    public MediaPlayerNativeStatistic getStatistic() {
        return mStatistic;
    }

    /**
     * Writes the static field, so the new interface takes effect for every instance and for the
     * static type checks.
     */
    public void setInterface(IMediaPlayerNativeExternal i) {
        mInterface = i;
    }

    public final IMediaPlayerNativeExternal getInterface() {
        return mInterface;
    }

    public final IMediaPlayerNativeAudio getAudio() {
        return mAudioPostprocess;
    }

    /**
     * Maps the interface's player type to a short label; for example, type 3 gives
     * "media_codec_with_audio", and any type outside 0 to 5 gives an empty string.
     */
    public final String getPlayerName() {
        int type = mInterface.getPlayerType();
        String name;

        if (type == MEDIA_PLAYER_NATIVE_TYPE_SYSTEM) {
            name = "system";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_OMX) {
            name = "omx";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC) {
            name = "media_codec";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO) {
            name = "media_codec_with_audio";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_V_STAGEFRIGHT) {
            name = "stagefright";
        } else if (type == MEDIA_PLAYER_NATIVE_TYPE_ANDROID) {
            name = "android";
        } else {
            name = "";
        }

        return name;
    }

    public static boolean isOMX() {
        return (mInterface.getPlayerType() == MEDIA_PLAYER_NATIVE_TYPE_OMX);
    }

    /**
     * True for any of the types 2, 3 and 4, so the media codec, media codec with audio and
     * stagefright players are all treated alike by callers of this check.
     */
    public static boolean isVLC() {
        int type = mInterface.getPlayerType();
        return (
                type == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC ||
                        type == MEDIA_PLAYER_NATIVE_TYPE_V_MEDIA_CODEC_AUDIO ||
                        type == MEDIA_PLAYER_NATIVE_TYPE_V_STAGEFRIGHT
        );
    }

    public static boolean isAND() {
        return (mInterface.getPlayerType() == MEDIA_PLAYER_NATIVE_TYPE_ANDROID);
    }

    private void setNotifyMsg(String msg) {
        mNotifyMsg = msg;
    }

    /**
     * Default interface used until setInterface runs: it reports the system type, no storages and
     * a zero display size, turns logging and preview off, and ignores log and statistic callbacks.
     */
    @SuppressWarnings("unused")
    static class MediaPlayerInterfaceEmpty implements IMediaPlayerNativeExternal {
        @Override
        public int getPlayerType() {
            return MEDIA_PLAYER_NATIVE_TYPE_SYSTEM;
        }

        @Override
        public Object[] storages() {
            return new Object[0];
        }

        @Override
        public Point displaySize() {
            return new Point();
        }

        @Override
        public boolean isLogEnable() {
            return false;
        }

        @Override
        public boolean isPreview() {
            return false;
        }

        @Override
        public void OnLog(int prio, String tag, String message) {
        }

        @Override
        public void OnStatistic(MediaPlayerNativeStatistic.QOSStatistic stat) {
        }
    }
}
