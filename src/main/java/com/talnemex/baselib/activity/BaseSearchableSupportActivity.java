/*
 * A base activity that turns ACTION_SEARCH intents into local broadcasts and shows a progress
 * dialog when no answer comes quickly. Each search intent is broadcast, and a progress dialog is
 * scheduled half a second later. hideProgress cancels the dialog if it is called in time. A newer
 * intent cancels the pending dialog before it is handled.
 */
package com.talnemex.baselib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.utils.dialogs.DialogProgress;

public abstract class BaseSearchableSupportActivity extends BaseSupportActivity {
    private Handler mHandler;
    private final static int SEARCH_PROGRESS_TIMEOUT_MS = 2000;
    private static final int SEARCH_PROGRESS_LAUNCH_DELAY_MS = 500;
    /**
     * Shows a progress dialog created with a 2000 ms timeout; it is posted with a 500 ms delay.
     */
    private final Runnable mLaunchProgress = new Runnable() {
        @Override
        public void run() {
            showDialog(DialogProgress.newInstance(SEARCH_PROGRESS_TIMEOUT_MS));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        // The launch intent is handled without collapsing the search view, because the options
        // menu does not exist yet.
        handleIntent(getIntent(), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mHandler.removeCallbacks(mLaunchProgress);
        handleIntent(intent, true);
    }

    private void handleIntent(Intent intent, boolean collapse) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (collapse) {
                // This expects mOptionsMenu to have been set by onCreateOptionsMenu. Clearing the
                // query before collapsing leaves the search view empty for the next search.
                MenuItem menuItem = mOptionsMenu.findItem(R.id.menu_search);
                if (menuItem!=null){
                    SearchView view  = (SearchView) MenuItemCompat.getActionView(menuItem);
                    view.setQuery("", false);
                    MenuItemCompat.collapseActionView(menuItem);
                }
            }

            onSearchIntent(intent);
        }
    }

    protected void onSearchIntent(Intent intent) {
        int flags = intent.getFlags();
        // Intents replayed from recent-task history are ignored, so reopening the app does not
        // repeat an old search.
        if ((Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & flags) == 0) {
            sendLocalBroadcast(intent);
            mHandler.postDelayed(mLaunchProgress, SEARCH_PROGRESS_LAUNCH_DELAY_MS);
        }
    }

    public void hideProgress() {
        // This only cancels a pending launch; it does not dismiss a dialog that is already
        // showing.
        mHandler.removeCallbacks(mLaunchProgress);
    }
}
