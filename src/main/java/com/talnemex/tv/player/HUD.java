/*
 * Runs a floating overlay window that cannot take focus and holds a SurfaceView for video, a
 * dimming layer, a buffering spinner and a close button. openView sizes the window from a stored
 * width and the screen's aspect ratio, then adds it through the window manager. It also starts
 * listening for call state, so a ringing phone closes the overlay. closeView removes the window
 * and stops listening. The player callbacks resize the window to the video's aspect ratio and show
 * or hide the spinner. Touch releases toggle the close button, and a second one within a second
 * starts the parent activity intent received at bind time.
 */
package com.talnemex.tv.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;

import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;
import com.talnemex.widgets.HUDBase;

public class HUD extends HUDBase 
{
	public static final String PARENT_ACTIVITY = "parent_activity";
	
	private Intent mParentActivity;
	private SurfaceView mSurface;
	private TelephonyManager mTelephony;
	
	/**
	 * Only the ringing state acts, by closing the overlay; idle and off-hook pass through
	 * unchanged.
	 */
	private final PhoneStateListener mPhoneCallListener = new PhoneStateListener() 
	{
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	        switch (state) {
	            case TelephonyManager.CALL_STATE_RINGING:
	            	closeView();
	                break;
	            case TelephonyManager.CALL_STATE_IDLE:
	                break;
	            case TelephonyManager.CALL_STATE_OFFHOOK:
	                break;
	        }
	        super.onCallStateChanged(state, incomingNumber);
	    }
	};

	
	public HUD()
	{
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// When the extras lack this key, getParcelable yields null and the double-tap navigation
		// stays disabled.
		mParentActivity = (Intent)intent.getExtras().getParcelable(PARENT_ACTIVITY);
		return mBinder;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		mTelephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public void openView() 
	{
		// Reopening first removes the current window, so openView never stacks two overlays.
		if(mHUDView != null )
			closeView();
		
		if(mTelephony != null){
			 
			// Register the listener with the telephony manager
			mTelephony.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		final DisplayMetrics dm = new DisplayMetrics();
    	mWindowMng.getDefaultDisplay().getMetrics(dm);
    	
    	// Width defaults to half the screen, and height keeps the screen's ratio; a 1920x1080
    	// display gives 960x540.
    	final int width = PreferenceUtil.getInt("HUD_WIDTH", dm.widthPixels/2);
    	final int height = (dm.heightPixels*width)/dm.widthPixels;
		// TYPE_SYSTEM_ALERT draws over other apps. The flags keep the overlay from taking focus
		// and let touches outside it reach the windows beneath.
		params =new LayoutParams(width, height, 0, 0,
				LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_NOT_FOCUSABLE
				| LayoutParams.FLAG_NOT_TOUCH_MODAL
				| LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				,
				PixelFormat.TRANSLUCENT);
		
		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.setTitle("HUD");
		// The HUDView constructor creates mSurface, so getSurfaceView returns null until the first
		// openView.
		mHUDView = new HUDView(this, dm);
		mWindowMng.addView(mHUDView, params);
		
		
	}

	@Override
	public void closeView() 
	{
		if(mHUDView != null)
		{
			mWindowMng.removeView(mHUDView);
			mHUDView = null;
			if(mTelephony != null){
				// Call-state listening stops only when a window was actually removed.
				mTelephony.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
			}
		}
	}
	
	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height)
	{
		// A width of 0 would divide by zero, so such reports are ignored.
		if(mWindowMng != null && mHUDView!= null && width != 0)
		{
			// The window keeps its width and takes the video's ratio; width 960 with 1280x720
			// video gives height 540. The layout is updated and the spinner hidden only when the
			// height changes.
			if (params.height != (params.width * height / width)){
				params.height = (params.width * height / width);
				mWindowMng.updateViewLayout(mHUDView, params);	
				((HUDView)mHUDView).hideProgress();
			}
		}
	}

	
	public void onPrepared(IMediaPlayer mp) 
	{
		if(mWindowMng != null && mHUDView== null)
		{
		}
	}

	public boolean onInfo(IMediaPlayer mp, int what, int extra) 
	{
		// Returns true (handled) only while the overlay is open. The buffering start and end codes
		// drive the spinner, and all other codes are ignored.
		if(mWindowMng != null && mHUDView != null )
		{
			switch(what){
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				((HUDView)mHUDView).showProgress();
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				((HUDView)mHUDView).hideProgress();
				break;
			default:;
			}
			
			return true;
		}
		return false;
	}
	
	public void onBufferingUpdate(IMediaPlayer mp, int percent) 
	{
		if(mWindowMng != null && mHUDView != null )
		{
			// A percent of 100 or more hides the spinner, and anything lower shows it again.
			if(percent >= 100){
				((HUDView)mHUDView).hideProgress();
			}
			else{
				((HUDView)mHUDView).showProgress();
			}
		}
	}
	
	private class HUDView extends HUDViewBase 
	{
		private BackView 	mBackView;
		private Button 		mButton;
		private ProgressBar mProgress;
		
		private long mClickTime = 0;
		private Handler mHandler = new Handler();
		/**
		 * Milliseconds after the last toggle at which the close button is hidden again.
		 */
		private static final int CONTROLS_HIDE_PERIOD = 4000;
		private Runnable mHideCotrols = new Runnable() 
		{
			@Override
			public void run() 
			{
				mButton.setVisibility(View.INVISIBLE);
				requestLayout(); 
				invalidate();
			}
		};
		
		@SuppressLint("NewApi")
		public HUDView(Context context, DisplayMetrics dm)
		{
			super(context);
			mSurface = new SurfaceView(this.getContext());
			mBackView = new BackView(this.getContext(), Color.BLACK);
			mButton = new Button(this.getContext());
			mButton.setVisibility(View.INVISIBLE);
			mButton.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					closeView();
				}
			});
			mButton.setBackgroundResource(android.R.drawable.btn_dialog);
			
			mProgress = new ProgressBar(this.getContext());
			mProgress.setIndeterminate(true);
			mProgress.setVisibility(View.VISIBLE);
			// setTextAlignment needs API level 17, and any throwable from these cosmetic calls is
			// swallowed so the view is still built.
			try{
				Util.setAlpha(mBackView, 0.5f);
				Util.setAlpha(mButton, 0.8f);
				mButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			}catch(Throwable th){};
			
			// Children are added in drawing order: surface at the bottom, then the dim layer, the
			// spinner and finally the button on top.
			addView(mSurface);
			addView(mBackView);
			addView(mProgress);
			addView(mButton);
		}
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) 
		{
			super.onLayout(changed, l, t, r, b);
			// The close button is a square of 50*mDensity/100 pixels at the top-left corner.
			mButton.layout(0, 0, 50*mDensity/100, 50*mDensity/100);
			
			mBackView.layout(0, 0, this.getWidth(), this.getHeight());
			mSurface.layout(0, 0, this.getWidth(), this.getHeight());
			
			// The spinner is centred at the same size. If it is taller than the view (ypos < 0) it
			// shrinks to the view's height, so a side of 150 in a view 100 high becomes 100.
			int width = 50*mDensity/100;
			int heigth = width;
			int xpos = (getWidth() - width) / 2;
			int ypos = (getHeight() - heigth) / 2;
			if( ypos < 0  )
			{
				width = getHeight();
				heigth = getHeight();
				xpos = (getWidth() - width) / 2;
				ypos = (getHeight() - heigth) / 2;
			} 
			
			mProgress.layout(xpos, ypos, xpos + width, ypos + heigth);
		}
		
		@SuppressLint("InlinedApi")
		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			super.onTouchEvent(event);
				
			// More than two pointers go straight to the base handler without toggling anything.
			if (event.getPointerCount() > 2) {
				return super.onTouchEvent(event);
			}

			final int eventaction = event.getAction() & MotionEvent.ACTION_MASK;
			int actionCode = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// The pointer index is extracted only for the log line below.
				actionCode = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			}

			switch (eventaction) {
			// first finger down only
			case MotionEvent.ACTION_DOWN:
				break;
			// second and subsequent finger(s) down:
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			// Only one finger is moving:
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				{
				
					final long ct = System.currentTimeMillis();
					Log.w("HUD", 
							"onTouchEvent ACTION_UP"
							+ " x:" + (int)event.getX() 
							+ " y: " + (int)event.getY()
							+ " pointerIndex:" + actionCode
							+ " count:" + event.getPointerCount()
							+ " time " + (ct - mClickTime));
					
					// mAction comes from the base class; only when it equals ACTION_DOWN does a
					// release toggle the button and restart the hide timer.
					if (mAction == MotionEvent.ACTION_DOWN)
					{	
						mButton.setVisibility(mButton.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
						requestLayout(); 
						invalidate();
						
						mHandler.removeCallbacks(mHideCotrols);
						mHandler.postDelayed(mHideCotrols, CONTROLS_HIDE_PERIOD);
						
						// A counted release within 1000 ms of the previous one, with a parent
						// intent present, is treated as a double tap.
						if (   mParentActivity != null && (ct - mClickTime) < 1000){
							onDoubleClick();
						}
						
						mClickTime = ct;
					}
				}
			}
			// Every event that reaches the switch is consumed.
			return true;
		}
		
		private void onDoubleClick()
		{
			// The overlay is hidden rather than closed, so the window and its surface stay
			// attached while the parent activity starts.
			setVisibility(View.INVISIBLE);
			getContext().startActivity(mParentActivity);
		}
		
		public void showProgress()
		{
			mProgress.setVisibility(View.VISIBLE);
			requestLayout(); 
			invalidate();
		}
		
		public void hideProgress()
		{
			// Also calls setInvisible(true) on the dim layer, which showProgress does not reverse.
			mBackView.setInvisible(true);
			mProgress.setVisibility(View.INVISIBLE);
			requestLayout(); 
			invalidate();
		}
	}

	/**
	 * Null until openView builds the HUDView; after closeView it still returns the last surface.
	 */
	public SurfaceView getSurfaceView() {
		return mSurface;
	}
}
