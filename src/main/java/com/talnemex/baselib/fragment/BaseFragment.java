/*
 * Base for the library's fragments: it fetches the application-wide local broadcast manager on
 * attach. It also adds small helpers for casting the host activity, tiling a bitmap background and
 * posting work to the UI thread. mLocalBroadcast stays null until onAttach, so sendLocalBroadcast
 * and subclasses using the field depend on the fragment being attached first.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

public class BaseFragment extends Fragment {

    protected TvLocalBroadcastManager mLocalBroadcast;
    
    public BaseFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mLocalBroadcast = ApplicationBase.getInstance().getLocalBroadcastManager();
    }

    /**
     * Returns null both when detached and when the activity isn't of the requested type; only the
     * second case is logged.
     */
    protected <T> T  castActivity(Class<T> type) {
        Activity attach = getActivity();
        T result = null;
        if(attach != null) {
            if (!type.isInstance(attach)) {
                LogTv.d(this, " Should implement ", type.getCanonicalName());
            }
            else {
                result = type.cast(attach);
            }
        }
        
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    protected void handleTiledBack(View backGround) {
        Drawable background = backGround.getBackground();
        // A null background or any non-bitmap drawable is left as it is.
        if (background instanceof BitmapDrawable) {
            final BitmapDrawable b = (BitmapDrawable) background;
            b.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }
    
    protected void runOnUiThread(Runnable run) {
        if (run != null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(run);
            }
        }
    }
    
    protected void sendLocalBroadcast(Intent intent) {
        mLocalBroadcast.sendBroadcast(intent);
    }
}
