/*
 * Turns player lifecycle events into watch-session hooks for subclasses: start, a periodic
 * heartbeat, and end of watching. onPrepared asks the provider for a Bundle, and initArgs sets the
 * heartbeat interval and decides whether the session is idle. onStart then opens a session, and
 * onStop, onRelease, onError and onCompletion close it. Start and end hooks run in submission
 * order on one background thread. Heartbeats run on a separate scheduler thread owned by each
 * DoHeartBeatService, and at most one of these is held at a time under the object lock.
 */
package com.talnemex.tv.player;

import android.os.Bundle;

import com.talnemex.tv.states.AbstractMediaPlayerEventsListener;
import com.talnemex.utils.LogTv;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlayerHeartbeatService extends AbstractMediaPlayerEventsListener {

    public static final String KEY_INTERVAL = "interval";

    private static final long MIN_HEARTBEAT_DELAY_MS = 1000L;

    public interface IPlayerStatisticsArgsProvider {

        public Bundle getPlayerStatArgs();

    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    protected long mHeartBeatInterval;

    /**
     * True when initArgs returned false; while it is set, start, heartbeat and end do nothing.
     */
    private boolean mIsIdle;

    private final IPlayerStatisticsArgsProvider mArgsProvider;

    private DoHeartBeatService mHeartBeat;

    private boolean mIsStarted;

    private volatile boolean mIsStopped;

    public PlayerHeartbeatService(IPlayerStatisticsArgsProvider provider) {
        mArgsProvider = provider;
        mHeartBeatInterval = MIN_HEARTBEAT_DELAY_MS;
    }

    @Override
    public void onPrepared() {
        Bundle args = mArgsProvider.getPlayerStatArgs();
        // A missing Bundle is replaced with an empty one, which has no interval key and so yields
        // 1000 ms.
        if (args == null) args = new Bundle();

        mIsIdle = !initArgs(args);
    }

    @Override
    public void onStart() {
        doStartWatchingStream();
    }

    @Override
    public void onStop() {
        doEndWatchingStream();
    }

    @Override
    public void onRelease() {
        doEndWatchingStream();
    }

    @Override
    public void onError(int what, int extra) {
        doEndWatchingStream();
    }

    @Override
    public void onCompletion() {
        doEndWatchingStream();
    }

    protected boolean initArgs(Bundle args) {
        mHeartBeatInterval = getHeartbeatInterval(args);
        return true;
    }

    protected void onStartWatchingStream() {

    }

    protected void onHeartBeat() {

    }

    protected void onEndWatchingStream() {

    }

    private void doStartWatchingStream() {
        // A second onStart without an end in between is ignored.
        if (mIsStarted || mIsIdle) return;

        LogTv.d(this, "doStartWatchingStream");
        mIsStarted = true;
        cancelHeartBeat();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                LogTv.d(this, "onStartWatchingStream");
                onStartWatchingStream();
                synchronized (PlayerHeartbeatService.this) {
                    cancelHeartBeat();

                    // Created and started inside the same lock that cancelHeartBeat takes, so
                    // cancel never sees a heartbeat whose future is not yet scheduled.
                    mHeartBeat = new DoHeartBeatService(mHeartBeatInterval);
                    mHeartBeat.start();
                }
            }
        });
        // Cleared after the start task is queued, so the next stop-type event can end this
        // session.
        mIsStopped = false;
    }

    private void doHeartBeat() {
        if (mIsIdle) return;

        LogTv.d(this, "do heartbeat");
        onHeartBeat();
    }

    private void doEndWatchingStream() {
        if (mIsStopped || mIsIdle) return;

        LogTv.d(this, "doEndWatchingStream");
        mIsStopped = true;
        mIsStarted = false;
        cancelHeartBeat();
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                LogTv.d(this, "onEndWatchingStream");
                onEndWatchingStream();
                // Cancels again because a start task queued earlier may have created a heartbeat
                // after the synchronous cancel in doEndWatchingStream ran.
                cancelHeartBeat();
            }
        });
    }

    private synchronized void cancelHeartBeat() {
        if (mHeartBeat != null) {
            mHeartBeat.cancel();
            mHeartBeat = null;
        }
    }

    protected long getHeartbeatInterval(Bundle args) {
        if (args == null) return MIN_HEARTBEAT_DELAY_MS;
        // The stored value is taken as milliseconds and raised to at least 1000. A missing key
        // gives 1 and so 1000, 500 gives 1000, and 5000 stays 5000.
        long interval = TimeUnit.MILLISECONDS.convert(args.getInt(KEY_INTERVAL, 1), TimeUnit.MILLISECONDS);
        if (interval < MIN_HEARTBEAT_DELAY_MS)
            interval = MIN_HEARTBEAT_DELAY_MS;
        return interval;
    }

    private final class DoHeartBeatService implements Runnable {

        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        private final long timeoutMs;
        private boolean isCanceled;
        private ScheduledFuture<?> beat;

        public DoHeartBeatService(long timeout) {
            this.timeoutMs = timeout;
        }

        public void start() {
            // The first beat comes one interval after start, and each later beat comes one
            // interval after the previous one finished.
            beat = executor.scheduleWithFixedDelay(this, timeoutMs, timeoutMs, TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            if ( Thread.interrupted() ) {
                return;
            }

            PlayerHeartbeatService.this.doHeartBeat();
        }

        public void cancel() {
            // Repeated calls do nothing. shutdownNow ends this instance's own thread, so each
            // session builds a fresh scheduler.
            if (isCanceled) return;

            beat.cancel(true);
            executor.shutdownNow();

            isCanceled = true;
        }
    }

}
