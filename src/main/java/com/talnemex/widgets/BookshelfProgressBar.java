/*
 * Draws a centred row of filled circles with one highlighted as the current index, and a Handler
 * timer moves the highlight one step forward, wrapping to the first dot. Each change to the index,
 * dot count or interval restarts the timer, so a manual change delays the next automatic step by a
 * full interval. Attaching to a window resets the index to zero and starts the timer, and
 * detaching removes the pending step. A tap on a dot selects it, and a tap beyond either end of
 * the row steps back or forward with wrap-around. The listener hears every change, with a flag
 * that is false for timer steps and true for notifying setProgress calls.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnemex.baselib.R;

public class BookshelfProgressBar extends View {
	public BookshelfProgressBar(Context context) {
		super(context);
		init(context);
	}

	public BookshelfProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BookshelfProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Dot radius in pixels, read from a dimension resource; it also fixes the measured height.
	 */
	private int mRadius;
	
	/**
	 * Highlighted dot; the timer and the modular helpers keep it in 0 to mDotCount-1, but
	 * setProgress stores whatever value it is given.
	 */
	private int mIndex = 0;
	/**
	 * Gap between neighbouring dots, taken from the left padding once at construction, so later
	 * padding changes do not alter spacing.
	 */
	private int mDotMargin = 0;
	
	private int mDotCount = 0;
	/**
	 * Delay in milliseconds between automatic steps.
	 */
	private int mAnimatonTimer = 5000;
	
	private boolean isPressed = false;
	
	private Resources mResources;
	
	private Paint mDotActive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mDotNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Handler mHandler = new Handler();
	private ProgressChangedListener mListener;
	
	private int mWidth;
	private int mHeight;
	
	
	/**
	 * Reposts itself only while dots exist, so with zero dots the chain stops until restartTimer
	 * posts it again; with 3 dots the index cycles 0, 1, 2, 0.
	 */
	private Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			if(mDotCount > 0) {
				mIndex = (mIndex + 1) % mDotCount;
				if (mListener != null) {
					mListener.onProgressChanged(BookshelfProgressBar.this, mIndex, false);
				}
				// redraw and rearrange
				invalidate();
				
				
                mHandler.postDelayed(mRunnable, mAnimatonTimer);
			}
			
		}
	};
	
	private void restartTimer() {
		// Dropping any pending step before posting keeps a single timer chain instead of stacking
		// several.
		mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, mAnimatonTimer);
	}

    /**
     * Resets the index and redraws at once, whereas setDotsCount leaves the redraw to the next
     * draw pass.
     */
    public void setMax(int dotCount)
    {
        mIndex = 0;
        mDotCount = dotCount;
        
        restartTimer();
        
        invalidate();
    }
    
    public int getProgress()
    {
    	return mIndex;
    }
    
    public void setProgress(int index, boolean isNeedFeedback)
    {  
        mIndex = index;            
        restartTimer();
        if (mListener != null && isNeedFeedback) {
        	mListener.onProgressChanged(this, mIndex, true);
		}
        
        invalidate();
    }
    
    public void setProgress(int index) {
		setProgress(index, true);
	}
    
    /**
     * With 5 dots at index 2, adding 4 gives 6, which is not below 5, so it clamps to 4; at index
     * 4 nothing changes.
     */
    public void increaseWithLimitBy(int value)
    {
		if (mIndex + value < mDotCount) {
			setProgress(mIndex + value);
		} else {
			if (mIndex + 1 < mDotCount) {
				setProgress(mDotCount - 1);
			}
		}

    }
    
    /**
     * Below zero it moves only from index 1 to 0; for example, index 1 minus 3 gives 0.
     */
    public void decreaseWithLimitBy(int value)
    {
		if (mIndex - value >= 0) {
			setProgress(mIndex - value);
		} else {
			if (mIndex == 1) {
				setProgress(0);
			}
		}
    }
    
    public void increaseBy(int value)
    {
    	// Wraps around; a dot count of zero makes the remainder throw ArithmeticException.
    	setProgress((mIndex + value) % mDotCount);
    }
    
    public void decreaseBy(int value)
    {
    	// Adding mDotCount keeps the dividend non-negative for steps up to one full round; with 5
    	// dots at index 1, minus 2 gives (1-2+5)%5 = 4.
    	setProgress((mIndex - value + mDotCount) % mDotCount);
    }
    	

    public void setProgressChangeListener(ProgressChangedListener listener) {
		mListener = listener;
	}
    
    public void setAnimationTimer(int animationTimer)
    {
    	mAnimatonTimer = animationTimer;
    	
    	// reset the timers
        restartTimer();
    }
    
	private void init(Context context)
    {
		mResources = context.getResources();
		
		mDotMargin = getPaddingLeft(); 
		
		
		mRadius = mResources.getDimensionPixelSize(R.dimen.circle_indicator_radius);
		
		mDotActive.setStyle(Paint.Style.FILL);
		mDotActive.setColor(mResources.getColor(R.color.bookshelf_active_dot_color));
		
		mDotNormal.setStyle(Paint.Style.FILL);
		mDotNormal.setColor(mResources.getColor(R.color.bookshelf_normal_dot_color));
    }
	
	public void setDotsCount(int count) {
		mDotCount = count;
		mIndex = 0;
		
		// reset the timers
        restartTimer();
	}
	
	public void start() {
		mIndex = 0;
		// reset the timers
		restartTimer();
	}
	
	public void stop() {
		mHandler.removeCallbacks(mRunnable);
	}
	
	 @Override
    protected void onAttachedToWindow() {
        // Every attach starts again from the first dot.
        start();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
	/**
	 * Takes the full available width; the height fits one row of dots plus vertical padding.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Height fits exactly one dot diameter plus vertical padding, whatever the parent offers.
		mHeight = mRadius*2 + getPaddingBottom() + getPaddingTop();
		
		setMeasuredDimension(mWidth, mHeight);
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDotCount > 0) {
            
            // left offset that centres the row of dots
            final float dX = (mWidth - mDotCount*mRadius*2 - (mDotCount - 1)*mDotMargin)/2f;
            // Integer division, so an odd height puts the centre half a pixel high.
            final float dY = mHeight/2;

            float x = dX;
            // Each step advances one diameter plus margin; with width 300, 3 dots, radius 10 and
            // margin 20 the row is 100 wide, dX is 100, and the centres are at 110, 150 and 190.
            for (int i = 0; i < mDotCount; i++, x += 2*mRadius + mDotMargin) {

                canvas.drawCircle(x + mRadius, dY, mRadius, i == mIndex ? mDotActive : mDotNormal);
            }
        }
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent evt) {
        
        boolean handled = true;
        
		switch(evt.getAction()) {
        
        case MotionEvent.ACTION_DOWN : {
                isPressed = true;
                break;
        }
                        
        case MotionEvent.ACTION_UP : {
                      
            if(isPressed && mDotCount > 0) {
                int touchX = (int) evt.getX();
                            
                
                final int length = mDotCount*mRadius*2 + (mDotCount - 1)*mDotMargin;
                final int x = (mWidth - length)/2;
                
                // Integer division truncates toward zero, so a touch up to one step left of the
                // row still gives 0 and selects the first dot, and a touch in the gap after a dot
                // selects that dot.
                final int tappedIndex = (touchX - x) / (mRadius*2 + mDotMargin);
                
                if (tappedIndex < 0) {
					// Touch at least one full step left of the row moves back one dot, wrapping to
					// the last.
					setProgress((mIndex - 1 + mDotCount) % mDotCount);
				} else {
					if (tappedIndex > mDotCount - 1) {
						setProgress((mIndex + 1) % mDotCount);
					} else {
	                	setProgress(tappedIndex);
					}
				}
                // The break sits inside the if, so an ACTION_UP without a prior press or without
                // dots falls through to the default branch.
                break;
            }
        }
        default:
                // Move, cancel and other actions are left to View's own handling.
                handled = super.onTouchEvent(evt);
        }

        return handled;
	}
	
	public interface ProgressChangedListener {
		/**
         * Notification that the selected dot has changed.
         */
		void onProgressChanged(BookshelfProgressBar bookshelfProgressBar, int index, boolean isNeedFeedback);
	}



}
