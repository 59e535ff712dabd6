package com.talnemex.tv.states;

import android.os.Bundle;

/**
 * This interface is <strong>responsible</strong> for application (where it
 * used) states logic.<br>
 * State data is passed in the <code>Bundle</code> params of the methods.
 */
public interface IPlayerActivityStates {

	// <! STATES MODES
	int MODE_ADVERTISEMENT = 0x0;

	/**
	 * Mode codes are distinct values from 0x0 to 0x4; a new mode needs its own value so the codes
	 * stay unique.
	 */
	int MODE_ADVERTISEMENT_VIDEO = 0x1;

	int MODE_FULLSCREEN = 0x2;

	int MODE_ACTION_BAR = 0x3;

	int MODE_CHANNELS_LIST = 0x4;

	/**
	 * Starts playback described by the params.
	 * 
	 * @param params
	 */
	void play(Bundle params);

	/**
	 * Switches UI to Fullscreen and configures
	 * root player states according to needs of this states.
	 */
	void setModeFullscreen(final Bundle params);

	/**
	 * Switches UI to ActionBar and configures
	 * root player states according to needs of this states.
	 */
	void setModeActionBar(final Bundle params);

	/**
	 * Switches UI to ChannelsList and configures
	 * root player states according to needs of this states.
	 */
	void setModeChannelsList(final Bundle params);

	/**
	 * Switches UI to Advertisement and configures
	 * root player states according to needs of this states.
	 */
	void setModeAdvertisement(final Bundle params);

}
