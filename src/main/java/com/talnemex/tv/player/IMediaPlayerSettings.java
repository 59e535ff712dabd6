/*
 * Declares the optional controls a TV player exposes next to IMediaPlayer and how their results
 * come back. Most calls declare IllegalStateException, so they expect a player in a state that
 * accepts them. changeAudioPostprocess reports completion through its Runnable, and
 * getAudioPostprocessInfo then reads the new state back as an Info.
 */
package com.talnemex.tv.player;

import java.io.IOException;

/**
 * Player settings beyond IMediaPlayer: stream, bandwidth and language selection, surface size,
 * preview mode, the content authority id and audio post-processing. A player that lacks a feature
 * leaves the call without effect.
 */
public interface IMediaPlayerSettings
{
	/**
	 * State of the audio post-processing of the current stream.
	 */
	public static class Info
	{
		/**
		 * Public mutable fields with no constructor: whoever builds an Info fills them directly,
		 * and fields left unset stay false or null.
		 */
		public boolean mHasPostprocess;
		public boolean mEnablePostprocess;
		public boolean mHasOutput;
		public String mName;
	}

	public void setOnQOSListener(PlayerQOS.IMediaPlayerQOSListener listener);

	/**
	 * Sets the source with a start position, an audio language and a source id in one call.
	 */
	public void setDataSourceAndSelect(String path, int seekToMsec, String language, String sourceId)
			throws IllegalStateException, IOException, IllegalArgumentException, SecurityException;

	public void selectPlayerBandwidth(int bandwidth) throws IllegalStateException;

	public void selectLanguage(String lang) throws IllegalStateException;

	public void onSurfaceChanged() throws IllegalStateException;

	/**
	 * Width and height go to the player as given; nothing here checks for zero or negative sizes.
	 */
	public void setSurfaceSize(int width, int height) throws IllegalStateException;

	public void setPreviewMode() throws IllegalStateException;

	/**
	 * @return id of the device for the content protection system, or null when there is none
	 */
	public String getContentAuthoritySystemId();

	/**
	 * Toggles audio post-processing; the runnable is called once the change has taken effect.
	 */
	public void changeAudioPostprocess(Runnable runnable);

	/**
	 * @return post-processing state, or null when the player has no post-processing
	 */
	public Info getAudioPostprocessInfo();
}
