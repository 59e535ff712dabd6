/*
 * Shows a brightness or volume level in an overlay that hides itself shortly after the last
 * change. The constructor finds the icon and progress bar and hides the view. Each show call
 * updates both, makes the view visible and restarts the hide timer.
 */
package com.talnemex.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talnemex.baselib.R;

/**
 * Brief overlay with the level of a player preference: brightness (key 0) or volume (key 1). The
 * icon's image level is set to the key, so a level-list drawable picks the matching icon; the
 * overlay hides itself a moment after the last change.
 */
public class PlayerPreferenceViewHolder {

    private static final int MAX_LEVEL = 100;
    private static final long HIDE_DELAY_MS = 1500;

    private final View mView;
    private final ImageView mIcon;
    private final ProgressBar mLevel;

    /**
     * One shared Runnable, so removeCallbacks can cancel the pending hide posted by an earlier
     * call.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            mView.setVisibility(View.GONE);
        }
    };

    public PlayerPreferenceViewHolder(View view) {
        mView = view;
        mIcon = (ImageView) view.findViewById(R.id.icon);
        mLevel = (ProgressBar) view.findViewById(R.id.progress);
        // The bar runs from 0 to 100, and show scales the 0 to 1 value onto it.
        mLevel.setMax(MAX_LEVEL);
        mView.setVisibility(View.GONE);
    }

    /**
     * @param preferenceKey 0 for brightness, 1 for volume
     * @param value level from 0 to 1
     */
    public void show(int preferenceKey, float value) {
        mIcon.setImageLevel(preferenceKey);
        // Example: a value of 0.426 becomes round(42.6), which is progress 43.
        mLevel.setProgress(Math.round(value * MAX_LEVEL));
        mView.setVisibility(View.VISIBLE);
        // Removing the pending hide before posting a new one keeps the overlay up for the full
        // delay after every change.
        mView.removeCallbacks(mHide);
        mView.postDelayed(mHide, HIDE_DELAY_MS);
    }
}
