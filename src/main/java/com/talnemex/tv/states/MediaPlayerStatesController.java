package com.talnemex.tv.states;

/**
 * Tracks readiness flags from player events so callers can check whether pause and getDuration are
 * expected to work.
 */
public class MediaPlayerStatesController
	extends AbstractMediaPlayerEventsListener {

	/*
	 * Protected instantiable variables
	 */
	protected boolean mIsComplete;
	protected boolean mStreamStarted;
	/**
	 * Set by the first buffering, info or video-size event after a data source is set; cleared by
	 * reset, stop, release and error.
	 */
	protected boolean mIsReadyForPause;

	/*
	 * Private global application variables
	 */
	private boolean mIsGetDurationReady;

	{
		mIsComplete = false;
		mIsReadyForPause = false;
		mIsGetDurationReady = false;
		mStreamStarted = false;
	}

	/**
	 * Gets progress status. If player is ready to cycling call
	 * mediaPlayer.getDuration() method
	 * 
	 * @return true if ready to get duration{@link}(cycling for status, again);
	 *         false otherwise
	 */
	public boolean isReadyForGetDuration() {
		return mIsGetDurationReady;
	}

	/**
	 * Gets work status. If player is ready to work, start pause(for example, in
	 * another thread), other operations with min chance of state exceptions
	 * 
	 * @return true if ready to others operations; false otherwise
	 */
	public boolean isReadyForPause() {
		return mIsReadyForPause;
	}

	/**
	 * Gets status of completion(end of data). When it false, player is work
	 * normally. It is set when playback completes and cleared when a new data
	 * source is set or preparing starts.
	 * 
	 * @return true if stream was complete to transferring data; false otherwise
	 */
	public boolean isComplete() {
		return mIsComplete;
	}

	/**
	 * Gets status of stream state (stream started or not).
	 * 
	 * @return true started, false - not
	 */
	public boolean isStreamStarted() {
		return mStreamStarted;
	}
	
	/**
	 * Gets status of stream state (stream not started or started).
	 * 
	 * @return true if not started, false if started
	 */
	public boolean streamNotStarted() {
		return !mStreamStarted;
	}

	@Override
	public void onPrepared() {
		// Prepared does not mean started; only onStart sets mStreamStarted.
		mStreamStarted = false;
		mIsGetDurationReady = true;
	}

	@Override
	public void onPrepareAsync() {
		mStreamStarted = false;
		mStreamStarted = false;
		mIsGetDurationReady = false;
		mIsComplete = false;
	}

	@Override
	public void onStart() {
		mStreamStarted = true;
	}

	@Override
	public void onSetDataSource( String path, int seekTo ) {
		// A new source clears every flag, so no state from the previous stream carries over.
		mIsComplete = false;
		mIsReadyForPause = false;
		mStreamStarted = false;
		mIsGetDurationReady = false;
	}

	@Override
	public void onCompletion() {
		mIsComplete = true;
	}

	@Override
	public void onBufferingUpdate( int percent ) {
		mIsReadyForPause = true;
	}

	@Override
	public void onInfo( int what, int extra ) {
		mIsReadyForPause = true;
	}

	@Override
	public void onVideoSizeChanged( int width, int height ) {
		mIsReadyForPause = true;
	}

	@Override
	public void onReset() {
		// Reset keeps mIsComplete and mStreamStarted; they are cleared by the next data source or
		// prepare.
		mIsReadyForPause = false;
		mIsGetDurationReady = false;
	}

	@Override
	public void onStop() {
		mIsReadyForPause = false;
	}

	@Override
	public void onRelease() {
		mIsReadyForPause = false;
		mIsGetDurationReady = false;
	}

	@Override
	public void onError( int what, int extra ) {
		mIsReadyForPause = false;
		mIsGetDurationReady = false;
	}
}
