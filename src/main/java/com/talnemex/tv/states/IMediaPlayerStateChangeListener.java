/*
 * Numbers the player lifecycle states and receives each transition as an old/new pair of these
 * codes.
 */
package com.talnemex.tv.states;

public interface IMediaPlayerStateChangeListener {

	int IDLE = 0;
	int INITIALIZED = 1;
	int PREPARING = 2;
	int PREPARED = 3;
	int STARTED = 4;
	int STOPPED = 5;
	int PAUSED = 6;
	int PLAYBACK_COMPLETED = 7;
	int END = 8;
	int ERROR = 9;

	void onMediaPlayerStateChanged(int oldState, int newState);
}
