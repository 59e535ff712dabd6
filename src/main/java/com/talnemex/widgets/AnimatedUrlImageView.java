/*
 * UrlImageView variant that plays an animation, taken from the first attribute of its styleable,
 * each time a drawable is set while the view is visible and each time the view becomes visible.
 * The Context-only constructor reads no attributes, so with it no animation ever plays.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.talnemex.baselib.R;

public class AnimatedUrlImageView extends UrlImageView {

	private Animation mAnimation;

	public AnimatedUrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context, attrs);
	}

	public AnimatedUrlImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnimatedUrlImageView(Context context) {
		super(context);
	}
	
	private void init(Context context, AttributeSet attrs) {
		final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AnimatedUrlImageView, 0, 0);
		
		final int animId = ta.getResourceId(0, 0);
		ta.recycle();
		
		if (animId != 0) {
			mAnimation = AnimationUtils.loadAnimation(getContext(), animId);
		}
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (getVisibility() == VISIBLE && mAnimation != null) {
			startAnimation(mAnimation);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// onVisibilityChanged also fires when an ancestor changes visibility, so showing a parent
		// replays the animation too.
		if (visibility == VISIBLE && mAnimation != null) {
			startAnimation(mAnimation);
		}
	}
}
