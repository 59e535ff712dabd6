/*
 * Wraps an inner IMediaPlayer that is created lazily by prepare, prepareAsync or
 * recreateMediaPlayer, and forwards each call to it. Every setting made before the inner player
 * exists (surface, volume, looping, listeners and so on) is kept in a field, and preparePlayer
 * replays these settings onto each new inner player. Most lifecycle calls are reported to
 * mListeners, which also holds mStatesController, so the states controller's checks follow the
 * same events. Inner-player callbacks come back to this object, go to every events listener, and
 * then go to the one client listener. A single-thread scheduled executor runs the start, pause,
 * resume and seek workers one after another; release shuts it down.
 */
package com.talnemex.tv.player;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talnemex.tv.states.IMediaPlayerEventsListener;
import com.talnemex.tv.states.IMediaPlayerStateChangeListener;
import com.talnemex.tv.states.ITalneMexMediaPlayerStatistics;
import com.talnemex.tv.states.MediaPlayerStateMachineAdapter;
import com.talnemex.tv.states.MediaPlayerStatesController;
import com.talnemex.tv.states.SpbMediaPlayerStatisticsAdapter;
import com.talnemex.utils.FileUtil;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implementing the inner player's listener interfaces lets preparePlayer register this object for
 * every callback, so each event passes through mListeners before it reaches the client.
 */
