/*
 * Callback contract for player lifecycle events: calls made on the player (reset, data source,
 * prepare, start, stop, pause, release) and events it reports back (buffering, info, errors, size,
 * completion).
 */
package com.talnemex.tv.states;

import com.talnemex.tv.player.IMediaPlayer;

public interface IMediaPlayerEventsListener {

	void onAttachMediaPlayer(IMediaPlayer player);

	void onReset();

	void onSetDataSource(String path, int seekTo);

	void onPrepareAsync();

	void onPrepareSync();

	void onStart();

	void onStop();

	void onPause();

	void onRelease();

	void onSeekComplete();

	void onBufferingUpdate(int percent);

	void onCompletion();

	void onPrepared();
	
	void onInfo(int what, int extra);

	void onError(int what, int extra);

	void onVideoSizeChanged(int width, int height);

}
