package com.talnemex.tv.states;

import android.os.Bundle;

import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.utils.http.OnDataLoadReadyListener;

/**
 * Statistics for SPB.TV server. Must use background thread or asynchronous HTTP
 * request to avoid blocking in the <code>onSomeMedaitEvent()</code>.
 */
public interface ITalneMexMediaPlayerStatistics 
	extends IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnBufferingUpdateListener,
	IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnPreparedListener,
	IMediaPlayer.OnVideoSizeChangedListener, OnDataLoadReadyListener {

    /**
     * Key in the params Bundle of the flag whether the player is native.
     */
    String PARAM_IS_NATIVE = "is_native";

    /**
     * The statistics extend the player listener interfaces, so they also receive the player's
     * events directly; the on* methods below take the player as an extra argument.
     */
    boolean isEnabled();

    /**
     * Receives the params Bundle; PARAM_IS_NATIVE is one key it may read.
     */
    void setParams(Bundle params);

    void onReset(IMediaPlayer player);

    void onSetDataSource(IMediaPlayer player, String path, int seekTo);

    void onStart(IMediaPlayer player);

    void onStop(IMediaPlayer player);

    void onPause(IMediaPlayer player);

    void onRelease(IMediaPlayer player);

    void onPrepareAsync(IMediaPlayer player);

    /**
     * Called for a synchronous prepare, unlike onPrepareAsync.
     */
    void onPrepare(IMediaPlayer player);
}
