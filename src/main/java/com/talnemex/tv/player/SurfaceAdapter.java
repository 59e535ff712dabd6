/*
 * Adapts a plain SurfaceView for video output. The constructor hooks the holder callback and shows
 * the view, setToPlayer hands the view to a player, and onDestroy hides it and unhooks the same
 * callback.
 */
package com.talnemex.tv.player;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class SurfaceAdapter extends SurfaceAdapterAbstract {

    private final SurfaceView mSurfaceView;
    public static final SurfaceAdapterAbstract init(View v, SurfaceHolder.Callback m) {
        // A view that is not a SurfaceView throws ClassCastException here, and only null returns
        // null.
        SurfaceView surf = (SurfaceView) v;
        return surf == null ? null : new SurfaceAdapter(surf, m);
    }
    
    private SurfaceHolder.Callback mCallback;

    public SurfaceAdapter(SurfaceView view, SurfaceHolder.Callback callback) {
        mSurfaceView = view;
        mSurfaceView.getHolder().addCallback(callback);
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        view.setVisibility(View.VISIBLE);
        // The callback is kept so that recreateSurface and onDestroy reuse the one added above.
        mCallback = callback;
    }

    @Override
    public void setToPlayer(IMediaPlayer player) {
        player.setSurfaceView(mSurfaceView);
        player.setScreenOnWhilePlaying(true);
    }

    @Override
    public void recreateSurface(Activity activity) {
       PlayerUtils.recreateSurfaceHolder(activity, mSurfaceView, mCallback);
    }

    @Override
    public void onDestroy() {
        mSurfaceView.setVisibility(View.INVISIBLE);
        mSurfaceView.getHolder().removeCallback(mCallback);
    }

    @Override
    public int getFPS() {
        return SURFACE_VIDEO_FPS;
    }

}
