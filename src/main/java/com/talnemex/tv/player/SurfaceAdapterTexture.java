/*
 * Adapts a TextureView to the player's surface-adapter contract. It listens to the view's
 * SurfaceTexture lifecycle, forwards created, changed and destroyed events to a callback, and
 * hands the current texture to a player wrapped in a Surface. A SurfaceHolder.Callback can be
 * plugged in through SurfaceCallbackAdapter, so code written for SurfaceView receives the same
 * events. Each available texture starts a fresh FPSCounter, which every rendered frame feeds and
 * getFPS reads; the counter is dropped when the texture is destroyed.
 */
package com.talnemex.tv.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;

import com.talnemex.utils.LogTv;

@TargetApi(14)
public class SurfaceAdapterTexture extends SurfaceAdapterAbstract  implements TextureView.SurfaceTextureListener
{
	public static interface IPlayerSurfaceTextureCallback 
	{
		void surfaceCreated();
		void surfaceDestroyed();
		void surfaceChanged(int width, int height);
	}
	
	private IPlayerSurfaceTextureCallback mCallback;
	private final TextureView mTextureView;
	/**
	 * Null until a texture is available and again after it is destroyed, which makes getFPS report
	 * -1.
	 */
	private FPSCounter mCounter = null;
	
	public SurfaceAdapterTexture(TextureView textureView, IPlayerSurfaceTextureCallback callback)
	{
		mTextureView = textureView;
		mCallback = callback;
		// The listener set next reports the texture once it becomes available; a texture that
		// is already available is reported straight away.
		SurfaceTexture existing = mTextureView.getSurfaceTexture();
		textureView.setSurfaceTextureListener(this);
		if(existing != null)
		{
			onSurfaceTextureAvailable(existing, textureView.getWidth(), textureView.getHeight());
		}
	}
	
	public static final SurfaceAdapterAbstract init(View videoView, SurfaceHolder.Callback callback) 
	{
		// Any other kind of view yields null, so the caller must check the result before using it.
		return videoView instanceof TextureView ? new SurfaceAdapterTexture((TextureView)videoView, callback) : null;
	}
	
	public SurfaceAdapterTexture(TextureView textureView, SurfaceHolder.Callback callback)
	{
		this(textureView, new SurfaceCallbackAdapter(callback));
	}
	
	public static final class SurfaceCallbackAdapter implements IPlayerSurfaceTextureCallback
	{
		final private SurfaceHolder.Callback callback;
		
		public SurfaceCallbackAdapter(SurfaceHolder.Callback callback)
		{
			this.callback = callback;
		}

		@Override
		public void surfaceCreated() 
		{
			// The holder argument is null in every forwarded event, so a wrapped callback must not
			// depend on it.
			callback.surfaceCreated(null);	
		}

		@Override
		public void surfaceDestroyed() 
		{
			callback.surfaceDestroyed(null);
		}

		@Override
		public void surfaceChanged(int width, int height) 
		{
			callback.surfaceChanged(null, 3, width, height);
		}
	};
	
	
	public TextureView getTexture() 
	{
		return mTextureView;
	}

	@Override
	public void setToPlayer(final IMediaPlayer player) 
	{
		TextureView textureView = mTextureView;
		// Before the texture is available this does nothing, so it has to be called again once
		// surfaceCreated has fired.
		if(textureView != null && textureView.getSurfaceTexture() != null )
		{
			// A new Surface wrapping the same texture is created on every call.
			Surface surface = new Surface(textureView.getSurfaceTexture());
			player.setSurface(surface);
		}
	}


	
	@Override
	public void recreateSurface(Activity activity)
	{
		final SurfaceAdapterTexture texture = this;
		if (activity!=null && mTextureView!=null) {
		    // Listener and visibility changes on a TextureView must be made on the UI thread,
		    // hence the post.
		    activity.runOnUiThread(new Runnable(){
		        @Override
		        public void run() {
		            LogTv.d(this, " >> SurfaceAdapterTexture.recreateSurface");
		            mTextureView.setVisibility(View.INVISIBLE);
		            mTextureView.setSurfaceTextureListener(null);
		            // Replacing the counter restarts measurement, so getFPS reports -1 until a
		            // full second of frames has been seen again.
		            mCounter = new FPSCounter();
		            mTextureView.setSurfaceTextureListener(texture);
		            mTextureView.setVisibility(View.VISIBLE);
		            System.gc();
		            LogTv.d(this, " << SurfaceAdapterTexture.recreateSurface");
		        }
		    });
		}
	}
	
