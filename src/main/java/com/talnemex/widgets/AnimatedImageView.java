/*
 * Image view that, when its styled attribute supplies an animation, cross-fades from the current
 * image to each new bitmap passed to setImageBitmap. If there was no image before, it plays that
 * animation instead. A cross-fade temporarily installs a TransitionDrawable, and a delayed
 * runnable later swaps in the plain bitmap drawable held in mTemporaryDrawable. That field is
 * non-null only while such a fade is pending. Without an animation, bitmaps are set directly.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talnemex.baselib.R;

/**
 * При вызове setImageBitmap() можно анимировать переключение с иконки на иконку
 * 
 */
public class AnimatedImageView extends ImageView {

    /**
     * Fade length in milliseconds. The finishing runnable is posted 50 ms later, at 250 ms, so the
     * transition has ended when it is replaced.
     */
    public static final int CROSS_FADE_DURATION = 200;

    protected Animation mAnimation;

    private BitmapDrawable mTemporaryDrawable;

    public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * No attributes are read here, so mAnimation stays null and every bitmap is set without
     * animation.
     */
    public AnimatedImageView(Context context) {
        super(context);
    }

    private void init(Context context, AttributeSet attrs) {
        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.AnimatedImageView, 0, 0);

        // Index 0 is the first attribute of the AnimatedImageView styleable; 0 means none was set.
        final int animId = ta.getResourceId(0, 0);
        ta.recycle();

        if (animId != 0) {
            mAnimation = AnimationUtils.loadAnimation(getContext(), animId);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Cancels a pending finish from an earlier fade, since the code below deals with that
        // fade's state itself.
        removeCallbacks(mFinishFadeRunnable);

        if (bm == null || mAnimation == null) {
            super.setImageBitmap(bm);
            mTemporaryDrawable = null;

        } else {
            final Drawable drawable = getDrawable();
            if (drawable == null) {
                super.setImageBitmap(bm);
                mTemporaryDrawable = null;

                animateFade();
            } else {

                if (mTemporaryDrawable != null) {
                    // notice that we call super(), to avoid infinite loop
                    super.setImageDrawable(mTemporaryDrawable);
                }
                // If a fade was still running, its target bitmap is now the drawable shown. The
                // new transition therefore starts from the latest image instead of nesting one
                // TransitionDrawable inside another.
                final Drawable firstDrawable = getDrawable();
                mTemporaryDrawable = new BitmapDrawable(getResources(), bm);

                TransitionDrawable td = new TransitionDrawable(
                        new Drawable[] { firstDrawable, mTemporaryDrawable });
                super.setImageDrawable(td);
                td.startTransition(CROSS_FADE_DURATION);

                postDelayed(mFinishFadeRunnable, CROSS_FADE_DURATION + 50);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Finishes any pending fade at once, so a detached view is not left showing a
        // TransitionDrawable.
        mFinishFadeRunnable.run();
    }

    private Runnable mFinishFadeRunnable = new Runnable() {

        @Override
        public void run() {
            final Drawable drawable = getDrawable();
            // Acts only while a transition is shown and its target is known, so running it a
            // second time does nothing.
            if (drawable != null && drawable instanceof TransitionDrawable
                    && mTemporaryDrawable != null) {
                setImageDrawable(mTemporaryDrawable);
                mTemporaryDrawable = null;
            }
        }
    };

    protected void animateFade() {
        if (mAnimation != null) {
            // Skipped while the view is not VISIBLE.
            if (getVisibility() == VISIBLE) {
                startAnimation(mAnimation);
            }
        }
    }
}
