/*
 * Adapts the platform MediaPlayer to IMediaPlayer. It registers itself as each platform listener
 * and forwards every callback to the matching IMediaPlayer listener, passing itself as the source.
 * It also defers seeks: a position given to setDataSourceSeek, or to seekTo before the player is
 * ready, is kept in mSeekTo. checkInitialSeek then performs it once start has been called and a
 * nonzero video size has been reported, whichever comes second. The seek runs on a background
 * thread, and a second start follows 200 ms later. prepare, prepareAsync and stop clear the
 * started flag, so a later seek waits for the next start.
 */
package com.talnemex.tv.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;

import com.talnemex.utils.LogTv;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AndroidMediaPlayer extends MediaPlayer implements
		IMediaPlayer, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener 
{
	
	private IMediaPlayer.OnVideoSizeChangedListener 	mVideoSizeChangedListener;
	private IMediaPlayer.OnPreparedListener 			mPreparedListener;
	private IMediaPlayer.OnCompletionListener 		mCompletionListener;
	private IMediaPlayer.OnSeekCompleteListener 		mSeekCompleteListener;
	private IMediaPlayer.OnBufferingUpdateListener 	mBufferingUpdateListener;
	private IMediaPlayer.OnErrorListener 			mErrorListener;
	private IMediaPlayer.OnInfoListener				mInfoListener;
	
	/**
	 * Set once onVideoSizeChanged reports a width or height above zero; nothing in this class
	 * clears it again.
	 */
	private boolean mIsVideoSizeChangeCalled;
	/**
	 * True from start until the next prepare, prepareAsync or stop.
	 */
	private boolean mStreamStarted;
	
	/**
	 * Pending seek position in ms, or UNDEFINED (-1) when nothing waits.
	 */
	private int mSeekTo = UNDEFINED;
	
	@Override
	public PlayerTrackInfo[] getTracks() throws IllegalStateException {
		return null;
	}

	@Override
	public void selectPlayerTrack(int index) throws IllegalStateException {

	}

	@Override
	public void setOnVideoSizeChangedListener(
			IMediaPlayer.OnVideoSizeChangedListener listener) {
		// A null listener also detaches the platform callback, so the platform does not call the
		// forwarding method while the field is null. Without a size listener, onVideoSizeChanged
		// never runs, so the size flag stays false and deferred seeks never fire.
		super.setOnVideoSizeChangedListener(listener == null ? null : this);
		mVideoSizeChangedListener = listener;		
	}

	@Override
	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(listener == null ? null : this);
		mPreparedListener = listener;	
	}

	@Override
	public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
		super.setOnCompletionListener(listener == null ? null : this);
		mCompletionListener = listener;	
	}

	@Override
	public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
		super.setOnSeekCompleteListener(listener == null ? null : this);
		mSeekCompleteListener = listener;	
	}

	@Override
	public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
		super.setOnBufferingUpdateListener(listener == null ? null : this);
		mBufferingUpdateListener = listener;
	}

	@Override
	public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
		super.setOnErrorListener(listener == null ? null : this);
		mErrorListener = listener;	
	}

	@Override
	public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
		super.setOnInfoListener(listener == null ? null : this);
		mInfoListener = listener;
		
	}
	
	@Override
	public void setStatistic(boolean enable) {
	}

	@Override
	public String[] getStatistic() {
		return null;
	}

	@Override
	public void setDataSourceSeek(String path, int msec)
			throws IllegalStateException, IOException, IllegalArgumentException,
			SecurityException {
		// Stored before the source is set, so the seek waits for start and a size report instead
		// of hitting a player that is not yet prepared.
		mSeekTo = msec;
		super.setDataSource(path);
	}

	@Override
	public void seekTo(int msec) throws IllegalStateException {
		// Before readiness, a new position replaces any earlier one; seekTo(5000) then
		// seekTo(9000) leaves only 9000 pending.
		if( isReadyForSeek() )
		{
			seekToInternal(msec);
		}
		else
		{
			mSeekTo = msec;
		}
	}
	
	@Override
	public boolean setSurfaceView(SurfaceView surface) {
		// Hands the view's holder to setDisplay and always returns true, meaning this player draws
		// to the given surface itself.
		setDisplay(surface == null ? null : surface.getHolder());
		return true;
	}

	@Override
	public String getID(Context context) throws IllegalStateException,
			SecurityException 
	{
		return null;
	}

	@Override
	public void prepare() throws IOException, IllegalStateException {
		super.prepare();
		// Readiness is lost on each prepare, so a queued seek waits for the next start.
		mStreamStarted = false;
	}

	@Override
	public void prepareAsync() throws IllegalStateException {
		super.prepareAsync();
		mStreamStarted = false;
	}

	@Override
	public void start() throws IllegalStateException {
		// This runs after mStreamStarted is set, so a seek queued after an earlier size report
		// fires here; otherwise it fires from onVideoSizeChanged.
		super.start();
		mStreamStarted = true;
		checkInitialSeek();
	}

	@Override
	public void stop() throws IllegalStateException {
		super.stop();
		mStreamStarted = false;
	}

	@Override
	public int getPlayerType() {
		return 0;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// The returned flag tells the platform whether the info was handled.
		return mInfoListener.onInfo(this, what, extra);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return mErrorListener.onError(this, what, extra);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		mBufferingUpdateListener.onBufferingUpdate(this, percent);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		mSeekCompleteListener.onSeekComplete(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mCompletionListener.onCompletion(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPreparedListener.onPrepared(this);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mVideoSizeChangedListener.onVideoSizeChanged(this, width, height);
		// Reports of 0x0 are forwarded but do not count toward readiness. checkInitialSeek runs
		// either way, so if start came first the pending seek fires here.
		if( width > 0 || height > 0 )
			mIsVideoSizeChangeCalled = true;
		checkInitialSeek();
	}
	
	private void startInternal()
	{
		// Bypasses this class's start, so the restart after a deferred seek neither touches the
		// started flag nor re-enters checkInitialSeek.
		super.start();
	}

	private void seekToInternal(final int msec) 
	{
		// Clearing first means any direct seek also discards a pending position.
		mSeekTo = UNDEFINED;
		super.seekTo(msec);
	}

	/**
	 * Returns true when a pending seek was scheduled; the callers here ignore the result.
	 */
	private boolean checkInitialSeek()
	{
		boolean result = true;
		
		final boolean isReadyForSeek = isReadyForSeek();
		final int seekTo = mSeekTo;
		
		LogTv.d(this,"Check initial seek. isReadyForSeek - ", isReadyForSeek, ". seek to - ", seekTo);
		if( isReadyForSeek && seekTo != UNDEFINED )
		{
			// Cleared before scheduling, so a later call from start or onVideoSizeChanged cannot
			// queue the same seek twice.
			mSeekTo = UNDEFINED;
			// Each pending seek gets its own single-thread executor, shut down once the start is scheduled.
			// The seek runs on it, and start is called again START_TO_PAUSE_TIMEOUT (200 ms)
			// later.
			final ScheduledExecutorService exec = Executors.newScheduledThreadPool(1);
			exec.submit( new Runnable() {					
				@Override
				public void run() {
					
					seekToInternal(seekTo);
					exec.schedule( new Runnable(){
						
						@Override
						public void run() {
							startInternal();			
						}
						
					}, START_TO_PAUSE_TIMEOUT, TimeUnit.MILLISECONDS);
					// ScheduledThreadPoolExecutor by default still runs already-delayed tasks
					// after shutdown, so the restart executes and then the thread ends.
					exec.shutdown();
				}
			});
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	private boolean isReadyForSeek()
	{
		return mStreamStarted && mIsVideoSizeChangeCalled;
	}
}
