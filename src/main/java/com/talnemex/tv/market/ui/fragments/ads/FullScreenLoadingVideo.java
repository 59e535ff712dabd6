/*
 * Shows a video advertisement as a full-screen fragment built on the loading-banner base and
 * reports its quartile tracking events at 0, 25, 50, 75 and 100 percent. When the ad's rules pass
 * IsAdvEmbeddedInplayer, TrackingRunnable polls the player listener every 300 ms for position and
 * duration, then sends events, moves the progress bar and counts down the skip control. Otherwise,
 * with inline data, it schedules each event from wall-clock time against the inline duration, and
 * without inline data mProgressSet just fills progress every 100 ms. onResume starts these
 * runnables and onPause removes them; mEvent is the state they share, and hide() closes the
 * fragment only once it passes 100.
 */
package com.talnemex.tv.market.ui.fragments.ads;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.R;
import com.talnemex.app.Analytics;
import com.talnemex.baselib.app.IBaseActivity;
import com.talnemex.tv.fragments.VodControls;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.utils.Util;

public class FullScreenLoadingVideo extends FullScreenLoadingBannerBase  {
	private static final String TAG = "Video ad";
	private static long PROGRESS_PERIOD_MS = 100;
	private static long TRACKING_PERIOD_MS = 300;
	private VodControls.OnVodControlsListener m_curentPosProvider;
	private int m_nSkipDelay;
	private int m_nSkipElapsed;
	private String m_strSkip; 
	private MenuItem m_btnSkip;
	
	static public FullScreenLoadingVideo newInstanceVideo(Advertisement advert, VodControls.OnVodControlsListener curentPosProvider) {
		Bundle params = new Bundle();
		params.putParcelable("adVideo", advert);
        return newInstanceVideo(params, curentPosProvider);
	}

