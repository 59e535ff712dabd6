/*
 * Gives every IMediaPlayerEventsListener callback an empty body: attach, the source and prepare
 * steps, playback transitions, release, and the buffering, completion, info, error and size
 * reports.
 */
package com.talnemex.tv.states;

import com.talnemex.tv.player.IMediaPlayer;

/**
 * Base for player events listeners: every callback does nothing, so a subclass overrides only the
 * events it reacts to.
 */
public abstract class AbstractMediaPlayerEventsListener
	implements IMediaPlayerEventsListener {

	/**
	 * No field keeps the player here; a subclass that needs it later must store it in its own
	 * override.
	 */
	@Override
	public void onAttachMediaPlayer( IMediaPlayer player ) {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onSetDataSource( String path, int seekTo ) {
	}

	@Override
	public void onPrepareAsync() {
	}

	@Override
	public void onPrepareSync() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onSeekComplete() {
	}

	@Override
	public void onBufferingUpdate( int percent ) {
	}

	@Override
	public void onCompletion() {
	}

	@Override
	public void onPrepared() {
	}

	@Override
	public void onInfo( int what, int extra ) {
	}

	@Override
	public void onError( int what, int extra ) {
	}

	@Override
	public void onVideoSizeChanged( int width, int height ) {
	}
}
