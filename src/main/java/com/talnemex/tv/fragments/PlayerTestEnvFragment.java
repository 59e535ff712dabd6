/*
 * Shows live player test values (network and stream bandwidth, resolution, buffer) as text. The
 * setters may be called from any thread; they queue strings by view id in a synchronized
 * SparseArray. While the fragment is resumed, a background task runs every 500 ms, swaps the
 * queued array out and posts UpdateUi to the UI thread to set the TextViews. Within one interval,
 * a later value for the same id replaces the earlier one.
 */
package com.talnemex.tv.fragments;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.BaseLibUiFragment;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlayerTestEnvFragment extends BaseLibUiFragment implements Runnable {

    private static final long UPDATE_UI_RATE_MS = 500;


    /**
     * This single-thread executor is shut down in onDestroy; its task is cancelled in onPause.
     */
    private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> mUiTask;

    public void setNetworkBw(int networkBw) {
        addTask(R.id.player_network_bw, String.valueOf(networkBw) + "kb/s - Net");
    }

    public void setStreamBw(int streamBw) {
        addTask(R.id.player_stream_bw, String.valueOf(streamBw) + "kb/s - Stream");
    }

    public void setResolution(int bufferedX, int bufferedY) {
        addTask(R.id.player_resolution, String.valueOf(bufferedX) + "x" + String.valueOf(bufferedY));
    }

    public void setBuffer(int cap, int atm) {
        // The percentage uses integer division: cap 8 and atm 3 give "8chunks(37%)". A cap of 0
        // throws ArithmeticException.
        addTask(R.id.player_buffer, String.valueOf(cap)+"chunks("+String.valueOf(atm*100/cap)+"%)");
    }

    /**
     * Holds the TextViews for the given ids and, when run on the UI thread, applies one batch of
     * id-to-text values to them.
     */
    private static class UpdateUi implements Runnable {
        private final SparseArray<TextView> fields;
        private SparseArray<String> values;

        /**
         * Every id later passed through setData must be among these fields, or fields.get returns
         * null in run.
         */
        public UpdateUi(View container, int... fields) {
            this.fields = new SparseArray<>(fields.length);
            for(int id : fields) {
                this.fields.append(id, (TextView) container.findViewById(id));
            }
        }

        private void setData(SparseArray<String> values) {
            this.values = values;
        }

        @Override
        public void run() {
            if(values != null) {
                for(int i=0, l=values.size(); i<l; i++) {
                    int key = values.keyAt(i);
                    String value = values.valueAt(i);
                    fields.get(key).setText(value);
                }
                // The batch is dropped after it is applied, so running again without new data
                // changes nothing.
                values = null;
            }
        }
    }

    private UpdateUi mUpdate;

    private SparseArray<String> mUpdateTasks = new SparseArray<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_test_env, container, false);
        mUpdate = new UpdateUi(view, R.id.player_network_bw, R.id.player_stream_bw, R.id.player_resolution, R.id.player_buffer);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancelling first keeps a repeated resume from leaving two schedules running; the first
        // tick comes 500 ms after resume.
        cancelTask();
        mUiTask = mExecutor.scheduleAtFixedRate(this, UPDATE_UI_RATE_MS, UPDATE_UI_RATE_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        cancelTask();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void run() {
        // cancel(true) interrupts a running tick, which ends it here. When nothing is queued, the
        // tick returns without taking the lock.
        if(Thread.interrupted() || mUpdateTasks.size() == 0) {
            return;
        }
        BaseSupportActivity a = (BaseSupportActivity) getActivity();
        // While the activity is missing or stopped, queued values stay in mUpdateTasks and are
        // shown on a later tick.
        if(a != null && !a.isActivityStopped()) {
            if(collectTestData(mUpdate)) {
                a.runOnUiThread(mUpdate);
            }
        }
    }

    private void cancelTask() {
        if(mUiTask != null) {
            mUiTask.cancel(true);
            mUiTask = null;
        }
    }

    private synchronized void addTask(int id, String value) {
        mUpdateTasks.append(id, value);
    }

    /**
     * Hands the whole pending array to mUpdate and starts a new one, so the setters never write
     * into the array the UI thread is reading. Returns false when nothing was queued.
     */
    private synchronized boolean collectTestData(UpdateUi update) {
        boolean hasData = false;
        if(mUpdateTasks.size() > 0) {
            hasData = true;
            mUpdate.setData(mUpdateTasks);
            mUpdateTasks = new SparseArray<>();
        }
        return hasData;
    }
}
