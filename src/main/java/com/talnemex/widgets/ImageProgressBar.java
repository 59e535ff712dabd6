/*
 * ImageView that clips its drawing by a progress fraction along one of four orientations chosen by
 * an XML attribute, so only part of the image shows.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talnemex.baselib.R;

public class ImageProgressBar extends ImageView {
	
	private enum Orientation {
		LeftToRight, RightToLeft, TopToBottom, BottomToTop
	}
	
	/**
	 * Fraction of the view size used in the clip in onDraw; it is not bounded here.
	 */
	private float mProgress = 0f;
	private Orientation mOrientation = Orientation.LeftToRight; 
	
    public ImageProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ImageProgressBar(Context context) {
        super(context);
    }

    public ImageProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    public void setProgress(float progress) {
    	mProgress = progress;
    	invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	int height = getHeight();
    	int width = getWidth();
    	// Progress grows the visible part for BottomToTop and RightToLeft but shrinks it for
    	// LeftToRight and TopToBottom: with width 200 and progress 0.25, LeftToRight keeps x 0 to
    	// 150 and RightToLeft keeps x 150 to 200.
    	switch (mOrientation) {
		case BottomToTop:
			canvas.clipRect(0, (int)(height * (1f - mProgress)),width, height);
			break;
		case LeftToRight:
			canvas.clipRect(0, 0,width - (int)(width * mProgress),height);
			break;
		case RightToLeft:
			canvas.clipRect((int)(width * (1f - mProgress)), 0,width, height);
			break;
		case TopToBottom:
			canvas.clipRect(0, 0,width, height - (int)(height * mProgress));
			break;
		}
        
        super.onDraw(canvas);
    }
    
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageProgressBar, 0, 0);

        try {
        	// Reads the orientation from the first styleable attribute; unknown values keep
        	// LeftToRight, as does the context-only constructor, which skips init.
        	switch (a.getInteger(0, 0)) {
			case 0:
	    		mOrientation = Orientation.LeftToRight;
				break;
			case 1:
	    		mOrientation = Orientation.RightToLeft;
				break;
			case 2:
	    		mOrientation = Orientation.TopToBottom;
				break;
			case 3:
	    		mOrientation = Orientation.BottomToTop;
				break;
			}
        } finally {
            a.recycle();
        }
    }
    
}
