/*
 * Sizes a video view inside a FrameLayout, based on the video's frame size, the display size
 * stored in preferences and a scale mode. onVideoSizeChanged and the scale setters store their
 * inputs, then call resizeVideoView. That method works out the width and height and posts the new
 * layout params to the UI thread. Clicks move through the modes via setScale and nextScale, and
 * the chosen mode is saved under a preference key. restoreScale reads it back.
 */
package com.talnemex.widgets;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportPlayerActivity;
import com.talnemex.tv.player.IMediaPlayer;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;

public class ScaleController implements IMediaPlayer.OnVideoSizeChangedListener, View.OnClickListener{

    /**
     * Relative tolerance on the aspect ratio. It equals 1% of the display ratio.
     */
    private static final float SCALE_PRECISION = 0.01f;
    public static final int DEFAULT_SCALE = 0;
    private static final String PREF_SCALE = "Scale";

    /**
     * Scale of the video in percent: 0 stretches to the display,
     * positive values fit inside it, negative values fill it
     */
    private int mScale;

    private Toast mToast;
    private int m_videoWidth;
    private int m_videoHeight;
    private int m_displayWidth = 0;
    private int m_displayHeight = 0;
    private final Activity mActivity;
    private final View m_videoView;

    public ScaleController(BaseSupportPlayerActivity parent, View videoView){
        mActivity = parent;
        m_videoView = videoView;
    }

    public int getCurrentScale(){
        return mScale;
    }

    public View getVideoView(){
        return m_videoView;
    }

    public SurfaceView getSurfaceView(){
        return m_videoView instanceof SurfaceView ? (SurfaceView)m_videoView : null;
    }

    /**
     * The argument is used only when the current mode is positive. Starting from 0, clicks go 0 →
     * -100 → 100 → 0, because onClick passes DEFAULT_SCALE. The toast is shown only for the values
     * -100, 0 and 100.
     */
    public final void setScale(int scale) {
        final int newScale = nextScale(scale);
        if (mToast != null)
            mToast.cancel();

        switch(newScale) {
            case -100:
                mToast = BaseSupportPlayerActivity.showToast(mActivity, mActivity.getString(R.string.zoom));
                break;

            case 0:
                mToast = BaseSupportPlayerActivity.showToast(mActivity, mActivity.getString(R.string.full_wide));
                break;

            case 100:
                mToast = BaseSupportPlayerActivity.showToast(mActivity, mActivity.getString(R.string.original));
                break;
        }

        PreferenceUtil.setInt(PREF_SCALE, newScale);
        mScale = newScale;
        resizeVideoView();
    }

    public int getDefaultScale(){
        return PreferenceUtil.getInt(PREF_SCALE, DEFAULT_SCALE);
    }

    public final void setScale0() {
        if (mScale != 0) {
            mScale  = 0;
            // Clearing the stored video size makes the next onVideoSizeChanged differ from it, so
            // a resize runs even when the size is the same as before.
            m_videoHeight = m_videoWidth = 0;
            resizeVideoView();
        }
    }

    public void restoreScale() {
        // Applies the saved mode, resizing only if it differs from the current one.
        int scalePref = getDefaultScale();
        if (mScale != scalePref) {
            mScale = scalePref;
            resizeVideoView();
        }
    }
    /**
     * Returns the icon for the current mode, using the same sign rule as getScaleIcon.
     */
    public int getNextScaleIcon() {
        return getScaleIcon(mScale);
    }

    public final boolean isScalable() {
        try {
            // A 0/0 size gives NaN, which is reported as not scalable. Example: display 16:9 ≈
            // 1.778 gives a tolerance of 0.0178. A video ratio of 1.75 differs by 0.028, so it
            // counts as scalable.
            float streamRatio = (float) m_videoWidth / m_videoHeight;
            float displayRatio = (float) m_displayWidth / m_displayHeight;

            if (Float.isNaN(streamRatio) || Float.isNaN(displayRatio))
                return false;

            float precision = (displayRatio * SCALE_PRECISION);

            return Math.abs(streamRatio - displayRatio) > precision;
        } catch (Throwable t) {
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        setScale(DEFAULT_SCALE);
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
        // Repeated reports of the same size do not trigger a layout change.
        if (m_videoWidth != width || m_videoHeight != height) {
            LogTv.d(this, "onVideoSizeChanged(", width, ",", height);
            m_videoWidth = width;
            m_videoHeight = height;
            resizeVideoView();
        }
    }

    public final void resizeVideoView() {
        int w;
        int h;

        // The display size is read again on every resize, so changes to the stored value take
        // effect on the next call.
        Point p = Util.getDisplaySizeFromPreferences();
        LogTv.d(this, "resize video view. display size - ", p);
        m_displayWidth = p.x;
        m_displayHeight = p.y;

        // Mode 0, or an unknown video size, falls through to filling the whole display.
        if ((mScale != 0) && (m_videoHeight > 0) && (m_videoWidth > 0)) {
            if (mScale > 0) {
                // Positive mode fits the video inside the display, scaled by the percentage.
                // Example: display 1920×1080 and video 640×480 at 100. Here 921600 > 691200, so
                // the height limits: w = 1080·640/480 = 1440 and h = 1080.
                if (m_displayWidth * m_videoHeight > m_videoWidth * m_displayHeight) {
                    w = m_displayHeight * m_videoWidth * mScale / (m_videoHeight * 100);
                    h = m_displayHeight * mScale / 100;
                }
                else {
                    w = m_displayWidth * mScale / 100;
                    h = m_displayWidth * m_videoHeight * mScale / (m_videoWidth * 100);
                }
            }
            else {
                // Negative mode fills the display and may overflow it. The minus signs cancel the
                // negative scale. With the same example at -100, the else branch runs, giving w =
                // 1920 and h = 1920·480/640 = 1440.
                if (m_displayWidth * m_videoHeight < m_videoWidth * m_displayHeight) {
                    w = m_displayHeight * m_videoWidth * mScale / (-m_videoHeight * 100);
                    h = m_displayHeight * mScale / (-100);
                }
                else {
                    w = m_displayWidth * mScale / (-100);
                    h = m_displayWidth * m_videoHeight * mScale / (-m_videoWidth * 100);
                }
            }
        }
        else {
            w = m_displayWidth;
            h = m_displayHeight;
        }

        LogTv.d(this, "resize video view. " + mScale + " " + m_videoWidth + "x" + m_videoHeight + " " + w + "x" + h);

        final FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) m_videoView.getLayoutParams();
        // The existing params object is changed in place. setLayoutParams runs on the UI thread
        // only when the size actually differs.
        if (layout.width != w || layout.height != h) {
            layout.width 	= w;
            layout.height 	= h;
            layout.gravity	= Gravity.CENTER;
            LogTv.d(this, "set layout params w = ", w, ". height = ", h);
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    m_videoView.setLayoutParams(layout);
                }
            });

        }
    }

    /**
     * Mode order: positive goes to the given value, 0 goes to -100, and negative goes to 100.
     */
    private int nextScale(int scale) {
        int res;

        if (mScale > 0)
            res = scale;
        else if	(mScale == 0)
            res = -100;
        else
            res = 100;

        return res;
    }

    /**
     * Only the sign of the scale picks the icon, not its size.
     */
    private static int getScaleIcon(int scale) {
        int icon;
        if (scale > 0) {
            icon = R.drawable.ic_action_overscan;
        }
        else if	(scale < 0) {
            icon = R.drawable.ic_action_noscan;
        }
        else {
            icon = R.drawable.ic_action_fitscan;
        }

        return icon;
    }


}
