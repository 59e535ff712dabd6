/*
 * A stateless fragment whose view is an indeterminate progress spinner centred in a FrameLayout
 * built in code, so newInstance simply constructs it.
 */
package com.talnemex.tv.market.ui.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.talnemex.baselib.fragment.BaseFragment;

/**
 * Progress page shown while a page is loading: a spinner in the middle of the container. The
 * views are built in code, as no layout exists for it.
 */
public class LoadingFragment extends BaseFragment {

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FrameLayout result = new FrameLayout(inflater.getContext());
        final ProgressBar progress = new ProgressBar(inflater.getContext());
        progress.setIndeterminate(true);
        // WRAP_CONTENT with CENTER gravity keeps the spinner at its natural size in the middle of
        // the frame.
        result.addView(progress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return result;
    }
}
