/*
 * Row of dots that shows the current page of a set and can cycle through the pages on its own. A
 * Handler posts a Runnable that advances the index, redraws and notifies the listener with
 * touchedByUser false, then reposts itself. Page setters, taps and the visibility and detach
 * callbacks restart or cancel that same Runnable. The index-changing methods all go through
 * setActivePage. Those calls notify the listener with touchedByUser true, unless feedback is
 * turned off.
 */
package com.talnemex.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnemex.baselib.R;

public class PageIndicator extends View {
		
	/**
	 * Delay between automatic page advances, in milliseconds.
	 */
	public static final int DEFAULT_ANIMATION_TIMER_MS = 10000;
	
	public interface OnIndicatorChangeListener {
		void onIndicatorValueChanged(PageIndicator sender, int value, boolean touchedByUser);
	}
	
	private final Paint mDotActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDotNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Handler mHandler;
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// With zero or one page there is nothing to cycle. The Runnable then stops itself by
			// not reposting.
			if (mDotCount > 1) {
				mIndex = (mIndex + 1) % mDotCount;
				invalidate();
				if (mListener != null)
					mListener.onIndicatorValueChanged(PageIndicator.this, mIndex, false);
				// The pending post is removed before reposting, so only one advance is ever
				// queued.
				mHandler.removeCallbacks(mRunnable);
				mHandler.postDelayed(mRunnable, mAnimatonTime);
			}
		}
		
	};
	
	private int mAnimatonTime;
	private int mRadius;
	private int mDotMargin;
	private int mDotCount;
	private int mIndex;
	private boolean mIsPressed;
	private OnIndicatorChangeListener mListener;
	
	public PageIndicator(Context ctx) {
		super(ctx);
		init();
	}
	
	public PageIndicator(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);		
		init();
	}
	
	public PageIndicator(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);		
		init();
	}
	
	private void init() {
		mIndex = 0;
		mIsPressed = false;
		mHandler = new Handler();
		mAnimatonTime = DEFAULT_ANIMATION_TIMER_MS;
		// The left padding, read once here, doubles as the gap between dots. Changing the padding
		// later does not change the gap.
		mDotMargin = getPaddingLeft();
		Resources res = getResources();
		mRadius = res.getDimensionPixelSize(R.dimen.circle_indicator_radius);
		mDotActive.setStyle(Paint.Style.FILL);
		mDotActive.setColor(res.getColor(R.color.active_dot_color));
		mDotNormal.setStyle(Paint.Style.FILL);
		mDotNormal.setColor(res.getColor(R.color.normal_dot_color));
	}
	
	private void restartTimer() {
		// The timer only runs while the view is clickable. A non-clickable indicator never
		// advances on its own through this path.
		if (isClickable()) {
			mHandler.removeCallbacks(mRunnable);
			mHandler.postDelayed(mRunnable, mAnimatonTime);
		}
	}
	
	/**
	 * Setting the page count always resets the index to 0 and restarts the timer.
	 */
	public void setPages(int val) {
		mIndex = 0;
		mDotCount = val;
		restartTimer();
		invalidate();
	}
	
	public void setAnimationTimerMs(int val) {
		mAnimatonTime = val;
	}
	
	public void setActivePage(int val) {
		setActivePage(val, true);
	}
	
	public int getActivePage() {
		return mIndex;
	}
	
	public void setActivePage(int val, boolean isNeedFeedback) {
		mIndex = val;
		restartTimer();
		if (mListener != null && isNeedFeedback)
			mListener.onIndicatorValueChanged(this, mIndex, true);
		invalidate();
	}	
	
	public void increaseWithLimitBy(int val) {
		// Clamps at the last page. Example with 5 pages at index 3: a call with 4 gives 7, which
		// is too far, so the index goes to 4. At index 4 nothing changes and the listener is not
		// called.
		if ((mIndex + val) < mDotCount)
			setActivePage(mIndex + val);
		else if ((mIndex + 1) < mDotCount)
			setActivePage(mDotCount - 1);
	}
	
	public void decreaseWithLimitBy(int val) {
		// Mirror of increaseWithLimitBy. It stops at page 0 and does nothing when already there.
		if ((mIndex - val) >= 0)
			setActivePage(mIndex - val);
		else if ((mIndex - 1) >= 0)
			setActivePage(0);
	}
	
	public void increaseBy(int val) {
		// Wraps around. Example with 5 pages at index 3: a call with 4 gives 7 % 5 = 2.
		setActivePage((mIndex + val) % mDotCount);
	}
	
	public void decreaseBy(int val) {
		// The dot count is added before the modulo so the result stays non-negative. Example with
		// 5 pages at index 1: a call with 2 gives (1 - 2 + 5) % 5 = 4.
		setActivePage((mIndex - val + mDotCount) % mDotCount);
	}
	
	public void setProgressChangeListener(OnIndicatorChangeListener listener) {		
		mListener = listener;				
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	   super.onMeasure(widthMeasureSpec, heightMeasureSpec);	  
	   // The height always fits one dot plus the vertical padding. The width is taken straight
	   // from the parent's spec size.
	   int desiredHeight = mRadius * 2 + getPaddingBottom() + getPaddingTop();
	   setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), desiredHeight);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops every pending post so the Runnable cannot fire after the view leaves the window.
		mHandler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDotCount > 1) {			
			// Left edge that centres the row. Example: width 200, 3 dots, radius 10 and margin 10
			// take up 60 + 20 = 80 pixels, so dX is 60. The dot centres then fall at 70, 100 and
			// 130.
			float dX = (getMeasuredWidth() - (mDotCount * mRadius * 2) - ((mDotCount - 1) * mDotMargin)) / 2.0f ;			
			float dY = getMeasuredHeight() / 2;			
			for (int i = 0; i < mDotCount; i++) {
				canvas.drawCircle(dX + mRadius, dY, mRadius, (i == mIndex) ? mDotActive : mDotNormal);
				dX += mRadius * 2 + mDotMargin;
			}
		}
	}
	
	public void start() {
		restartTimer();
	}
	
	public void stop() {
		mHandler.removeCallbacks(mRunnable);
	}

	@TargetApi(8)
	@Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Auto-advance runs only while the view is visible.
        if (visibility == VISIBLE)
            start();
        else
            stop();
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent m) {
		if (!isClickable())
			return super.onTouchEvent(m);
		
		// A DOWN must come before an UP to count as a tap. Both are consumed only when the view is
		// clickable.
		switch (m.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mIsPressed = true;
			break;
			
		case MotionEvent.ACTION_UP:
			if (mIsPressed && mDotCount > 0) {				
				int x = (int) m.getX();
				int width = mDotCount * mRadius * 2 + (mDotCount - 1) * mDotMargin;				
				int offsetX = (getMeasuredWidth() - width) / 2;
				// Maps the tap to a dot slot. With the numbers above, the offset is 60 and a slot
				// is 30 wide, so x = 95 gives 35 / 30 = 1. Integer division truncates toward zero,
				// so a tap up to 29 pixels left of the row still gives 0. Only taps further out
				// move one page back.
				int index = (x - offsetX) / (2 * mRadius + mDotMargin);
				if (index < 0)
					setActivePage((mIndex - 1 + mDotCount) % mDotCount);
				else if (index > (mDotCount - 1))
					setActivePage((mIndex + 1) % mDotCount);
				else
					setActivePage(index);
				// The break sits inside the if. An UP without a prior press, or with no pages,
				// falls through to default and goes to the superclass.
				break;
			}
			
		default:
			return super.onTouchEvent(m);
		}
		
		return true;
	}
}
