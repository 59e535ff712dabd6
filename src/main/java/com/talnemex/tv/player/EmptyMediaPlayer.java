/*
 * Supplies a player whose every operation is a no-op. The subclass overrides only createNewPlayer,
 * and the IMediaPlayer it returns ignores all arguments, including the data source, and answers
 * each query with a fixed value. Callers that hold the base class can still drive it through the
 * usual prepare, start and release calls, and no decoding, surface or listener work takes place.
 */
package com.talnemex.tv.player;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.IOException;

public class EmptyMediaPlayer extends TalneMexMediaPlayer {

    /**
     * The data source argument is ignored, and each call builds a fresh anonymous player with no
     * state, so nothing carries over between instances.
     */
    @Override
    protected IMediaPlayer createNewPlayer(String mDataSource) throws IOException, IllegalStateException {
        return new IMediaPlayer() {

            @Override
            public void release() {
            }

            // Returns at once without preparing anything, for both prepare and prepareAsync. The
            // prepared listener is discarded below, so this object never sends a prepared
            // callback.
            @Override
            public void prepare() throws IllegalStateException, IOException {
            }

            @Override
            public void prepareAsync() throws IllegalStateException, IOException {
            }

            @Override
            public void pause() throws IllegalStateException {
            }

            @Override
            public void start() throws IllegalStateException {
            }

            // Stays false even after start, because no state is kept.
            @Override
            public boolean isPlaying() {
                return false;
            }

            @Override
            public void reset() {
            }

            @Override
            public void stop() throws IllegalStateException {
            }

            @Override
            public void setVolume(float leftVolume, float rightVolume) {
            }

            // The position is dropped, and getCurrentPosition still reports 0 afterwards.
            @Override
            public void seekTo(int msec) throws IllegalStateException {
            }

            // Neither overload stores the source or throws any of the declared exceptions.
            @Override
            public void setDataSource(String pathOrUrl) throws IllegalStateException, IOException,
                    IllegalArgumentException, SecurityException {
            }

            @Override
            public void setDataSource(FileDescriptor fileDescriptor) throws IllegalStateException, IOException,
                    IllegalArgumentException, SecurityException {
            }

            @Override
            public void setSurface(Surface surface) {
            }

            @Override
            public void setScreenOnWhilePlaying(boolean screenOn) {
            }

            @Override
            public void setAudioStreamType(int streamtype) {
            }

            @Override
            public void setVideoScalingMode(int videoScalingMode) {
            }

            // Each listener setter drops its argument, so this object never calls back for size
            // changes, preparation, completion, seeks, buffering, errors or info.
            @Override
            public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
            }

            @Override
            public void setOnPreparedListener(OnPreparedListener l) {
            }

            @Override
            public void setOnCompletionListener(OnCompletionListener l) {
            }

            @Override
            public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
            }

            @Override
            public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
            }

            @Override
            public void setOnErrorListener(OnErrorListener l) {
            }

            @Override
            public void setOnInfoListener(OnInfoListener l) {
            }

            @Override
            public void setDisplay(SurfaceHolder sh) {
            }

            @Override
            public void setLooping(boolean looping) {
            }

            // Returns false and leaves the view untouched.
            @Override
            public boolean setSurfaceView(SurfaceView surfaceView) {
                return false;
            }

            @Override
            public int getPlayerType() {
                return 0;
            }

            @Override
            public String getID(Context context) throws IllegalStateException, SecurityException {
                // Yields null, so callers of getID must handle a null identifier.
                return null;
            }

            @Override
            public PlayerTrackInfo[] getTracks() throws IllegalStateException {
                // Nothing is decoded, so there are no tracks.
                return new PlayerTrackInfo[0];
            }

            @Override
            public void selectPlayerTrack(int index) throws IllegalStateException {
            }

            @Override
            public void setDataSourceSeek(String path, int msec) throws IllegalStateException, IOException,
                    IllegalArgumentException, SecurityException {
            }

            @Override
            public void setStatistic(boolean ns) {
            }

            // Unlike getTracks, which gives an empty array, this returns null, so callers need a
            // null check before they read the statistics.
            @Override
            public String[] getStatistic() {
                return null;
            }

            // Position and duration are both 0, so callers that divide position by duration must
            // guard against the zero duration.
            @Override
            public int getCurrentPosition() {
                return 0;
            }

            @Override
            public int getDuration() {
                return 0;
            }
        };
    }
}
