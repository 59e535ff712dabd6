/*
 * Frame layout that makes its content area square, as wide as it is measured, and draws its
 * children turned by 45 degrees around the centre. The turn is 315 degrees normally and 45 when
 * Util.isRTL() is true. The first measured width and height are kept for the inner and outer width
 * getters and for the vertical shift in dispatchDraw. The listener is told after every measure
 * pass, once those fields are set.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.talnemex.utils.Util;

public class RotationContainer extends FrameLayout {  
	private static final float ANGLE = 315.0f;
	
	public interface OnMeasuredListener {
		void onContainerMeasured(RotationContainer sender);
	}
	
	private OnMeasuredListener mListener;
	private int mWidth;
	private int mHeight;
	
	public RotationContainer(Context context) {
		super(context);
	}

	public RotationContainer(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public RotationContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public int getInnerWidth() {
		// Example: measured width 400 and height 50 give 400/√2 - √2·50 ≈ 282.8 - 70.7, cast to
		// 212.
		return (int)(mWidth / Math.sqrt(2) - Math.sqrt(2 * mHeight * mHeight));
	}
	
	public int getOuterWidth() {
		// Example: width 400 gives 282.
		return (int) (mWidth / Math.sqrt(2));
	}
	
	public void setOnMeasuredListener(OnMeasuredListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    mWidth = getMeasuredWidth();
	    mHeight = getMeasuredHeight();
	    if (mWidth > 0) {
	    	int measureSpec = MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.EXACTLY);
	    	// Measures the children again as a width-by-width square. mHeight still holds the
	    	// height from the first pass.
	    	super.onMeasure(measureSpec, measureSpec);
	    }
	    
	    if (mListener != null)
	    	mListener.onContainerMeasured(this);	    	    
	}
	
	@Override
    protected void dispatchDraw(Canvas canvas) {	
		canvas.save();
		int w = getWidth();
		int h = getHeight();
		// Shift applied after rotation. Example: a square of side 400 with mHeight 50 gives (400 -
		// 50 - 565.7) / 2 ≈ -107.8. The content moves about 108 pixels along the rotated y axis.
		double dY = (mWidth - mHeight - Math.sqrt(2 * w * w)) / 2f;
		if (Util.isRTL())
			canvas.rotate(45, w / 2, h / 2);
		else
			canvas.rotate(ANGLE, w / 2, h / 2);
		canvas.translate(0, (float)dY);					
    	super.dispatchDraw(canvas);
    	// Restoring undoes both the rotation and the translation before the parent continues
    	// drawing.
    	canvas.restore();
	}	
}