	@Override
	public void onDestroy() 
	{
		
	}

	@Override
	public int getFPS() 
	{
		return mCounter != null ? mCounter.getFPS() : -1;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) 
	{
		if(mCallback != null) 
		{
			mCallback.surfaceCreated();
		}
	    
	    // A fresh counter per texture keeps frame timing from a previous texture out of the new
	    // figure.
	    mCounter = new FPSCounter();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
	{	
	    if(mCallback != null) 
	    {
	    	mCallback.surfaceDestroyed();
	    }
	    
	    if(surface != null)
	    {
	    	// The texture is released here before returning true.
	    	surface.release();
	    }

	    mCounter = null;
	    
	    return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) 
	{
		 if(mCallback != null) 
		 {
			 mCallback.surfaceChanged(width, height);
		 }
	}

	@TargetApi(14)
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) 
	{
		if(mCounter != null)
		{
			// getTimestamp is in nanoseconds; dividing by 1,000,000 gives milliseconds, e.g.
			// 2,500,000,000 ns becomes 2500 ms.
			long timestampMs = surface.getTimestamp() / 1000000;
			
			if(timestampMs == 0)
			{
				// A zero timestamp falls back to wall-clock time; if later timestamps are lower
				// than that, newFrame simply takes them as a new baseline.
				timestampMs = System.currentTimeMillis();
			}
			
			mCounter.newFrame(timestampMs);
		}
	}
	
	/**
	 * Turns frame timestamps into a frames-per-second figure: frames are counted against a
	 * baseline timestamp, and once at least 1000 ms have passed, the count is published as the FPS
	 * and counting restarts.
	 */
	public static class FPSCounter
	{
		private int mFPSCounter = 0;
		private int mFrameCount = 0;
		private long mTimestampMs = 0;
		/**
		 * Stays -1 until the first full second has been measured.
		 */
		private int mFPS = -1;
		
		public synchronized int getFPS()
		{
			return mFPS;
		}
		
		public synchronized int getFrameCount()
		{
			return mFrameCount;
		}
		
		public void newFrame(long timestampMs)
		{
			// The first frame, or a timestamp earlier than the baseline, only sets the baseline
			// and is not counted.
			if(mTimestampMs == 0 || timestampMs < mTimestampMs)
			{
				mTimestampMs = timestampMs;
			}
			else
			{
				++mFrameCount;
				// mFrameCount cycles through 0 to 24 and is only read through getFrameCount.
				if(mFrameCount == 25)
				{
					mFrameCount = 0;
				}
				
				if(mFPSCounter < Integer.MAX_VALUE)
				{
					++mFPSCounter;
				}
				else
				{
					mFPSCounter = 0;
				}
				
				long diffMs = timestampMs - mTimestampMs;
				
				// Example: with a baseline of 1000 ms and a frame every 40 ms, the frame at 2000
				// ms is the 25th counted, diffMs is 1000, so FPS becomes 25.
				if(diffMs >= 1000)
				{
					LogTv.v(this, "[FPSCounter] rendering fps=", mFPSCounter, " diffMs=", diffMs);
					mTimestampMs = timestampMs;
					// Only the published value shares the lock with getFPS; the counting fields
					// are touched only inside newFrame.
					synchronized(this)
					{
						mFPS = mFPSCounter;
					}
					mFPSCounter = 0;
				}
			}
		}
	}
}
