/*
 * Stand-in for the vendor's JNI player com.velsarix.MediaPlayerNative, whose library is not
 * available. It keeps the vendor API that the app calls and does the work with the framework
 * android.media.MediaPlayer. The framework player has no offline download storage, no HLS
 * variant selection and no playback statistics, so those calls report nothing stored, leave the
 * variant to the framework and produce no statistics.
 */
package com.velsarix;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

public class MediaPlayerNative {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayerNative mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayerNative mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayerNative mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayerNative mp, int percent);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayerNative mp, int width, int height);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayerNative mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayerNative mp, int what, int extra);
    }

    public interface OnSubtitleListener {
        void onSubtitle(String text);
    }

    /**
     * One track of the current stream.
     */
    public static class TrackInfo {
        private final int mTrackType;
        private final boolean mPlayback;
        private final int mBitrate;
        private final String mResolution;
        private final String mName;
        private final String mLanguage;
        private final String mCodecs;

        TrackInfo(MediaPlayer.TrackInfo info, boolean playback) {
            mTrackType = info.getTrackType();
            mPlayback = playback;
            mLanguage = info.getLanguage();

            final MediaFormat format = info.getFormat();
            String mime = null;
            int bitrate = 0;
            String resolution = null;
            if (format != null) {
                if (format.containsKey(MediaFormat.KEY_MIME)) {
                    mime = format.getString(MediaFormat.KEY_MIME);
                }
                if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                }
                if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                    resolution = format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT);
                }
            }
            mName = mime;
            mCodecs = mime;
            mBitrate = bitrate;
            mResolution = resolution;
        }

        public int getTrackType() {
            return mTrackType;
        }

        public boolean isPlayback() {
            return mPlayback;
        }

        /**
         * The framework player gives no variant bandwidth, so the declared bitrate is used; "0"
         * when it is unknown.
         */
        public String getBandwidth() {
            return String.valueOf(mBitrate);
        }

        /**
         * @return "WIDTHxHEIGHT", or null when the track has no size
         */
        public String getResolution() {
            return mResolution;
        }

        /**
         * Size of a stored track; nothing is stored, so it is unknown.
         */
        public String getSize() {
            return null;
        }

        public String getName() {
            return mName;
        }

        public String getLanguage() {
            return mLanguage;
        }

        public String getCodecs() {
            return mCodecs;
        }

        public int getBitrate() {
            return mBitrate;
        }
    }

    /**
     * One stored (downloaded) content item.
     */
    public static class StorageInfo {
        public String mId;
        public int mDuration;
        public double mExpirationDate;
    }

    private final MediaPlayerNativeCommon mCommon = new MediaPlayerNativeCommon();
    private final Listener mListener = new Listener();
    private MediaPlayer mPlayer;
    private Context mContext;

    private boolean mPrepared;
    /**
     * Start position to seek to once prepared, or -1.
     */
    private int mSeekTo = -1;
    /**
     * Audio language to select once prepared, or null.
     */
    private String mLanguage;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnSubtitleListener mOnSubtitleListener;

    public MediaPlayerNativeCommon getCommon() {
        return mCommon;
    }

    /**
     * The device id used for content protection: the Android id of the device.
     */
    public String getContentAuthoritySystemId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean setContext(Context context) {
        mContext = context;
        return context != null;
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        clearSelection();
        player().setDataSource(fd);
    }

    /**
     * Sets the source; the start position (when above 0) and the audio language are applied once
     * the stream is prepared. The framework player has no use for the source id.
     */
    public void setDataSourceAndSelect(String src, int seekMs, String lang, String sourceId) throws IOException {
        clearSelection();
        mSeekTo = seekMs;
        mLanguage = TextUtils.isEmpty(lang) ? null : lang;
        if (mContext != null) {
            player().setDataSource(mContext, Uri.parse(src));
        } else {
            player().setDataSource(src);
        }
    }

    /**
     * Nothing is stored offline, so the source is played like any other.
     */
    public void setDataSourceStorage(String uri, String id) throws IOException {
        setDataSourceAndSelect(uri, -1, null, id);
    }

    public void prepare() throws IOException {
        player().prepare();
    }

    public void prepareAsync() {
        player().prepareAsync();
    }

    public void prepareAcyncStorage() {
        prepareAsync();
    }

    public void start() {
        player().start();
    }

    public void stop() {
        mPrepared = false;
        player().stop();
    }

    public void pause() {
        player().pause();
    }

    public void reset() {
        clearSelection();
        if (mPlayer != null) {
            mPlayer.reset();
        }
    }

    public void release() {
        clearSelection();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void seekTo(int msec) {
        player().seekTo(msec);
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return player().getCurrentPosition();
    }

    public int getDuration() {
        return player().getDuration();
    }

    /**
     * The decoder type is the one the host selects through the interface of getCommon().
     */
    public int getPlayerType() {
        return mCommon.getInterface().getPlayerType();
    }

    public void setDisplay(SurfaceHolder holder) {
        player().setDisplay(holder);
    }

    public void setSurface(Surface surface) {
        player().setSurface(surface);
    }

    public boolean setSurfaceView(SurfaceView view) {
        player().setDisplay(view == null ? null : view.getHolder());
        return true;
    }

    /**
     * The framework player scales its output to the surface itself, so the size is not needed.
     */
    public void setSurfaceSize(int width, int height) {
    }

    /**
     * The framework player follows surface changes itself.
     */
    public void onSurfaceChanged() {
    }

    public void setLooping(boolean looping) {
        player().setLooping(looping);
    }

    public void setVolume(float left, float right) {
        player().setVolume(left, right);
    }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        player().setAudioStreamType(streamType);
    }

    public void setVideoScalingMode(int mode) {
        player().setVideoScalingMode(mode);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player().setScreenOnWhilePlaying(screenOn);
    }

    /**
     * The framework player produces no playback statistics, so getCommon().getStatistic() stays
     * empty whether or not they are enabled.
     */
    public void setStatistic(boolean enable) {
    }

    /**
     * The framework player chooses the stream variant itself; a bandwidth cannot be forced.
     */
    public void setBandwidth(int bandwidth) {
    }

    /**
     * Selects the audio track of that language now if the stream is prepared, otherwise once it
     * is.
     */
    public void setLanguage(String lang) {
        mLanguage = TextUtils.isEmpty(lang) ? null : lang;
        if (mPrepared && mLanguage != null) {
            selectLanguage();
        }
    }

    /**
     * @return tracks of the prepared stream; empty before it is prepared
     */
    public TrackInfo[] getTracks() {
        if (mPlayer == null || !mPrepared) {
            return new TrackInfo[0];
        }
        final MediaPlayer.TrackInfo[] infos = mPlayer.getTrackInfo();
        final int selectedVideo = mPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
        final int selectedAudio = mPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        final TrackInfo[] tracks = new TrackInfo[infos.length];
        for (int i = 0; i < infos.length; i++) {
            tracks[i] = new TrackInfo(infos[i], i == selectedVideo || i == selectedAudio);
        }
        return tracks;
    }

    /**
     * Nothing is stored offline, so there are no stored tracks for any id.
     */
    public StorageInfo[] getStorageTracks(String id) {
        return new StorageInfo[0];
    }

    /**
     * No offline storage exists, so there is no storage to choose.
     */
    public void setStorage(int storage) {
    }

    /**
     * Downloads are not possible with the framework player; the error listener is told so.
     */
    public void saveStorage(int from) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(MediaPlayerNative.this,
                            MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                }
            }
        });
    }

    /**
     * Nothing is stored, so there is nothing to remove.
     */
    public void removeStorage(String id) {
    }

    public boolean isExistDownload(String id) {
        return false;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnSubtitleListener(OnSubtitleListener listener) {
        mOnSubtitleListener = listener;
    }

    /**
     * Created on first use, with every framework callback routed to the listeners of this player.
     */
    private MediaPlayer player() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(mListener);
            mPlayer.setOnCompletionListener(mListener);
            mPlayer.setOnSeekCompleteListener(mListener);
            mPlayer.setOnBufferingUpdateListener(mListener);
            mPlayer.setOnVideoSizeChangedListener(mListener);
            mPlayer.setOnErrorListener(mListener);
            mPlayer.setOnInfoListener(mListener);
            mPlayer.setOnTimedTextListener(mListener);
        }
        return mPlayer;
    }

    private void clearSelection() {
        mPrepared = false;
        mSeekTo = -1;
        mLanguage = null;
    }

    private void selectLanguage() {
        final MediaPlayer.TrackInfo[] infos = mPlayer.getTrackInfo();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO
                    && mLanguage.equals(infos[i].getLanguage())) {
                mPlayer.selectTrack(i);
                break;
            }
        }
    }

    private class Listener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnTimedTextListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;
            if (mLanguage != null) {
                selectLanguage();
            }
            if (mSeekTo > 0) {
                mp.seekTo(mSeekTo);
            }
            mSeekTo = -1;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(MediaPlayerNative.this);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(MediaPlayerNative.this);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(MediaPlayerNative.this);
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(MediaPlayerNative.this, percent);
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(MediaPlayerNative.this, width, height);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mPrepared = false;
            return mOnErrorListener != null && mOnErrorListener.onError(MediaPlayerNative.this, what, extra);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return mOnInfoListener != null && mOnInfoListener.onInfo(MediaPlayerNative.this, what, extra);
        }

        @Override
        public void onTimedText(MediaPlayer mp, TimedText text) {
            if (mOnSubtitleListener != null) {
                mOnSubtitleListener.onSubtitle(text != null ? text.getText() : null);
            }
        }
    }
}
