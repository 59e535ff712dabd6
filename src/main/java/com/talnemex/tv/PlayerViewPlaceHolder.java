/*
 * A FrameLayout that places its children against the largest display width and height it has seen
 * rather than against its own bounds, shifting each child by this view's offset in the root view.
 * The sizes are kept in preferences, with dispWv2 as the longer side and dispHv2 as the shorter.
 * They are read at construction and raised in onLayout. Subclasses can change the size used for
 * each child through getChildWidth and getChildHeight.
 */
package com.talnemex.tv;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

public class PlayerViewPlaceHolder extends FrameLayout {
    /**
     * Used when a child's layout gravity is unset (-1).
     */
    private static final int DEFAULT_CHILD_GRAVITY = Gravity.TOP | Gravity.LEFT;

    private static final String TAG = "PlayerViewPlaceHolder";

    protected int mDisplayH;
    protected int mDisplayW;

    public PlayerViewPlaceHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Missing values read as 0 and grow in onLayout; min and max make mDisplayH the shorter
        // side.
        final int dispHv2 = PreferenceUtil.getInt("dispHv2", 0);
        final int dispWv2 = PreferenceUtil.getInt("dispWv2", 0);
        mDisplayH = Math.min(dispHv2, dispWv2);
        mDisplayW = Math.max(dispHv2, dispWv2);
    }

    public PlayerViewPlaceHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerViewPlaceHolder(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout runs only when the right coordinate is at least the bottom one; otherwise
        // children keep their previous positions.
        if (r >= b) {
            final Point offset = getGlobalOffset();
            // The stored size only grows; for example, stored 1280x720 and a layout with r=1920,
            // b=1080 saves 1920x1080.
            if (b > mDisplayH) {
                mDisplayH = b;
                saveSizePreferences(mDisplayW, mDisplayH);
            }
            if (r > mDisplayW) {
                mDisplayW = r;
                saveSizePreferences(mDisplayW, mDisplayH);
            }

            // Children are placed against the largest known display size, shifted back by this view's global offset
            int parentLeft = 0;
            int parentTop = 0;

            final int parentHeight = mDisplayH;
            final int parentWidth = mDisplayW;

            for (int i = 0, count = getChildCount(); i < count; i++) {
                final View view = getChildAt(i);
                if (view.getVisibility() != GONE) {
                    final LayoutParams lp = (LayoutParams) view.getLayoutParams();
                    final int width = getChildWidth(view);
                    final int height = getChildHeight(view);

                    int gravity = lp.gravity;
                    if (gravity == -1) {
                        gravity = DEFAULT_CHILD_GRAVITY;
                    }

                    int childLeft;
                    int childTop;

                    // For example, CENTER_HORIZONTAL with mDisplayW 1920 and a 1280-wide child
                    // gives childLeft 320; centring ignores margins, RIGHT and BOTTOM subtract the
                    // far margin, and any other value uses the near margin.
                    final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                    final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                    switch (horizontalGravity) {
                        case Gravity.CENTER_HORIZONTAL:
                            childLeft = (parentWidth + parentLeft - width) / 2;
                            break;
                        case Gravity.RIGHT:
                            childLeft = parentWidth + parentLeft - width - lp.rightMargin;
                            break;
                        case Gravity.LEFT:
                            childLeft = parentLeft + lp.leftMargin;
                            break;
                        default:
                            childLeft = parentLeft + lp.leftMargin;
                    }

                    switch (verticalGravity) {
                        case Gravity.TOP:
                            childTop = parentTop + lp.topMargin;
                            break;
                        case Gravity.CENTER_VERTICAL:
                            childTop = (parentHeight + parentTop - height) / 2;
                            break;
                        case Gravity.BOTTOM:
                            childTop = parentHeight + parentTop - height - lp.bottomMargin;
                            break;
                        default:
                            childTop = parentTop + lp.topMargin;
                    }

                    // With the view at root offset (100, 0), that child's left becomes 220, which
                    // puts it at x 320 in the root.
                    childLeft -= offset.x;
                    childTop -= offset.y;

                    LogTv.d(TAG, "layout: " + childLeft + "/" + childTop + "/" + (childLeft + width) + "/" + (childTop + height)
                            + " gravity: hor/vert - " + horizontalGravity + "/" + verticalGravity);
                    view.layout(childLeft, childTop, childLeft + width, childTop + height);
                }

            }
        }
    }

    /**
     * Measured size by default; overriding it changes both placement and laid-out size.
     */
    protected int getChildHeight(View view) {
        return view.getMeasuredHeight();
    }

    protected int getChildWidth(View view) {
        return view.getMeasuredWidth();
    }

    private void saveSizePreferences(int displayW, int displayH) {
        // Equal sides are not saved; otherwise the longer side is stored as width.
        if (displayH != displayW) {
            int dispWv2 = Math.max(displayW, displayH);
            int dispHv2 = Math.min(displayW, displayH);
            PreferenceUtil.setInt("dispHv2", dispHv2);
            PreferenceUtil.setInt("dispWv2", dispWv2);
        }
    }

    protected Point getGlobalOffset() {
        // getGlobalVisibleRect fills the Point with this view's top-left offset in root
        // coordinates; only the Point is returned.
        final Point result = new Point();
        final Rect r = new Rect();
        getGlobalVisibleRect(r, result);
        return result;
    }
}
