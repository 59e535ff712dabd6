/*
 * Throttles a stream of tasks on a Handler so that only the most recently submitted task is kept.
 * postTask replaces a task that is already waiting. When none waits, it schedules the new one
 * after the first delay if the last post was more than one period ago. Otherwise it delays the
 * task by the time elapsed since that post; with a 1000 ms period, a post 300 ms after the last
 * one runs 300 ms later. run executes and clears the stored task, and clearTasks cancels it and
 * resets the timestamp.
 */
package com.talnemex.tv.player;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

public class DelayedActionController implements Runnable 
{
	private Runnable mLastTask;
	
	/** True when we have any pending tasks. */
	private volatile boolean mIsTaskPending;
	
	private long mLastTaskTimeStamp;
	
	private final long mFirstDelayMs;
	private final long mPeriodDelayMs;
	
	private final Handler mHandler;
	
	public DelayedActionController( long watchDogFirstDelay, long watchDogPeriod, TimeUnit timeUnit )
	{
		mFirstDelayMs = TimeUnit.MILLISECONDS.convert(watchDogFirstDelay, timeUnit);
		mPeriodDelayMs = TimeUnit.MILLISECONDS.convert(watchDogPeriod, timeUnit);
		// The no-argument Handler binds to the constructing thread's Looper, so the controller
		// must be built on a thread that has one; tasks then run there.
		mHandler = new Handler();
	}
	
	public synchronized void clearTasks()
	{
		mHandler.removeCallbacks(this);
		mIsTaskPending = false;
		mLastTask = null;
		mLastTaskTimeStamp = 0;
	}	
	
	public synchronized void postTask( Runnable task )
	{
		// With the timestamp at 0, after construction or clearTasks, the elapsed time exceeds any
		// ordinary period, so the first-delay path is taken.
		final long period = System.currentTimeMillis() - mLastTaskTimeStamp;
		if( mIsTaskPending )
		{
			updatePendingTask(task);
		}
		else
		{
			if( period > mPeriodDelayMs )
			{
				postFirstTask(task);
			}
			else
			{
				postPeriodTaskInternal(task, period);
			}
		}
	}
	
	@Override
	public void run() 
	{
		execLastTask();
	}
	
	private void postFirstTask( Runnable task )
	{
		mIsTaskPending = true;
		mLastTask = task;
		mLastTaskTimeStamp = System.currentTimeMillis();
		mHandler.removeCallbacks(this);
		mHandler.postDelayed(this, mFirstDelayMs);
	}
	
	private void postPeriodTaskInternal( Runnable task, long period)
	{
		mIsTaskPending = true;
		mLastTask = task;
		mLastTaskTimeStamp = System.currentTimeMillis();
		mHandler.removeCallbacks(this);
		mHandler.postDelayed(this, period);
	}
	
	private void updatePendingTask( Runnable lastTask )
	{
		mLastTask = lastTask;
	}
	
	private synchronized void execLastTask()
	{
		if( mLastTask != null )
		{
			final Runnable task = mLastTask;
			mLastTask = null;
			mIsTaskPending = false;
			// Runs while holding the lock; a task that calls postTask re-enters it, since Java
			// monitors are reentrant.
			task.run();
		}
	}

}
