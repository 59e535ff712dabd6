/*
 * A bound Service that shows a view in a system-alert window over other apps, which the user can
 * drag with one finger and resize with two. Binding returns a LocalBinder that hands back the
 * service instance. openView sizes the window from a saved width preference and
 * landscape-normalised display metrics and builds the LayoutParams, but adds no view itself;
 * closeView removes whatever mHUDView holds. HUDViewBase's touch handling rewrites those shared
 * params, pushes them to the WindowManager and saves the resized width for the next openView,
 * while BackView paints a single colour.
 */
package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talnemex.utils.PreferenceUtil;

public class HUDBase extends Service {

	public final static String TAG = "HUD";
	/**
	 * Preference key for the window width in pixels, written on each resize step and read by
	 * openView.
	 */
	public static final String VIEW_WIDTH_PREF = "HUD_WIDTH";
	
	
	protected ViewGroup mHUDView;
	protected WindowManager.LayoutParams params;
	protected WindowManager mWindowMng;
 
	protected final IBinder mBinder = new LocalBinder(); 
	
    public class LocalBinder extends Binder { 
    	public HUDBase getService() { 
    		return HUDBase.this; 
        } 
    } 
    
	/**
	 * Filled by updateDisplayMetrics; HUDViewBase reads its density in its constructor, and a
	 * density still at zero falls back to DENSITY_BASE.
	 */
	DisplayMetrics mDspMetrics = new DisplayMetrics();
 
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder; 
	};

	/**
	 * Swaps the sides so widthPixels is always the longer one, making sizes landscape-based in
	 * either orientation.
	 */
	void updateDisplayMetrics() {
		mWindowMng.getDefaultDisplay().getMetrics(mDspMetrics);
		if (mDspMetrics.widthPixels < mDspMetrics.heightPixels) {
			int t = mDspMetrics.widthPixels;
			mDspMetrics.widthPixels = mDspMetrics.heightPixels;
			mDspMetrics.heightPixels = t;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The window manager has to exist before openView, closeView or any touch handling use it.
		mWindowMng = (WindowManager)getSystemService(WINDOW_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the overlay so it does not outlive the service.
		closeView();
	}

	public void openView() {
        if (mHUDView != null) {
            closeView();
        }

		{
			updateDisplayMetrics();
			// Default is half the longer side, and height keeps the display ratio: on 1920x1080
			// the window is 960 by 960*1080/1920 = 540.
			int width = PreferenceUtil.getInt(VIEW_WIDTH_PREF, mDspMetrics.widthPixels/2);
			int height = width*mDspMetrics.heightPixels/mDspMetrics.widthPixels;
			
			// Not focusable leaves key input to other windows, not touch modal passes outside
			// touches to windows behind, and watch outside still reports them as ACTION_OUTSIDE.
			params = new WindowManager.LayoutParams(width, height, 0, 0,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE                  
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL       
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT);

			
			// Top-left gravity makes params.x and params.y offsets from the screen corner, which
			// the drag code writes.
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.setTitle(TAG);
		}
	}

	public void closeView() {
		if (mHUDView != null) {
			mWindowMng.removeView(mHUDView);
			mHUDView = null;
		}
	}
	
	/**
	 * Fills the whole view with a single color unless set invisible.
	 */
	protected class BackView extends View {
		private boolean mInvisible = false;
		private int mColor = 0xFF000000; 
		
		public BackView(Context context, int color) {
			super(context);
			mColor = color;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (!mInvisible) {
				canvas.drawColor(mColor);
			}
		}
		
		public void setInvisible(boolean b) {
			mInvisible = b;
		}
	}
	
	/** 
	 * Main class for HUD reaction for move and scale touch actions on hud frame 
	 * 
	 */
	protected class HUDViewBase extends ViewGroup {
		float mTouchStartX, mTouchStartY;
		Point mSizeStart = new Point();
		Point mPosStart;
		float mDistanceStart;
		
		/**
		 * Density is kept as an integer scaled by 100; at density 2.0 mDensity is 200 and the
		 * minimum resize width is 200*150/100 = 300 pixels.
		 */
		protected static final int DENSITY_BASE = 100;
		protected int mDensity;

		/** Screen position of the view at its first layout */ 
		int[] mInitPos = null;
		protected int mAction;
		static final int ACTION_MOVE = 1; 
		static final int ACTION_SCALE = 2;
		protected static final int ACTION_CLICK = 0;
		
		public HUDViewBase(Context context) {
			super(context);
			
			if (mDspMetrics.density <= 0) {
				mDensity = DENSITY_BASE;
			} else {
				mDensity = (int)(mDspMetrics.density*DENSITY_BASE); 
			}
		}
		
		@Override
	    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

			// Captured only once; getPosition measures later offsets from it, and these feed
			// params.x and params.y.
			if (mInitPos == null) {
				mInitPos = new int[2];
				getLocationOnScreen(mInitPos);
			}
		}
		
		/**
		 * Handles dragging with one finger and resizing with two fingers.
		 */
		@SuppressLint("InlinedApi")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean consumed = false;
			// Three or more fingers are not handled here and go to ViewGroup.
			if (event.getPointerCount() > 2) {
				consumed = super.onTouchEvent(event);
			} else {
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				int pointerIndex = 0;
				if (Build.VERSION.SDK_INT >= 8) {
					// Extracts which pointer changed from the action bits; on older platforms it
					// stays 0.
					pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				}
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN: {
					Log.w(TAG, "onTouchEvent ACTION_DOWN x:" + (int)event.getX() + " y: " + (int)event.getY() + " count:" + event.getPointerCount() + " pointerIndex:" + pointerIndex);
					// First finger starts as a click and records the raw touch point and current
					// window offset.
					if (pointerIndex == 0) {
						mAction = ACTION_CLICK;
						mTouchStartX = (int)event.getRawX();
						mTouchStartY = (int)event.getRawY();
						mPosStart = getPosition();
					} else {
						mAction = ACTION_SCALE;
						// Converts the second pointer to screen coordinates by reusing the first
						// pointer's local-to-raw offset, then measures the starting finger
						// distance.
						float x1 = event.getX(pointerIndex) - (event.getX() - event.getRawX());  
						float y1 = event.getY(pointerIndex) - (event.getY() - event.getRawY());
						float dx = event.getRawX() - x1;
						float dy = event.getRawY() - y1;
						mDistanceStart = (float)Math.sqrt(dx*dx + dy*dy);					

						mSizeStart.x = getWidth();
						mSizeStart.y = getHeight();
						Log.w(TAG, "onTouchEvent ACTION_DOWN x:" + x1 + " y:" + y1 + " d:" + mDistanceStart);
					}
					break;
				}
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if (mAction != ACTION_SCALE) {
						int dx = (int)(event.getRawX() - mTouchStartX);
						int dy = (int)(event.getRawY() - mTouchStartY);
						params.x = mPosStart.x + dx;
						params.y = mPosStart.y + dy;
						
						mWindowMng.updateViewLayout(mHUDView, params);
						requestLayout();
						invalidate();
						// Movement above one pixel turns the click into a move, so ACTION_CLICK
						// survives only for touches that barely moved.
						if (Math.abs(dx) > 1 || Math.abs(dy) > 1) {
							mAction = ACTION_MOVE; 
						}
						Log.w(TAG, "onTouchEvent ACTION_MOVE x:" + (int)event.getX() + " y: " + (int)event.getY() + " dx:" + dx + " dy:" + dy + " pointerIndex:" + pointerIndex + " count:" + event.getPointerCount());
					} else if (event.getPointerCount() > 1) {
						DisplayMetrics dspMetrics = new DisplayMetrics();
						mWindowMng.getDefaultDisplay().getMetrics(dspMetrics);

						float x1 = event.getX(1) - (event.getX() - event.getRawX());  
						float y1 = event.getY(1) - (event.getY() - event.getRawY());
						float dx = event.getRawX() - x1;
						float dy = event.getRawY() - y1;
						float d = (float)Math.sqrt(dx*dx + dy*dy);					

						// Width changes by the change in finger distance, clamped between the
						// minimum and the display width; starting at 400x225 with the distance
						// going from 100 to 160, width is 460 and height 460*225/400 = 258.
						params.width = mSizeStart.x + (int)(d - mDistanceStart);
						if (params.width > dspMetrics.widthPixels) {
							params.width = dspMetrics.widthPixels;
						} else if (params.width < mDensity * 150 / 100) {
							params.width = mDensity * 150 / 100;
						}
						params.height = mSizeStart.y*params.width/mSizeStart.x;
						// Position is pinned to its start so resizing does not shift the window.
						params.x = mPosStart.x;
						params.y = mPosStart.y;
						mWindowMng.updateViewLayout(mHUDView, params);
						PreferenceUtil.setInt(VIEW_WIDTH_PREF, params.width);
						Log.w(TAG, "onTouchEvent RESIZE d:" + (int)(d - mDistanceStart));						
					}
					break;
				}
				default: {
					Log.w(TAG, "onTouchEvent x:" + (int)event.getX() + " y: " + (int)event.getY() + " act:" + event.getAction() + " count:" + event.getPointerCount() + " x " + params.x + " y " + params.y);
					break;
				}
				}
				// Every event with one or two pointers counts as consumed.
				consumed = true;
			} 
			
			return consumed;
		}
		
		/**
		 * Relies on mInitPos set in onLayout, so it only works after the first layout.
		 */
		protected Point getPosition() {
			Point res = new Point();
			int[] loc = new int[2];
			getLocationOnScreen(loc);
			res.x = loc[0] - mInitPos[0];
			res.y = loc[1] - mInitPos[1];
			
			return res;
		}
	}
}
