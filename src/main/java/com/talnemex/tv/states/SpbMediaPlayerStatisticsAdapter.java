/*
 * Forwards player lifecycle events to a statistics object, adding the attached player as an
 * argument to each call. The player comes from onAttachMediaPlayer and is null until then, so
 * events before attach reach the statistics with a null player. Both prepare calls also switch the
 * player's statistic flag on. Seek, info, error, completion and prepared events are not forwarded.
 */
package com.talnemex.tv.states;

import android.os.Bundle;

import com.talnemex.tv.player.IMediaPlayer;

/**
 * Adapts between {@link IMediaPlayerEventsListener}, {@link IMediaPlayerParamsProvider } and underlying
 * {@link ITalneMexMediaPlayerStatistics}. This adapter convert standard to extended callbacks by adding
 * {@link IMediaPlayer} parameter in the interfaces.
 */
public final class SpbMediaPlayerStatisticsAdapter
        implements IMediaPlayerEventsListener {

    private final ITalneMexMediaPlayerStatistics mStatistics;
    private final IMediaPlayerParamsProvider mParamsProvider;

    /**
     * Set only by onAttachMediaPlayer and replaced whenever a new player is attached.
     */
    private IMediaPlayer mPlayer;

    public SpbMediaPlayerStatisticsAdapter(final ITalneMexMediaPlayerStatistics stats,
                                           final IMediaPlayerParamsProvider paramsProvider) {
        mStatistics = stats;
        mParamsProvider = paramsProvider;
    }

    @Override
    public void onAttachMediaPlayer(IMediaPlayer player) {
        mPlayer = player;
    }

    /**
     * Passes the Bundle straight to the statistics object; this adapter keeps none of it.
     */
    public void setParams(Bundle params) {
        mStatistics.setParams(params);
    }

    @Override
    public void onReset() {
        mStatistics.onReset(mPlayer);
    }

    @Override
    public void onSetDataSource(String path, int seekTo) {
        mParamsProvider.getParams();
        mStatistics.onSetDataSource(mPlayer, path, seekTo);
    }

    @Override
    public void onPrepareAsync() {
        mStatistics.onPrepareAsync(mPlayer);
        // The null check lets prepare run before a player is attached, but the statistics call
        // above still happens with a null player.
        if (mPlayer != null) {
            mPlayer.setStatistic(true);
        }
    }

    @Override
    public void onPrepareSync() {
        // A synchronous prepare is reported as onPrepare, the counterpart of onPrepareAsync.
        mStatistics.onPrepare(mPlayer);
        if (mPlayer != null) {
            mPlayer.setStatistic(true);
        }
    }

    @Override
    public void onStart() {
        mStatistics.onStart(mPlayer);
    }

    @Override
    public void onStop() {
        mStatistics.onStop(mPlayer);
    }

    @Override
    public void onPause() {
        mStatistics.onPause(mPlayer);
    }

    @Override
    public void onRelease() {
        // Release is reported to the statistics as a reset of this player. This adapter makes no
        // separate release call.
        mStatistics.onReset(mPlayer);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        mStatistics.onVideoSizeChanged(mPlayer, width, height);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        mStatistics.onBufferingUpdate(mPlayer, percent);
    }

    @Override
    public void onSeekComplete() {
        /*DO NOTHING*/
    }

    @Override
    public void onInfo(int what, int extra) {
        /*DO NOTHING*/
    }

    @Override
    public void onError(int what, int extra) {
        /*DO NOTHING*/
    }

    @Override
    public void onCompletion() {
        /*DO NOTHING*/
    }

    @Override
    public void onPrepared() {
        /*DO NOTHING*/
    }

    /**
     * Supplies a Bundle of parameters. onSetDataSource queries it before forwarding each data
     * source.
     */
    public interface IMediaPlayerParamsProvider {
        Bundle getParams();
    }
}
