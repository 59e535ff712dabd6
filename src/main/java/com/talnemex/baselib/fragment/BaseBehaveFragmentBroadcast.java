/*
 * Lets subclasses declare broadcast receivers once, in initBroadcasts during onCreate, and ties
 * their registration to onStart and onStop. Receivers added with registerReciever are registered
 * on the activity, with the fragment's category added to their filter. Those added with
 * registerLocalReciever go to the local broadcast manager instead. The category defaults in
 * onAttach to the app_name string unless setCategory already supplied a non-empty one.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBehaveFragmentBroadcast extends BaseBehaveFragment {

    public static final String KEY_CATEGORY = "category";

    private String mCategory;
    
    private final List<BroadcastAction> mActions = new ArrayList<BroadcastAction>();

    private final List<BroadcastAction> mLocalActions = new ArrayList<BroadcastAction>();

    public BaseBehaveFragmentBroadcast() {
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // setCategory must run before attach to beat this default; a later call only affects
        // filters on the next onStart.
        if (TextUtils.isEmpty(mCategory)) {
            mCategory = activity.getString(R.string.app_name);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lists are filled here once per creation; receivers added after onStart stay unregistered
        // until the next onStart.
        initBroadcasts();
    }

    protected void registerReciever(IntentFilter action, BroadcastReceiver reciever) {
        mActions.add(new BroadcastAction(action, reciever));
    }

    protected void registerLocalReciever(IntentFilter action, BroadcastReceiver reciever) {
        mLocalActions.add(new BroadcastAction(action, reciever));
    }

    protected void unregisterReciever(BroadcastReceiver reciever) {
        mActions.remove(reciever);
    }

    @Override
    public void onPause() {
        LogTv.d(this, "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogTv.d(this, "onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        LogTv.d(this, "onStart");
        super.onStart();
        final Activity activity = getActivity();
        for (BroadcastAction act : mActions) {
            IntentFilter iFilter = act.mFilter;
            // The category is added to the stored filter object itself, so each onStart adds it to
            // that same filter again.
            iFilter.addCategory(mCategory);
            activity.registerReceiver(act.mReciever, act.mFilter);
        }
        for (BroadcastAction act : mLocalActions) {
            mLocalBroadcast.registerReceiver(act.mReciever, act.mFilter);
        }
    }

    protected abstract void initBroadcasts();

    @Override
    public void onStop() {
        LogTv.d(this, "onStop");
        final Activity activity = getActivity();
        // A failure ends both loops at that point and is ignored, so super.onStop still runs.
        try {
            for (BroadcastAction act : mActions) {
                activity.unregisterReceiver(act.mReciever);
            }
            for (BroadcastAction act : mLocalActions) {
                mLocalBroadcast.unregisterReceiver(act.mReciever);
            }
        } catch (Throwable e) {
            // Do nothing
        }
        super.onStop();
    }

    private static class BroadcastAction {

        public final IntentFilter mFilter;
        public final BroadcastReceiver mReciever;
        
        public BroadcastAction(IntentFilter filter, BroadcastReceiver reciever) {
            mFilter = filter;
            mReciever = reciever;
        }
        
        @Override
        public boolean equals(Object o) {
            // Compares the wrapped receiver with the given object itself, so an action counts as
            // equal to its bare receiver rather than to another action holding it.
            return mReciever == null ? false : mReciever.equals(o);
        }
    }
}
