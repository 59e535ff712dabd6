/*
 * Linear layout in which one child, chosen by expandChildAt, is measured wide and the others share
 * the leftover width equally, all at the layout's measured height. While measuring, each child
 * whose tag is a ViewHolder gets its title shown only if it is the expanded child. Its shadow and
 * vertical title are shown only if it is not. On API levels where the helper flag allows it, an
 * existing layout transition is narrowed to size changes, so switching the expanded child can
 * animate.
 */
package com.talnemex.widgets;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnemex.utils.ApiHelper;

public class BookShelfLayout extends LinearLayout {
    /**
     * Starts at the first child. An index outside the child range leaves every child at the shared
     * width.
     */
    private int expandedChildIndex = 0;

    public BookShelfLayout(Context context) {
        super(context);
        initialize();
    }

    public BookShelfLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BookShelfLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initialize() {
        // getLayoutTransition is null unless one was set, e.g. by animateLayoutChanges in XML, so
        // in that case nothing changes.
        if (ApiHelper.HAS_DISABLE_TRANSITION_TYPE) {
            final LayoutTransition layoutTransition = getLayoutTransition();
            if (layoutTransition != null) {
                layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
                layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
                // CHANGING covers changes not caused by adding or removing children and is off by
                // default, so it must be enabled explicitly.
                layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
            }
        }
    }

    public void expandChildAt(int index) {
        this.expandedChildIndex = index;
        // Triggers a new measure pass, in which the widths and the holder visibilities are
        // recomputed.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default pass runs first to fix this layout's own measured size. The children are
        // then measured again with the widths computed here.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int fullWidth = getMeasuredWidth();
        int childCount = getChildCount();
        int childWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        // The expanded width is 3.06 times the height, capped at the full width. E.g. with height
        // 100, width 600 and four children, the expanded child gets 306 and the others (600 - 306)
        // / 3 = 98 each. Integer division can leave a few pixels unused.
        int expandedChildWidth = (int)(getMeasuredHeight() * 3.06f);
        if (expandedChildWidth > fullWidth) {
            expandedChildWidth = fullWidth;
        }
        int expandedChildWidthSpec = MeasureSpec.makeMeasureSpec(expandedChildWidth, MeasureSpec.EXACTLY);
        // With a single child, the shared spec stays UNSPECIFIED with size 0; that child gets the
        // expanded width when the index is 0.
        if (childCount > 1) {
            childWidth = MeasureSpec.makeMeasureSpec((fullWidth - expandedChildWidth) / (childCount - 1), MeasureSpec.EXACTLY);
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure((i == expandedChildIndex) ? expandedChildWidthSpec : childWidth, childHeight);
            // A child's tag must be null or a ViewHolder; any other tag makes this cast throw.
            final ViewHolder holder = (ViewHolder) child.getTag();
            if (holder != null) {
                if (holder.name != null) {
                    holder.name.setVisibility((i == expandedChildIndex) ? VISIBLE : INVISIBLE);
                }
                if (holder.shadow != null) {
                    holder.shadow.setVisibility((i == expandedChildIndex) ? INVISIBLE : VISIBLE);
                }
                if (holder.verticalName != null) {
                    holder.verticalName.setVisibility((i != expandedChildIndex) ? VISIBLE : INVISIBLE);
                }
            }
        }
    }

    public static final class ViewHolder {
        public final ImageView preview;
        public final TextView name;
        public final View shadow;
        public final TextView verticalName;

        public ViewHolder(ImageView preview, TextView name, View shadow, TextView verticalName) {
            this.preview = preview;
            this.name = name;
            this.shadow = shadow;
            this.verticalName = verticalName;
        }
    }
}
