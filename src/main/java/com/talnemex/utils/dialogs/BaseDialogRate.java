/*
 * Builds an OK/Cancel dialog around a RatingBar. onCreateDialog makes the bar from mMaxRating and
 * mRating, and a change listener writes each user change back into mRating. onClick calls saveRate
 * only for the positive button, so the subclass reads mRating there.
 */
package com.talnemex.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RatingBar;

/**
 * Dialog with a RatingBar of mMaxRating whole stars, starting at mRating. The subclass sets both
 * before the dialog is created and gets saveRate() with the chosen mRating on OK.
 */
public abstract class BaseDialogRate extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Changed live while the user drags the bar, so after Cancel it can still hold the unsaved
     * choice.
     */
    protected float mRating;
    protected int mMaxRating;

    protected abstract void saveRate();

    protected abstract String getTitle();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final RatingBar ratingBar = new RatingBar(getActivity());
        // Setting both the star count and the maximum to mMaxRating, with a step of 1, makes each
        // unit of progress one whole star.
        ratingBar.setNumStars(mMaxRating);
        ratingBar.setMax(mMaxRating);
        ratingBar.setStepSize(1f);
        ratingBar.setRating(mRating);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Fires for changes made in code as well as by the user, since fromUser is not
                // checked.
                mRating = rating;
            }
        });
        // The frame keeps the bar at its own width, so it shows exactly mMaxRating stars.
        final FrameLayout frame = new FrameLayout(getActivity());
        frame.addView(ratingBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The negative button has no listener, so Cancel only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setView(frame)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog registers this listener only for the positive button; the check keeps
        // saveRate tied to OK.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            saveRate();
        }
    }
}