public class TalneMexMediaPlayer implements IMediaPlayer, IMediaPlayerSettings,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnVideoSizeChangedListener,
        SpbMediaPlayerStatisticsAdapter.IMediaPlayerParamsProvider {

    protected static final String HTTP = "http";
    /**
     * Delay in milliseconds that scheduleResume waits before it runs mResumeWorker.
     */
    private static final int RESUME_TIMEOUT = 250;
    /**
     * Fan-out point for lifecycle events; the constructor adds mStatesController to it, and the
     * add methods below add wrapped client listeners.
     */
    protected final MediaPlayerEventsListenersCollector mListeners = new MediaPlayerEventsListenersCollector(this);
    private final MediaPlayerStatesController mStatesController = new MediaPlayerStatesController();
    /**
     * Null until prepare, prepareAsync or recreateMediaPlayer creates it; release sets it back to
     * null, and methods that need it either skip or throw IllegalStateException.
     */
    protected IMediaPlayer mPlayerImpl;
    /**
     * -1 marks "never set"; preparePlayer applies the volume only when mLeftVolume is 0 or more.
     */
    private float mLeftVolume;
    private float mRightVolume;

    protected String mDataSource;
    private int mAudioType;
    private int mScalingMode;
    /**
     * Tri-state flags: -1 unset, 0 false, 1 true; preparePlayer replays a flag only when it is 0
     * or more.
     */
    private int mLooping;
    private int mScreenOn;
    /**
     * Start position for the next setDataSource(); only values above 0 cause a seek, and that
     * branch resets it to -1 once it has been used.
     */
    protected int mSeekTo;

    /**
     * Volatile because seekToAsync writes it on the caller's thread, while mSeekWorker reads and
     * clears it on the executor thread.
     */
    protected volatile int mPlaybackPosition;
    private Surface mSurface;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    private OnVideoSizeChangedListener mVideoSizeChangedListener;
    private OnPreparedListener mPreparedListener;
    protected OnCompletionListener mCompletionListener;
    private OnSeekCompleteListener mSeekCompleteListener;
    private OnBufferingUpdateListener mBufferingUpdateListener;
    protected OnErrorListener mErrorListener;
    private OnInfoListener mInfoListener;

    private Bundle mParams;

    /**
     * Single-threaded, so the workers never overlap and run in the order they were submitted or
     * became due.
     */
    protected final ScheduledExecutorService mExecutor;
    protected final Runnable mPauseWorker;
    protected final Runnable mStartWorker;
    protected final Runnable mResumeWorker;
    protected final Runnable mSeekWorker;

    /**
     * Created on the first setDataSource() call and emptied on each later one, on error and on
     * release; the client's video size callbacks are posted through it.
     */
    protected DelayedActionController mVideoSizeChanged;

    /**
     * Stream kinds this player can play; the Android player plays HLS without DRM.
     */
    protected List<IMediaPlayer.Stream> mSupportedProtocols = new ArrayList<IMediaPlayer.Stream>();

    public boolean isComplete() {
        return mStatesController.isComplete();
    }

    public void setPlaybackPosition(int playbackPosition) {
        mPlaybackPosition = playbackPosition;
    }

    /**
     * Starts every replayable setting at -1 so that preparePlayer leaves the inner player's
     * defaults alone until the client sets a value.
     */
    public TalneMexMediaPlayer() {
        mListeners.addListener(mStatesController);
        mLeftVolume = -1;
        mRightVolume = -1;
        mAudioType = -1;
        mScalingMode = -1;
        mLooping = -1;
        mScreenOn = -1;
        mSeekTo = -1;
        mPlaybackPosition = -1;
        mSupportedProtocols.add(new IMediaPlayer.Stream(IMediaPlayer.StreamType.STREAM_TYPE_HLS, IMediaPlayer.DRMType.DRM_TYPE_NONE));

        mExecutor = Executors.newSingleThreadScheduledExecutor();

        // Pauses only if the inner player is playing and the states controller allows a pause;
        // otherwise the request is dropped. Errors are logged because nothing on the executor
        // thread would catch them.
        mPauseWorker = new Runnable() {

            @Override
            public void run() {
                LogTv.d(this, "m_pauseWorker.run() ", isPlaying(), ",", mStatesController.isReadyForPause());
                try {
                    if (isPlaying() && mStatesController.isReadyForPause()) {
                        pause();
                    }
                } catch (Throwable throwable) {
                    LogTv.e(this, throwable);
                }
            }

        };
        mStartWorker = new Runnable() {

            @Override
            public void run() {
                LogTv.d(this, "m_startPauseWorker.run() ");
                try {
                    start();
                } catch (Throwable throwable) {
                    LogTv.e(this, throwable);
                }
            }

        };
        mResumeWorker = new Runnable() {

            @Override
            public void run() {
                LogTv.d(this, "m_resumeWorker.run()");
                try {
                    start();
                } catch (Throwable throwable) {
                    LogTv.e(this, throwable);
                }
            }
        };

        // Seeks to the pending position, then schedules a start 200 ms later. For example,
        // seekToAsync(30000) leads to seekTo(30000), then start about 200 ms later, and then
        // mPlaybackPosition becomes -1 again.
        mSeekWorker = new Runnable() {
            @Override
            public void run() {
                LogTv.d(this, "m_seekWorker.run() called, m_seekTo = ", mPlaybackPosition);
                try {

                    if (mPlaybackPosition != -1) {
                        seekTo(mPlaybackPosition);
                        mExecutor.schedule(mStartWorker, 200, TimeUnit.MILLISECONDS);
                        // Clearing the position makes any extra queued run of this worker do
                        // nothing.
                        mPlaybackPosition = -1;
                    }
                } catch (Throwable throwable) {
                    LogTv.e(this, throwable);
                }

            }
        };
    }

    @Override
    public void setStatistic(boolean value) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setStatistic(value);
        }

    }

    @Override
    public String[] getStatistic() {
        return mPlayerImpl != null ? mPlayerImpl.getStatistic() : null;
    }

    /**
     * The values are stored even without an inner player, so preparePlayer can apply them later.
     */
    @Override
    public void setVolume(float left, float right) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setVolume(left, right);
        }
        mLeftVolume = left;
        mRightVolume = right;
    }

    /**
     * A plain source clears any pending start position. With no inner player yet, the path is only
     * stored, and preparePlayer applies it once the player is created.
     */
    @Override
    public void setDataSource(String path) throws IllegalStateException,
            IOException, IllegalArgumentException, SecurityException {
        mDataSource = path;
        mSeekTo = -1;
        if (mPlayerImpl != null) {
            setDataSource();
        }
    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IllegalStateException,
            IOException, IllegalArgumentException, SecurityException {

        // Descriptors are not accepted from clients; file: URIs passed as strings are turned into
        // descriptors inside setDataSource().
        throw new IllegalArgumentException();
    }

    @Override
    public void setSurface(Surface surface) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setSurface(surface);
        }
        mSurface = surface;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean value) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setScreenOnWhilePlaying(value);
        }
        mScreenOn = value ? 1 : 0;
    }

    @Override
    public void setAudioStreamType(int value) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setAudioStreamType(value);
        }
        mAudioType = value;
    }

    @Override
    public void setVideoScalingMode(int value) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setVideoScalingMode(value);
        }
        mScalingMode = value;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setDisplay(holder);
        }
        mSurfaceHolder = holder;
    }

    @Override
    public void setLooping(boolean looping) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setLooping(looping);
        }
        mLooping = looping ? 1 : 0;
    }

    /**
     * Same deferral as setDataSource(String), but the start position is kept so the inner player
     * can start at msec when msec is above 0.
     */
    @Override
    public void setDataSourceSeek(String url, int msec) throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        mDataSource = url;
        mSeekTo = msec;
        if (mPlayerImpl != null) {
            setDataSource();
        }
    }

    /**
     * The Android player has no language or source selection, so only the path and the start
     * position are used.
     */
    @Override
    public void setDataSourceAndSelect(String path, int seekToMsec, String language, String sourceId)
            throws IllegalStateException, IOException, IllegalArgumentException, SecurityException {
        setDataSourceSeek(path, seekToMsec);
    }

    @Override
    public boolean setSurfaceView(SurfaceView surface) {
        mSurfaceView = surface;
        // Returns false when no inner player exists yet, but the view is still stored and
        // preparePlayer passes it on later.
        return mPlayerImpl != null ? mPlayerImpl.setSurfaceView(surface) : false;
    }

    @Override
    public String getID(Context context) throws IllegalStateException, SecurityException {
        return null;
    }

    @Override
    public int getCurrentPosition() {
        return mPlayerImpl != null ? mPlayerImpl.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // Returns 0 unless an inner player exists and the states controller says the duration can
        // be read.
        return (mPlayerImpl != null && mStatesController.isReadyForGetDuration()) ? mPlayerImpl.getDuration() : 0;
    }

    /**
     * A null listener is ignored; otherwise the state listener is wrapped in an adapter and added
     * like any other events listener.
     */
    public void addMediaPlayerStateChangeListener(IMediaPlayerStateChangeListener stateListener) {
        if (stateListener != null) {
            addMediaPlayerEventsListener(new MediaPlayerStateMachineAdapter(stateListener));
        }
    }

    public void addMediaPlayerEventsListener(IMediaPlayerEventsListener eventsListener) {
        if (eventsListener != null) {
            mListeners.addListener(eventsListener);
        }
    }

    /**
     * Each call adds one more adapter and keeps the earlier ones; a null listener is ignored.
     */
    public void setMediaPlayerStatisticsListener(ITalneMexMediaPlayerStatistics statisticsListener) {
        if (statisticsListener != null) {
            addMediaPlayerEventsListener(new SpbMediaPlayerStatisticsAdapter(statisticsListener, this));
        }
    }

    /**
     * The client listener is stored and called from onVideoSizeChanged, and preparePlayer does not
     * replay it.
     */
    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setOnVideoSizeChangedListener(listener);
        }
        mVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setOnPreparedListener(listener);
        }
        mPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setOnCompletionListener(listener);
        }
        mCompletionListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setOnSeekCompleteListener(listener);
        }
        mSeekCompleteListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setOnBufferingUpdateListener(listener);
        }
        mBufferingUpdateListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setOnErrorListener(listener);
        }
        mErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        if (mPlayerImpl != null) {
            mPlayerImpl.setOnInfoListener(listener);
        }
        mInfoListener = listener;
    }

    /**
     * Pending delayed size callbacks are cleared first, so none runs after the client listeners
     * below are set to null.
     */
    @Override
    public void release() {
        if (mVideoSizeChanged != null) {
            mVideoSizeChanged.clearTasks();
        }

        mListeners.onRelease();

        mVideoSizeChangedListener = null;
        mPreparedListener = null;
        mCompletionListener = null;
        mSeekCompleteListener = null;
        mBufferingUpdateListener = null;
        mErrorListener = null;
        mInfoListener = null;

        if (mPlayerImpl != null) {
            mPlayerImpl.release();
            mPlayerImpl = null;
        }
        // After shutdown, the async methods can no longer submit work; the executor rejects new
        // tasks.
        mExecutor.shutdown();
    }

    /**
     * Listeners hear of the synchronous prepare before the inner player is created;
     * createNewPlayer also applies the data source through preparePlayer.
     */
    @Override
    public void prepare() throws IllegalStateException, IOException {
        mListeners.onPrepareSync();
        if (mPlayerImpl == null) {
            mPlayerImpl = createNewPlayer(mDataSource);
        }
        mPlayerImpl.prepare();
    }

    /**
     * Unlike prepare, this creates the inner player before it notifies listeners.
     */
    @Override
    public void prepareAsync() throws IllegalStateException, IOException {
        if (mPlayerImpl == null) {
            mPlayerImpl = createNewPlayer(mDataSource);
        }
        mListeners.onPrepareAsync();
        mPlayerImpl.prepareAsync();
    }

    /**
     * Listeners are told of the pause even when there is no inner player and the method then
     * throws.
     */
    @Override
    public void pause() throws IllegalStateException {
        mListeners.onPause();
        if (mPlayerImpl == null) throw new IllegalStateException();
        mPlayerImpl.pause();
    }

    @Override
    public void start() throws IllegalStateException {
        mListeners.onStart();
        if (mPlayerImpl == null) throw new IllegalStateException();
        mPlayerImpl.start();
    }

    @Override
    public boolean isPlaying() {
        return mPlayerImpl != null ? mPlayerImpl.isPlaying() : false;
    }

    @Override
    public void reset() {
        mListeners.onReset();
        if (mPlayerImpl != null) {
            mPlayerImpl.reset();
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        mListeners.onStop();
        if (mPlayerImpl == null) throw new IllegalStateException();
        mPlayerImpl.stop();
    }

    /**
     * Listeners are not told of the seek request; they learn of the result through onSeekComplete.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (mPlayerImpl == null) throw new IllegalStateException();
        LogTv.d(this, "seek to: ", msec);
        mPlayerImpl.seekTo(msec);
    }

    @Override
    public int getPlayerType() {
        return mPlayerImpl != null ? mPlayerImpl.getPlayerType() : -1;
    }

	/**
	 * Pending video size callbacks are dropped on error. The return value is the client's answer,
	 * or false when no error listener is set.
	 */
	@Override
    public boolean onError(final IMediaPlayer mp, final int what, final int extra) {
    	mVideoSizeChanged.clearTasks();
        mListeners.onError(what, extra);
        return mErrorListener != null ? mErrorListener.onError(mp, what, extra) : false;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        mListeners.onInfo(what, extra);
        return mInfoListener != null ? mInfoListener.onInfo(mp, what, extra) : false;
    }

    /**
     * Events listeners get the new size at once, while the client callback is posted through
     * mVideoSizeChanged.
     */
    @Override
	public void onVideoSizeChanged(final IMediaPlayer mp, final int width, final int height) {
        mListeners.onVideoSizeChanged(width, height);
        if (mVideoSizeChangedListener != null) {
        	mVideoSizeChanged.postTask(new Runnable() {

				@Override
				public void run() {
					mVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
				}
			});
        }
    }

    /**
     * The events listeners, including the states controller, run before the client listener, so
     * the client already sees the updated state.
     */
    @Override
    public void onPrepared(IMediaPlayer mp) {
        mListeners.onPrepared();
        if (mPreparedListener != null) {
            mPreparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        mListeners.onCompletion();
        if (mCompletionListener != null) {
            mCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        mListeners.onSeekComplete();
        if (mSeekCompleteListener != null) {
            mSeekCompleteListener.onSeekComplete(mp);
        }
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        mListeners.onBufferingUpdate(percent);
        if (mBufferingUpdateListener != null) {
            mBufferingUpdateListener.onBufferingUpdate(mp, percent);
        }
    }

    /**
     * Null until preparePlayer builds it; it then holds only the "is_native" flag.
     */
    @Override
    public Bundle getParams() {
        return mParams;
    }

    /**
     * The async variants run on the executor thread, and any exception there is logged instead of
     * being thrown to the caller.
     */
    public void startAsync() {
        mExecutor.submit(mStartWorker);
    }

    public void pauseAsync() {
        mExecutor.submit(mPauseWorker);
    }

    public void resumeAsync() {
        mExecutor.submit(mResumeWorker);
    }

    /**
     * The resume is scheduled only when the states controller reports that the stream has not
     * started; it runs RESUME_TIMEOUT (250) ms later.
     */
    public void scheduleResume() {
        if (mStatesController.streamNotStarted()) {
            mExecutor.schedule(mResumeWorker, RESUME_TIMEOUT, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * If a second call comes before the worker runs, the later value wins. For example, calls with
     * 10000 and then 20000 give one seek to 20000, and the second worker finds -1 and does
     * nothing.
     */
    public void seekToAsync(int seekTo) {
        LogTv.d(this, "onSeekTo, m_seekTo = ", seekTo);
        mPlaybackPosition = seekTo;
        mExecutor.submit(mSeekWorker);
    }

    /**
     * Builds a fresh inner player and replays the stored settings and data source onto it through
     * preparePlayer.
     */
    protected void recreateMediaPlayer() throws IOException {
        mPlayerImpl = createNewPlayer(mDataSource);
    }

    /**
     * Always builds an AndroidMediaPlayer and configures it through preparePlayer; subclasses can
     * override this to pick another implementation.
     */
    protected IMediaPlayer createNewPlayer(String dataSource) throws IOException, IllegalStateException {
        IMediaPlayer impl;
        impl = new AndroidMediaPlayer();
        preparePlayer(impl);
        return impl;
    }

    /**
     * Registers this object for every callback, then replays only the settings the client has set,
     * so the -1 sentinels leave the player's defaults alone.
     */
    protected void preparePlayer(final IMediaPlayer impl) throws IOException {
        impl.setOnVideoSizeChangedListener(this);
        impl.setOnPreparedListener(this);
        impl.setOnCompletionListener(this);
        impl.setOnSeekCompleteListener(this);
        impl.setOnBufferingUpdateListener(this);
        impl.setOnErrorListener(this);
        impl.setOnInfoListener(this);
        if (mSurface != null) {
            impl.setSurface(mSurface);
        }
        if (mSurfaceView != null) {
            impl.setSurfaceView(mSurfaceView);
        }
        if (mSurfaceHolder != null) {
            impl.setDisplay(mSurfaceHolder);
        }
        if (mLeftVolume >= 0.0f) {
            impl.setVolume(mLeftVolume, mRightVolume);
        }
        if (mAudioType >= 0) {
            impl.setAudioStreamType(mAudioType);
        }
        if (mScalingMode >= 0) {
            impl.setVideoScalingMode(mScalingMode);
        }
        if (mLooping >= 0) {
            impl.setLooping(mLooping > 0);
        }
        if (mScreenOn >= 0) {
            impl.setScreenOnWhilePlaying(mScreenOn > 0);
        }

        // Must come before setDataSource(), which works on the mPlayerImpl field rather than on
        // impl.
        mPlayerImpl = impl;
        mParams = new Bundle();
        mParams.putBoolean("is_native", PlayerUtils.isNative(this));
        setDataSource();
    }

    /**
     * Resets the delayed size controller for the new source and reports the source and start
     * position to listeners, then does nothing more if the source is null.
     */
    protected void setDataSource() throws IOException {
        try {
            if (mVideoSizeChanged == null) {
                 mVideoSizeChanged = new DelayedActionController(0L, 2L, TimeUnit.SECONDS);
            } else {
                mVideoSizeChanged.clearTasks();
            }
            mListeners.onSetDataSource(mDataSource, mSeekTo);
            if (mDataSource != null) {
                final String scheme = Util.getUriScheme(mDataSource);
                // Only the exact "file" scheme takes the descriptor path; every other scheme, or a
                // missing one, passes the string on.
                if (!TextUtils.isEmpty(scheme) && scheme.contentEquals(ContentResolver.SCHEME_FILE)) {
                    URI uri = null;
                    try {
                        uri = new URI(mDataSource);
                    } catch (URISyntaxException e) {
                        throw new IOException();
                    }
                    RandomAccessFile f = null;
                    try {
                        // The file is opened read-only from the URI's path, and its descriptor is
                        // handed to the inner player.
                        f = new RandomAccessFile(uri.getPath(), "r");
                        mPlayerImpl.setDataSource(f.getFD());
                    } catch (Throwable e) {
                        if (null != f) {
                            FileUtil.closeSilent(f);
                            f = null;
                        }
                        // If the file cannot be opened or handed over, it is deleted, and the
                        // caller gets a bare IOException.
                        new File(uri).delete();
                        throw new IOException();
                    } finally {
                        if (null != f) {
                            // Closes the file once setDataSource returns successfully; the catch
                            // block has already closed it and set f to null on failure.
                            FileUtil.closeSilent(f);
                        }
                    }
                } else {
                    // A start position of 0 or -1 means a plain setDataSource; only a positive
                    // value uses the seek variant, which then resets mSeekTo.
                    if (mSeekTo > 0) {
                        mPlayerImpl.setDataSourceSeek(mDataSource, mSeekTo);
                        mSeekTo = -1;
                    } else {
                        mPlayerImpl.setDataSource(mDataSource);
                    }
                }
            }
        } catch (Throwable e) {
            // Rethrows the original exception unchanged, so checked exceptions other than
            // IOException also reach the caller.
            throw sneakyThrow(e);
        }
    }

    /**
     * Throws when no inner player exists yet; otherwise the inner player provides the track list.
     */
    @Override
    public PlayerTrackInfo[] getTracks() throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }
        return mPlayerImpl.getTracks();
    }

    @Override
    public void selectPlayerTrack(int index) throws IllegalStateException {
        if (mPlayerImpl == null) {
            throw new IllegalStateException();
        }
        mPlayerImpl.selectPlayerTrack(index);
    }

    // The Android player reports no QOS, has no bandwidth, language, preview or audio
    // post-processing control, sizes its output from the surface itself and has no content
    // authority id, so these settings have no effect here; the native player overrides them.
    @Override
    public void setOnQOSListener(PlayerQOS.IMediaPlayerQOSListener listener) {
    }

    @Override
    public void selectPlayerBandwidth(int bandwidth) throws IllegalStateException {
    }

    @Override
    public void selectLanguage(String lang) throws IllegalStateException {
    }

    @Override
    public void onSurfaceChanged() throws IllegalStateException {
    }

    @Override
    public void setSurfaceSize(int width, int height) throws IllegalStateException {
    }

    @Override
    public void setPreviewMode() throws IllegalStateException {
    }

    @Override
    public String getContentAuthoritySystemId() {
        return null;
    }

    @Override
    public void changeAudioPostprocess(Runnable runnable) {
    }

    @Override
    public IMediaPlayerSettings.Info getAudioPostprocessInfo() {
        return null;
    }

    // Rethrows any throwable unchanged, bypassing checked exception rules
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so the throwable is thrown as is. The method
        // never returns, and the RuntimeException return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
