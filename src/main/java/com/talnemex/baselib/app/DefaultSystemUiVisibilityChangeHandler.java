/*
 * Turns system UI visibility callbacks into show and hide calls on the supplied callbacks. Each
 * callback's flags are masked to those that matter on the running API level and compared with the
 * previous masked value, and only a change leads to action. When flags are cleared the controls
 * are shown, or hidden again straight away if the callbacks report a lock. When flags are set
 * without hidden navigation, hiding is delayed so the controls stay up at least 1001 ms after
 * being shown. Every pending hide goes through one Handler, which is cleared before each new
 * decision.
 */
package com.talnemex.baselib.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.LogTv;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DefaultSystemUiVisibilityChangeHandler implements View.OnSystemUiVisibilityChangeListener
{
	
	public static interface OnSystemUiChangeCallbacks
	{
		void hideControls();

		void showControls();

		boolean isLocked();
	}

	/**
	 * Minimum time in milliseconds the controls stay up after showControls before a hide is
	 * applied.
	 */
	private static final long DEFAULT_STATE_CHANGE_TIMEOUT_MS = 1000 + 1;

	/**
	 * Starts at 0, so a hide that arrives before any show is applied at once.
	 */
	private long mLastShowTime;
	private int mLastVisibility = 0;
	
	private final OnSystemUiChangeCallbacks mCallbacks;
	/**
	 * Bound to the looper of the thread that constructs this object; delayed hides run there.
	 */
	private final Handler mHandler = new Handler();
	
	private final Runnable mHideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Drops any other queued copy of itself before hiding.
			mHandler.removeCallbacks(this);
			mCallbacks.hideControls();
		}
	};
	
	public DefaultSystemUiVisibilityChangeHandler(OnSystemUiChangeCallbacks callbacks)
	{
		mCallbacks = callbacks;
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public void onSystemUiVisibilityChange(int visibility) 
	{
		int visFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			visFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			visFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			// From Jelly Bean to below API 19, with neither kind of navigation bar, LOW_PROFILE is
			// left out of the mask.
			if(!ApiHelper.HAS_HARDWARE_NAVIGATION_BAR && !ApiHelper.HAS_HONEYCOMB_NAVIGATION_BAR && Build.VERSION.SDK_INT < 19)
			{
				visFlags &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
			}
		}
		
		// On KitKat and later IMMERSIVE_STICKY joins the mask and LOW_PROFILE always leaves it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			visFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			visFlags &= ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		
		int masked = visibility & visFlags;
		LogTv.d(this, "onSystemVisChange. old/new. ", mLastVisibility, "/", masked);
		if(hasChanges(masked, mLastVisibility))
		{
			// The branch below compares masks as numbers: with LOW_PROFILE=1, HIDE_NAVIGATION=2
			// and FULLSCREEN=4, going from 6 to 0 counts as the system UI appearing, while going
			// from 0 to 6 falls to the hide branch.
			mHandler.removeCallbacks(mHideRunnable);
			// if system ui become visible
			if ( mLastVisibility > masked )
			{
				if ( mCallbacks.isLocked() )
				{
					// When locked, the hide is posted with no delay, so it runs on a later pass of
					// the looper rather than inside this callback.
					mHandler.postDelayed(mHideRunnable, 0);
				}
				else
				{
					mCallbacks.showControls();
					mLastShowTime = System.currentTimeMillis();
				}
			}
			else
			// if system ui become hidden
			{
				// A mask that includes HIDE_NAVIGATION triggers no hide here.
				if((masked & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
				{
					long delay = System.currentTimeMillis() - mLastShowTime;
					LogTv.d( "DefaultSystemUiVisibilityChangeHandler", delay );
					// Example: shown at t=0 and hidden at t=300 ms gives a delay of 300, so the
					// hide is posted to run 1001 - 300 = 701 ms later.
					if ( delay < DEFAULT_STATE_CHANGE_TIMEOUT_MS )
					{
						mHandler.postDelayed(mHideRunnable, DEFAULT_STATE_CHANGE_TIMEOUT_MS - delay);
					}
					else
					{
						mCallbacks.hideControls();
					}
				}
			}
		}
		// Recorded even when nothing changed, so the next callback compares against this value.
		mLastVisibility = masked;
	}

	@SuppressLint("InlinedApi")
	private boolean hasChanges(int newVisState, int oldVisState)
	{
		boolean newIsLow                = (newVisState & View.SYSTEM_UI_FLAG_LOW_PROFILE          ) != 0;
		boolean newIsHideNavigation     = (newVisState & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION      ) != 0;
		boolean newIsFullActivity       = (newVisState & View.SYSTEM_UI_FLAG_FULLSCREEN           ) != 0;
		boolean newIsImmersiveSticky    = (newVisState & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY     ) != 0;

		boolean oldIsLow                = (oldVisState & View.SYSTEM_UI_FLAG_LOW_PROFILE          ) != 0;
		boolean oldIsHideNavigation     = (oldVisState & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION      ) != 0;
		boolean oldIsFullActivity       = (oldVisState & View.SYSTEM_UI_FLAG_FULLSCREEN           ) != 0;
		boolean oldIsImmersiveSticky    = (oldVisState & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY     ) != 0;

		boolean ret = !(   ( newIsHideNavigation   == oldIsHideNavigation )
		                && ( newIsFullActivity     == oldIsFullActivity   )
		                && ( newIsLow              == oldIsLow            )
		                && ( oldIsImmersiveSticky  == newIsImmersiveSticky  )
		               );

		LogTv.d(this, "has changes - ", ret);
		return ret;
	}
}
