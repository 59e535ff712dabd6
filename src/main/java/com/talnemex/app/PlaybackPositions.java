/*
 * Reached through the Application instance, it turns the stored VOD progress into whole percent.
 */
package com.talnemex.app;

import com.talnemex.utils.PreferenceUtil;

/**
 * Watched share of VOD items, read from the positions the player stores in PreferenceUtil.
 */
public class PlaybackPositions {

	public static PlaybackPositions Get()
	{
		return Application.getInstance().GetPlaybackPositions();
	}

	/**
	 * @return watched part of the item in percent, 0-100
	 */
	public int getPositionPer(String id)
	{
		// The cast truncates: a stored progress of 0.456 gives 45, not 46.
		return (int) (PreferenceUtil.getVodProgress(id) * 100);
	}
}
