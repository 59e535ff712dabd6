/*
 * Wraps an Android MediaPlayer for native code: native code drives playback through the protected
 * methods, and player events come back through native callbacks keyed by the integer handle given
 * at construction. The MediaPlayer is created lazily by player(), and the constructor at once
 * registers one Listener for all seven event types on it. After release() both the player
 * reference and the handle are cleared, so late events are dropped by the listeners' guards, while
 * a further control call would build a fresh MediaPlayer that has no Listener registered.
 */
package com.velsarix;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

@SuppressWarnings("unused")
public class MediaPlayerBridge {

    private static final String TAG = "MediaPlayerBridge";

    /**
     * Handle of the native peer; zero means detached, and every listener callback checks it before
     * calling into native code.
     */
    private int mNativePtr = 0;
    private MediaPlayer mPlayer;
    private Listener mListener;

    protected MediaPlayerBridge(int nativeMediaPlayer) {

        Log.v(TAG, "MediaPlayerBridge");

        mNativePtr = nativeMediaPlayer;
        // Calling player() here creates the MediaPlayer so the Listener can register on it before
        // any other method runs.
        mListener = new Listener(player());
    }

    protected void setSurface(Surface surface) {
        player().setSurface(surface);
    }

    /**
     * Blocks until the player is prepared; a wrong player state or an unreadable source is logged
     * and turned into false, so native code gets a boolean rather than an exception.
     */
    protected boolean prepare() {

        boolean result = false;

        try {
            player().prepare();
            result = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Unable to prepare MediaPlayer.", e);
        } catch (IOException e) {
            Log.e(TAG, "Unable to prepare MediaPlayer.", e);
        }

        return result;
    }

    /**
     * True only means preparation has started; completion arrives later through onPrepared, and an
     * IllegalStateException gives false.
     */
    protected boolean prepareAsync() {

        boolean result = false;

        try {
            player().prepareAsync();
            result = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Unable to prepare MediaPlayer.", e);
        }

        return result;
    }

    protected boolean isPlaying() {
        return player().isPlaying();
    }

    protected int getCurrentPosition() {
        return player().getCurrentPosition();
    }

    protected int getDuration() {
        return player().getDuration();
    }

    /**
     * Clearing the reference and the handle makes every listener guard ignore any event still
     * queued after release.
     */
    protected void release() {
        player().release();

        mPlayer = null;
        mNativePtr = 0;
    }

    protected void reset() {
        player().reset();
    }

    protected void setVolume(float leftVolume, float rightVolume) {
        player().setVolume(leftVolume, rightVolume);
    }

    protected void setLooping(boolean looping) {
        player().setLooping(looping);
    }

    protected void start() {
        player().start();
    }

    protected void stop() {
        player().stop();
    }

    protected void pause() {
        player().pause();
    }

    protected void seekTo(int msec) throws IllegalStateException {
        player().seekTo(msec);
    }

    /**
     * Unlike prepare(), exceptions are not caught here and reach the caller.
     */
    protected void setDataSource(String path) throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        player().setDataSource(path);
    }

    /**
     * Lazily creates the player; every control method goes through here instead of dereferencing
     * mPlayer directly.
     */
    private MediaPlayer player() {
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        return mPlayer;
    }

    /**
     * An inner class so each callback reads the outer mPlayer and mNativePtr at event time rather
     * than values captured at registration.
     */
    private class Listener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        protected Listener(MediaPlayer player) {
            player.setOnBufferingUpdateListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnPreparedListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnVideoSizeChangedListener(this);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            if (mPlayer == null || mNativePtr == 0) {
                return false;
            }

            nativeOnError(mNativePtr, what, extra);
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (mPlayer == null || mNativePtr == 0) {
                return false;
            }

            nativeOnInfo(mNativePtr, what, extra);

            return false;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

            if (mPlayer == null || mNativePtr == 0) {
                return;
            }

            nativeOnVideoSizeChanged(mNativePtr, width, height);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {

            if (mPlayer == null || mNativePtr == 0) {
                return;
            }

            nativeOnSeekComplete(mNativePtr);
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {

            if (mPlayer == null || mNativePtr == 0) {
                return;
            }

            nativeOnBufferingUpdate(mNativePtr, percent);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {

            if (mPlayer == null || mNativePtr == 0) {
                return;
            }

            nativeOnPlaybackComplete(mNativePtr);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {

            if (mPlayer == null || mNativePtr == 0) {
                return;
            }

            nativeOnPrepared(mNativePtr);
        }

        /**
         * Each native receiver takes the handle first so native code can find its peer object.
         */
        private native void nativeOnPrepared(int nativeMediaPlayerBridge);

        private native void nativeOnSeekComplete(int nativeMediaPlayerBridge);

        private native void nativeOnPlaybackComplete(int nativeMediaPlayerBridge);

        private native void nativeOnBufferingUpdate(int nativeMediaPlayerBridge, int percent);

        private native void nativeOnVideoSizeChanged(int nativeMediaPlayerBridge, int width,
                int height);

        private native void nativeOnError(int nativeMediaPlayerBridge, int what, int extra);

        private native void nativeOnInfo(int nativeMediaPlayerBridge, int what, int extra);

    }
}
