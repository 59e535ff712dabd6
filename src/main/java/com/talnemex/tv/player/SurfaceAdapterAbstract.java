/*
 * Chooses and wraps a surface for video output behind one interface.
 */
package com.talnemex.tv.player;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.View;

import com.talnemex.utils.ApiHelper;

public abstract class SurfaceAdapterAbstract {

    /**
     * This is the value SurfaceAdapter.getFPS returns.
     */
    public static final int SURFACE_VIDEO_FPS = 24;
    
    /**
     * Returns null if view or callback is null. Otherwise it makes the view visible, tries the
     * texture adapter when ApiHelper.api(14) holds, and falls back to SurfaceAdapter when that
     * gives null.
     */
    public static final SurfaceAdapterAbstract createSurface(View view, SurfaceHolder.Callback callback) {
        SurfaceAdapterAbstract res = null;
        if (view != null && callback != null) {
            if (view.getVisibility() != View.VISIBLE)
                view.setVisibility(View.VISIBLE);
            if (ApiHelper.api(14))
                res = SurfaceAdapterTexture.init(view, callback);

            if (res == null) {
                res = SurfaceAdapter.init(view, callback);
            }

        }

        return res;
    }
    
    public abstract void setToPlayer(IMediaPlayer player);

    public abstract void recreateSurface(Activity activity);

    public abstract void onDestroy();
    
    /**
     * @return video frame rate of the surface
     */
    public abstract int getFPS();

}