    /**
     * The position listener is kept only in a field, not in the arguments bundle, so the bundle
     * carries just the ad and the "aTag" tag.
     */
    static public FullScreenLoadingVideo newInstanceVideo(Bundle params, VodControls.OnVodControlsListener curentPosProvider) {
        if ( params == null )
            params= new Bundle();
        params.putString("aTag", TAG);
        FullScreenLoadingVideo fr = new FullScreenLoadingVideo();
        fr.setArguments(params);
        fr.m_curentPosProvider=curentPosProvider;
        return fr;
    }
	// next tracking event in percent of the video; above 100 means tracking is finished
	private int mEvent = 999;
    /**
     * True only when rules exist and mVideoEmbedded differs from 1; this picks position-polled
     * tracking and keeps hide() from dismissing.
     */
    Boolean IsAdvEmbeddedInplayer() {
		return mAdvert!=null && mAdvert.mAdRules!=null && mAdvert.mAdRules.mVideoEmbedded!=1;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The ad is read from the arguments before super.onCreate, so it is already set when the
		// base runs.
		if (mAdvert==null) {
			Bundle b = getArguments();
			if (b != null) mAdvert = b.getParcelable("adVideo");
		}
		super.onCreate(savedInstanceState);
		// -1 means no countdown; the tracking runnable touches mSkip only when this is zero or
		// more.
		m_nSkipDelay = -1;
		if (null != mAdvert) {
			// The video duration becomes the minimum display time, which mProgressSet divides by.
			mAdvert.setMinDisplayTime(mAdvert.mVideoDuration); 
			onBannerLoaded();
			if (mAdvert.mInLine!=null) {
				// Starting at 0 enables tracking; without inline data mEvent stays 999, so hide()
				// passes its mEvent > 100 check at once.
				mEvent = 0; 			
			}
		} else {
			setMinDisplayTime(100);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater,
    	ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The on-screen skip view is kept only for the digivive resource; otherwise
        // onCreateOptionsMenu uses the menu item.
        if (!getResources().getBoolean(R.bool.digivive)) {
        	mSkip = null;
        }
        if (IsAdvEmbeddedInplayer()) 
        {
			// A delay of 0 shows an enabled button; a positive delay shows it disabled with a
			// countdown; a negative one leaves it hidden.
			if (mSkip!=null && mAdvert.mAdRules.mSkipAdvDelay>=0) {
	        	if (mAdvert.mAdRules.mSkipAdvDelay>0) {
	        		m_nSkipElapsed = 0;
	        		m_strSkip = getString(R.string.skip_adv);
	        		mSkip.setEnabled(false);
	    			m_nSkipDelay = mAdvert.mAdRules.mSkipAdvDelay;
	        	}
	    		mSkip.setVisibility(View.VISIBLE);
	    		mSkip.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						OnSkip();
					}
				});
	    	}
        }
		return view;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		requestHide();
	    // Callbacks are removed before posting, so repeated resumes do not queue duplicate
	    // runnables.
	    mProgressHandler.removeCallbacks(mProgressSet);
	    
	    mTrackingHandler.removeCallbacks(m_trackingRunnable);
		if (null != mAdvert && mAdvert.mInLine!=null) {			
    		mTrackingHandler.post(m_trackingRunnable);
    	} else 	    
	    	mProgressHandler.postDelayed(mProgressSet, PROGRESS_PERIOD_MS);
	}
    
	private final Handler mProgressHandler = new Handler();
	private final Handler mTrackingHandler = new Handler();
	private TrackingRunnable m_trackingRunnable = new TrackingRunnable(); 
	private final Runnable mProgressSet = new Runnable() {
        @SuppressWarnings("deprecation")
		@Override
        public void run() {
            mProgressHandler.removeCallbacks(mProgressSet);

			double timeLeft = getTimeLeft();
			// Example: min display 10000, time left 2500 gives progress 0.75 and setProgress(67);
			// the bar tops out at 90.
			double progress = 1.0-timeLeft/mMinDisplayTime;
			setProgress((int)(90 * progress));

			mProgressHandler.postDelayed(mProgressSet, PROGRESS_PERIOD_MS);
		}		
	};
	
	private void OnSkip(){
		mTrackingHandler.removeCallbacks(m_trackingRunnable);
		mAdvert.sendEvent(-3, FullScreenLoadingVideo.this, getCategoryId(), getChannelId(), getTimeElapsed());
		setState(3, null);
	}
	
	@Override
	protected void hide() {
		// Closes only after every tracking event is sent and outside embedded mode; state is not
		// changed once the activity is stopped.
		if (mEvent > 100 && !IsAdvEmbeddedInplayer()) {
			Util.setFitsSystemWindows(mViewGroup, false);
			mViewGroup = null;
			FragmentActivity aa = getActivity();
			if(aa != null && !((IBaseActivity)aa).isActivityStopped())
				setState(0, null);
		}
	}

	@Override
	protected View inflateLayout(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fullscreen_loading_video, container, false);
	}

	@Override
    public void onPause() {
		super.onPause();
		mProgressHandler.removeCallbacks(mProgressSet);
		mTrackingHandler.removeCallbacks(m_trackingRunnable);
    }

	@Override
	public void onClick(View v) {
		String advertId = "Action NULL";
		if (mAdvert != null) {
			handleAction(mAdvert.getAction());
			advertId = mAdvert.mId;
		}
		// "Action NULL" stands as the label when there is no ad.
		Analytics.sendAction("Player", "Click video ad", advertId, 0);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The menu path runs only when the digivive resource is false, the reverse of
		// onCreateView.
		if (IsAdvEmbeddedInplayer() && !getResources().getBoolean(R.bool.digivive) && mAdvert.mAdRules.mSkipAdvDelay>=0){			
			MenuItem skip = menu.findItem(R.id.menu_skip);
			if (skip != null){
				if (mAdvert.mAdRules.mSkipAdvDelay>0) {
					 m_nSkipElapsed = 0;
					 m_strSkip = getString(R.string.skip_adv);
					 skip.setEnabled(false);
					 m_btnSkip = skip;
					 m_nSkipDelay = mAdvert.mAdRules.mSkipAdvDelay;
				}
				skip.setVisible(true);
				skip.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						OnSkip();
						return true;
					}
				});
			}				
		}
	}
	
	private void sendEvent(int event){
		mAdvert.sendEvent(event, FullScreenLoadingVideo.this, getCategoryId(), getChannelId(), getTimeElapsed());		
	}
	
    class TrackingRunnable implements Runnable {
    	private int mDuration = 0;
    	/**
    	 * The start time is taken when the fragment's fields are set up, so wall-clock scheduling
    	 * counts from then, not from onResume.
    	 */
    	private long mStartTime = System.currentTimeMillis();
        public void run()  {
        	try {
        	mTrackingHandler.removeCallbacks(m_trackingRunnable);
        	if (IsAdvEmbeddedInplayer()) {
        		// Duration is fetched while it is 0; until it is positive, the position is not
        		// read and nothing advances.
        		if (mDuration==0)
        			mDuration = m_curentPosProvider.getVodDuration();
    			int pos = 0;
    			if (mDuration>0) {
    				pos = m_curentPosProvider.getCurrentPosition();
    			}
    			if (pos>0) {
					// Example: duration 20000, pos 15500 gives 77, so the loop sends 0, 25, 50, 75
					// and leaves mEvent at 100. Within 3000 ms of the end, percent is forced to
					// 100 so the last event fires.
					int percent = pos*100/mDuration;
					if (percent>100 || (mDuration-pos)<3000) percent = 100;
					setProgress((int)(90 * pos/mDuration));
					
					while (mEvent <= percent) {
                		sendEvent(mEvent);						
                		mEvent+=25;
                	}

                	if (mEvent > 100) {
    					hide();
                	}
					
    				if (m_btnSkip!=null) {
    					// Seconds left, rounded: delay 5000, pos 1200 gives (5000-1200+500)/1000 =
    					// 4. The title changes only when this value changes.
    					int nSec = (m_nSkipDelay-pos+500)/1000;
    					if (nSec>=0 && nSec != m_nSkipElapsed) {
    						m_nSkipElapsed = nSec;
    						m_btnSkip.setTitle(m_strSkip+" "+nSec);
    					}
	    				if (pos>m_nSkipDelay) {
	    					m_btnSkip.setTitle(m_strSkip);
	    					m_btnSkip.setEnabled(true);
	                    	m_btnSkip.setVisible(true);
	    					// Clearing the item stops further menu updates after it is enabled.
	    					m_btnSkip = null;
	    				}
    				}
    				if (mSkip!=null && m_nSkipDelay>=0) {
    					int nSec = (m_nSkipDelay-pos+500)/1000;
    					if (nSec>=0 && nSec != m_nSkipElapsed) {
    						m_nSkipElapsed = nSec;
    						mSkip.setText(m_strSkip+" "+nSec);
    					}
	    				// mSkip is not cleared, so this runs again on every tick.
	    				if (pos>m_nSkipDelay) {
	    					mSkip.setEnabled(true);
	    					mSkip.setText(m_strSkip);
	    					mSkip.setVisibility(View.VISIBLE);
	    				}
    				}
    			}
            	mTrackingHandler.postDelayed(m_trackingRunnable, TRACKING_PERIOD_MS);
    		} else {
            	sendEvent(mEvent);
            	if (mEvent == 100) { 
            		// Moving to 101 marks tracking done, so hide() can dismiss.
            		mEvent++;            	
            		hide();
            	} else {
                	mEvent+=25;
	            	// Example: duration 20000, mEvent now 50, 9000 ms elapsed gives a 1000 ms
	            	// wait; if late, it runs at once.
	            	long nPeriod = (long) mAdvert.mInLine.mDurationMs*mEvent/100 - (System.currentTimeMillis() - mStartTime);
	            	if (nPeriod<=0) {
				       	mTrackingHandler.post(m_trackingRunnable);
	            	} else {
	            		mTrackingHandler.postDelayed(m_trackingRunnable, nPeriod);
	            	}
            	}
    		}
    		} catch(Throwable e){
    			// The exception is caught and printed, so a failure ends the polling loop without
    			// rethrowing on the handler.
    			e.printStackTrace();
    		}
        }
    }
}
