/*
 * Builds one pager page from a layout resource: newInstance stores the id in the arguments bundle,
 * so it survives the fragment being recreated, and onCreateView reads it back and inflates it,
 * returning no view for id 0.
 */
package com.talnemex.baselib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the "what's new" pager: shows the layout given to newInstance; 0 means no layout
 * and gives an empty page.
 */
public class NewFeaturesPageFragment extends Fragment {

    private static final String KEY_LAYOUT_ID = "layoutId";

    public static Fragment newInstance(int layoutResId) {
        final Bundle args = new Bundle();
        args.putInt(KEY_LAYOUT_ID, layoutResId);
        final NewFeaturesPageFragment fragment = new NewFeaturesPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutId = getArguments().getInt(KEY_LAYOUT_ID);
        // Inflates without attaching to container, because the fragment manager adds the returned
        // view itself.
        return layoutId == 0 ? null : inflater.inflate(layoutId, container, false);
    }
}
