/*
 * Shows a preview bitmap and forwards clicks on it to the host activity. setImage may be called
 * from any thread: it stores the bitmap and posts a runnable to the UI thread that applies it, if
 * the image view exists yet. onCreateView applies whatever bitmap was stored earlier, so the image
 * is shown even if it arrived before the view.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.baselib.fragment.BaseBroadcastFragment;
import com.talnemex.utils.LogTv;

/**
 * Shows a preview image that can be updated from any thread.
 */
public class AccountPreviewFragment extends BaseBroadcastFragment implements View.OnClickListener {
    private static final String TAG = "PreviewFragment";

    private OnPreviewClickListener mClickListener;

    public interface OnPreviewClickListener {
        public void onPreviewClick();
    }

    private ImageView mImage;
    /**
     * This is the latest bitmap, written by setImage on the caller's thread and read on the UI
     * thread.
     */
    private Bitmap mImageBitmap;

    private TextView mText;
    private ProgressBar mProgress;


    public void setImage(final Bitmap bitmap) {
        LogTv.d(TAG, "Scheduling bitmap");
        mImageBitmap = bitmap;
        // Without an activity nothing is posted, but the bitmap is still kept for onCreateView to
        // apply.
        Activity a = getActivity();
        if (a != null && mUpdateImage != null)
            a.runOnUiThread(mUpdateImage);
        LogTv.d(TAG, "Scheduled bitmap");
    }

    private final Runnable mUpdateImage = new Runnable() {
        @Override
        public void run() {
            LogTv.d(TAG, "Setting bitmap");
            // The image view is null until onCreateView runs; in that case the stored bitmap is
            // applied there instead.
            if (mImage != null) {
                mImage.setImageBitmap(mImageBitmap);
                LogTv.d(TAG, "Bitmap set. is null: " + (mImageBitmap == null));
            }
        }
    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogTv.d(TAG, "Preview attached");
        try {
            mClickListener = (OnPreviewClickListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString()
                    + " must implement OnPreviewClickListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogTv.d(TAG, "onCreate");

        final View view = inflater.inflate(R.layout.main_preview_image, container, false);
        // Clicks are registered only when the host implements the listener, so onClick always has
        // one to call.
        if (mClickListener != null)
            view.setOnClickListener(this);

        mImage = (ImageView) view.findViewById(R.id.preview_image1);
        // This shows any bitmap that setImage stored before the view existed.
        mImage.setImageBitmap(mImageBitmap);
        mText = (TextView) view.findViewById(R.id.preview_text);
        mProgress = (ProgressBar) view.findViewById(R.id.preview_progress_bar);
        return view;
    }

    @Override
    public void onClick(final View view) {
        mClickListener.onPreviewClick();
    }
}
