/*
 * Shows a tutorial layout as a hidable player control, acting as its own touch listener. A touch
 * down schedules hiding with zero delay.
 */
package com.talnemex.tv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.R;
import com.talnemex.utils.Util;

public class BasePlayerTutorialControl extends BaseHidablePlayerControl {

    public static BasePlayerTutorialControl newInstance() {
        BasePlayerTutorialControl bc = new BasePlayerTutorialControl();
        return bc;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_tutorial, container, false);
        // The control itself receives touches through onTouch below.
        view.setOnTouchListener(this);
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = Util.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            scheduleHide(0);
        }
        // Returning false leaves the event unconsumed, so other handling of it still runs.
        return false;
    }

}
