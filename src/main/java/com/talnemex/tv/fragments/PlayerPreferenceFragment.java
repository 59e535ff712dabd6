/*
 * Inflates the player preference layout and wraps it in a PlayerPreferenceViewHolder. show
 * forwards a preference key and value to that holder, which exists only after onCreateView has
 * run.
 */
package com.talnemex.tv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.R;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.utils.PlayerPreferenceViewHolder;

public class PlayerPreferenceFragment extends BaseFragment {

    PlayerPreferenceViewHolder mViewHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_preference, container, false);
        mViewHandler = new PlayerPreferenceViewHolder(view);
        return view;
    }

    public void show(int preferenceKey, float value) {
        mViewHandler.show(preferenceKey, value);
    }
}
