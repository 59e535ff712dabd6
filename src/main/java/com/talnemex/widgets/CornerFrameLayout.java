/*
 * Clips its children to rounded corners before they draw, choosing which of the four corners to
 * round from bit flags read from XML. dispatchDraw calls round once for all corners together, or
 * once per selected corner; each call intersects the canvas clip with a rounded rectangle, so
 * separate calls combine. Views with a positive radius on devices flagged by ApiHelper use a
 * software layer.
 */
package com.talnemex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talnemex.baselib.R;
import com.talnemex.utils.ApiHelper;

/**
 * FrameLayout that have rounded corners if R.styleable#CornerFrameLayout_cornerRadius set.
 */
public class CornerFrameLayout extends AspectFrameLayout {

    /**
     * One bit per corner; the corner attribute is read as a mask, and isFlag tests it.
     */
    private static final int FLAG_LEFT_TOP = 0x1;
    private static final int FLAG_RIGHT_TOP = 0x2;
    private static final int FLAG_RIGHT_BOTTOM = 0x4;
    private static final int FLAG_LEFT_BOTTOM = 0x8;

    private static final int FLAG_ALL = FLAG_LEFT_TOP | FLAG_RIGHT_TOP | FLAG_RIGHT_BOTTOM | FLAG_LEFT_BOTTOM;

    private Path mClipPath;
    private RectF mRect;

    private float mCornerRadius;
    /**
     * Without the attribute, all four corners are rounded.
     */
    private int mCornerFlags = FLAG_ALL;

    public CornerFrameLayout(Context context) {
        super(context);
        mClipPath = new Path();
        mRect = new RectF();
    }

    public CornerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mClipPath = new Path();
        mRect = new RectF();

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CornerFrameLayout, 0, 0);
        try {
            mCornerRadius = a.getDimension(R.styleable.CornerFrameLayout_cornerRadius, 0f);
            mCornerFlags = a.getInt(R.styleable.CornerFrameLayout_corner, FLAG_ALL);
        } finally {
            a.recycle();
        }

        // Skipped in edit mode, with no radius, or where ApiHelper reports no hardware
        // acceleration.
        if (!isInEditMode() && mCornerRadius > 0 && ApiHelper.HAS_HARDWARE_ACCELERATION) {
            setupHwAcceleration();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mCornerRadius > 0) {
            if (mCornerFlags == FLAG_ALL) {
                round(canvas, mCornerRadius, 0f, 0f, getWidth(), getHeight());
            } else {
                // Each single-corner rectangle reaches one radius past the opposite edges, so only
                // the chosen corner's curve falls inside the view; example: 100×50 view, radius
                // 10, left-top clips to 0,0,110,60.
                if (isFlag(mCornerFlags, FLAG_LEFT_TOP))
                    round(canvas, mCornerRadius, 0f, 0f, getWidth() + mCornerRadius, getHeight() + mCornerRadius);
                if (isFlag(mCornerFlags, FLAG_RIGHT_TOP))
                    round(canvas, mCornerRadius, -mCornerRadius, 0f, getWidth(), getHeight() + mCornerRadius);
                if (isFlag(mCornerFlags, FLAG_RIGHT_BOTTOM))
                    round(canvas, mCornerRadius, -mCornerRadius, -mCornerRadius, getWidth(), getHeight());
                if (isFlag(mCornerFlags, FLAG_LEFT_BOTTOM))
                    round(canvas, mCornerRadius, 0f, -mCornerRadius, getWidth() + mCornerRadius, getHeight());
            }
        }
        // Children draw inside the clip set above.
        super.dispatchDraw(canvas);
    }

    @TargetApi(11)
    private void setupHwAcceleration() {
        // Switches this view to a software layer, so drawing, clipPath included, runs in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void round(Canvas canvas, float cornerRadius, float left, float top, float right, float bottom) {
        mClipPath.reset();
        mRect.set(left, top, right, bottom);
        mClipPath.addRoundRect(mRect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(mClipPath);
    }

    private static boolean isFlag(int base, int flag) {
        // True when the mask shares any bit with the flag.
        return (base & flag) > 0;
    }
}
