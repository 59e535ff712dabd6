/*
 * Extends the VOD videos listener with an overload that receives the new videos in a Bundle.
 */
package com.talnemex.tv.market.ui.fragments;

import android.os.Bundle;

import com.talnemex.tv.fragments.behave.VodChannelLoader;

public interface OnVodDataListener extends
		VodChannelLoader.OnNewVodVideosListener {
	void onNewVodVideos(final Bundle bundle);
}
