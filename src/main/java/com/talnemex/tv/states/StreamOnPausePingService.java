/*
 * While playback is paused, repeatedly requests the stream URL over HTTP. The first request comes
 * 10 seconds after the pause, and each later one 10 seconds after the previous one finishes.
 * dispatchStateChange is overridden so each state event either starts the ping (PAUSED) or cancels
 * it (any other state). This bypasses the base bookkeeping, so the null listener passed to super
 * is never called. The URL comes from the last onSetDataSource.
 */
package com.talnemex.tv.states;

import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StreamOnPausePingService
	extends MediaPlayerStateMachineAdapter {

	/*
	 * private class' constants
	 */
	private static final int PING_DELAY_MS = 10000;

	/*
	 * local global application variables
	 */
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> mBeat;
	private String mStreamUrl;

	public StreamOnPausePingService() {
		super(null);
	}

	@Override
	public void onAttachMediaPlayer( final IMediaPlayer player ) {
		super.onAttachMediaPlayer(player);
		LogTv.d(this, "stream ping service initialized");
	}

	@Override
	public void onSetDataSource( String path,int seekTo  ) {
		mStreamUrl = path;
		super.onSetDataSource(path, seekTo);
	}

	@Override
	public void onRelease() {
		super.onRelease();
		// super.onRelease has already dispatched END, which cancels any ping, before the executor
		// is shut down. A later pause creates a new executor.
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	@Override
	protected void dispatchStateChange( int newState ){
		if (newState == IMediaPlayerStateChangeListener.PAUSED) {
			startUrlUpdate();
		} else {
			stopUrlUpdate();
		}
	}
	
	private void stopUrlUpdate() {
		if (mBeat != null) {
			// cancel(true) also interrupts a ping that is currently running.
			mBeat.cancel(true);
			mBeat = null;
		}
	}
	
	private void startUrlUpdate() {
		// At most one ping task is scheduled, and only for URLs that PlayerUtils.isHttp accepts.
		if (mBeat != null || !PlayerUtils.isHttp(mStreamUrl)) {
			return;
		}

		if (executor == null) {
			executor = Executors.newScheduledThreadPool(1);
		}

		// The URL is captured here, so a later onSetDataSource does not change what this task
		// pings.
		final String streamUrl = mStreamUrl;
		final Runnable ping = new Runnable() {
			@Override
			public void run() {
				LogTv.d(StreamOnPausePingService.this, "send on pause ping");
				send(streamUrl);
			}
		};
		mBeat = executor.scheduleWithFixedDelay(ping,
				PING_DELAY_MS, PING_DELAY_MS, TimeUnit.MILLISECONDS);
	}
	
	private static void send( final String href ){
		final HttpTaskNoAnswer req = new HttpTaskNoAnswer( href );
		req.run();
	}
}
