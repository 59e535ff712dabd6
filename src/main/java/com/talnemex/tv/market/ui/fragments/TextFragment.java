/*
 * Shows a single string in a TextView, keeping it across recreation through the saved state and
 * pushing updates onto the UI thread.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.baselib.fragment.BaseFragment;

public class TextFragment extends BaseFragment {
    private static final String KEY_TEXT = "text";

    private String mText;

    private TextView mTextView;

    public static final TextFragment newInstance() {
        return new TextFragment();
    }

    /**
     * Stores the text and, while attached to an activity, posts mSetText to the UI thread; while
     * detached only the field changes.
     */
    public void setText(final String text) {
        mText = text;
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(mSetText);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mText = savedInstanceState.getString(KEY_TEXT);
        }
        // Defaults to an empty string so a fresh fragment starts with empty text rather than null.
        if (mText == null) {
            mText = "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mTextView = (TextView) inflater.inflate(R.layout.fragment_text, container, false);
        return mTextView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString(KEY_TEXT, mText);
        super.onSaveInstanceState(outState);
    }

    private final Runnable mSetText = new Runnable() {

        @Override
        public void run() {
            // mTextView is set only in onCreateView, so it is null until the view is inflated.
            if (mTextView != null) {
                mTextView.setText(mText);
            }
        }
    };
}
