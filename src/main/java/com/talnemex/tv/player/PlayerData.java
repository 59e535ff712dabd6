package com.talnemex.tv.player;

/**
 * Stores current playing info: error, url, duration etc.
 * 
 */
public class PlayerData {

	/**
	 * Current situated playback position in VOD
	 */
	public int	mPlaybackPosition	= -1;

	/**
	 * Duration of current content
	 */
	public int	mVodDuration		= -1;

	/**
	 * The -1 defaults mean unknown position or duration; cleanup restores these values, not zero.
	 */
	public String	mUrl				= null;

	public int	mError				= 0;
	public String	mSourceId			= null;

	/**
	 * Resets every field to its default so the object can be reused for the next content.
	 */
	public void cleanup() {
		mPlaybackPosition = -1;
		mVodDuration = -1;
		mUrl = null;
		mError = 0;
		mSourceId = null;
	}

}
