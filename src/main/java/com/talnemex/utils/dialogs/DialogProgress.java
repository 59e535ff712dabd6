/*
 * Non-cancelable, frameless loading dialog that dismisses itself at a deadline on the
 * SystemClock.uptimeMillis clock. The timeout comes from the arguments and defaults to 15000 ms.
 * The deadline is computed once in onCreate and saved with the instance state, so recreation keeps
 * the original deadline. mHide is scheduled in onResume and removed in onPause, so it only fires
 * while the dialog is resumed.
 */
package com.talnemex.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.talnemex.baselib.R;

public class DialogProgress extends BaseDialog {
    public static final String TIMEOUT_MS = "timeout";
    private static final String KEY_FINISH_TIME = "finishTime";
    private static final int DEFAULT_TIMEOUT_MS = 15000;
    private Handler mHandler;
    private long mFinishTime;
    private boolean mFirstResume;

    public static final DialogProgress newInstance(Bundle args){
        DialogProgress pr = new DialogProgress();
        pr.setArguments(args);
        // Set before the dialog is shown, so back presses and outside taps do not close it.
        pr.setCancelable(false);

        return pr;
    }

    public static final DialogProgress newInstance(int timeoutMs){
        Bundle args = new Bundle();
        args.putInt(TIMEOUT_MS, timeoutMs);

        return newInstance(args);
    }

    public static final DialogProgress newInstance(){
        Bundle args = new Bundle();
        args.putInt(TIMEOUT_MS, DEFAULT_TIMEOUT_MS);

        return newInstance(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setStyle(STYLE_NO_FRAME, R.style.TvThemeSupport);

        if (savedInstanceState!=null) {
            // A restored state keeps the saved deadline; if the key is missing, a fresh 15 s
            // deadline starts.
            mFinishTime = savedInstanceState.getLong(KEY_FINISH_TIME, SystemClock.uptimeMillis()+DEFAULT_TIMEOUT_MS);
        }else {
            int timeout = DEFAULT_TIMEOUT_MS;
            Bundle args = getArguments();
            if (args!=null)
                timeout = args.getInt(TIMEOUT_MS, DEFAULT_TIMEOUT_MS);

            // For example, a 5000 ms timeout created at uptime 100000 sets the deadline to 105000.
            mFinishTime = SystemClock.uptimeMillis()+timeout;
        }
        mFirstResume = true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.loading_dialog, null);
        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onPause() {
        // Removes every pending post of mHide, so a paused dialog is not dismissed.
        mHandler.removeCallbacks(mHide);

        super.onPause();
    }

    private final Runnable mHide = new Runnable() {
        @Override public void run() {
            dismiss();
        }
    };

    @Override public void onResume() {
        super.onResume();

        if (mFirstResume) {
            // The first resume follows creation; any later resume means the dialog came back from
            // the background, and it is dismissed at once.
            mFirstResume = false;// only later resumes dismiss the dialog at once
        }else {
            mHandler.post(mHide);
        }

        // postAtTime takes an uptimeMillis timestamp, the same clock the deadline uses. A deadline
        // already passed while paused dismisses at once.
        if (mFinishTime<=SystemClock.uptimeMillis()) {
            mHandler.post(mHide);
        }else {
            mHandler.postAtTime(mHide, mFinishTime);
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_FINISH_TIME, mFinishTime);
    }
}
