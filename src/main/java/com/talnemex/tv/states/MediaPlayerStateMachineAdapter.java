/*
 * Turns player event callbacks into lifecycle state transitions. Each state-bearing callback maps
 * to one state constant and goes through dispatchStateChange, which records the new state and
 * gives the listener the old and new codes. The informational callbacks do nothing. Subclasses
 * either override single callbacks and call super to keep the tracking, or override
 * dispatchStateChange to react to transitions in their own way.
 */
package com.talnemex.tv.states;

import com.talnemex.tv.player.IMediaPlayer;

public class MediaPlayerStateMachineAdapter
	implements IMediaPlayerEventsListener {

	/*
	 * Local global application variables
	 */
	private final IMediaPlayerStateChangeListener mListener;
	/**
	 * Starts at IDLE and holds the most recently dispatched state. It is never checked against a
	 * set of allowed transitions.
	 */
	private int mCurrentState;
	
	public MediaPlayerStateMachineAdapter( final IMediaPlayerStateChangeListener listener ){
		mCurrentState = IMediaPlayerStateChangeListener.IDLE;
		mListener = listener;
	}

	@Override
	public void onAttachMediaPlayer( final IMediaPlayer player ) {
		// DO NOTHING
	}
	
	@Override
	public void onSeekComplete() {
		// DO NOTHING
	}

	@Override
	public void onBufferingUpdate( final int percent ) {
		// DO NOTHING
	}

	@Override
	public void onInfo( final int what, final int extra ) {
		// DO NOTHING
	}

	@Override
	public void onVideoSizeChanged( int width, int height ) {
		// DO NOTHING
	}

	@Override
	public void onReset() {
		dispatchStateChange( IMediaPlayerStateChangeListener.IDLE );
	}

	@Override
	public void onSetDataSource( String path,int seekTo  ) {
		dispatchStateChange( IMediaPlayerStateChangeListener.INITIALIZED );
	}
	
	@Override
	public void onPrepareAsync() {
		dispatchStateChange( IMediaPlayerStateChangeListener.PREPARING );
	}

	@Override
	public void onPrepareSync() {
		// Both a synchronous prepare and the prepared event lead to PREPARED, so if both occur the
		// second one reports PREPARED to PREPARED.
		dispatchStateChange( IMediaPlayerStateChangeListener.PREPARED );
	}

	@Override
	public void onPrepared() {
		dispatchStateChange( IMediaPlayerStateChangeListener.PREPARED );
	}

	@Override
	public void onStart() {
		dispatchStateChange( IMediaPlayerStateChangeListener.STARTED );
	}

	@Override
	public void onStop() {
		dispatchStateChange( IMediaPlayerStateChangeListener.STOPPED );
	}

	@Override
	public void onPause() {
		dispatchStateChange( IMediaPlayerStateChangeListener.PAUSED );
	}

	@Override
	public void onCompletion() {
		dispatchStateChange( IMediaPlayerStateChangeListener.PLAYBACK_COMPLETED );
	}

	@Override
	public void onRelease() {
		dispatchStateChange( IMediaPlayerStateChangeListener.END );
	}
	
	@Override
	public void onError( final int what, final int extra ) {
		dispatchStateChange( IMediaPlayerStateChangeListener.ERROR );
	}
	
	protected void dispatchStateChange( final int newState ){
		// Nothing is deduplicated: a repeated event notifies the listener with equal old and new
		// states. The listener is called on every dispatch, so it must be non-null unless a
		// subclass replaces this method.
		final int oldState = mCurrentState;
		mCurrentState = newState;
		mListener.onMediaPlayerStateChanged( oldState, newState );
	}
}
