/*
 * Runs queued Runnables on the main thread when its message queue goes idle, a few per idle pass.
 * Posting a task also registers this idle handler, which stays registered until the list drains.
 */
package com.talnemex.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.ArrayList;
import java.util.List;

public class IdleExecutor implements MessageQueue.IdleHandler {
	private MessageQueue mUiThreadQueue;
	private List<Runnable> mTask = new ArrayList<Runnable>();
	private final int mOneTimeTasks;

	public IdleExecutor() {
		this(2);
	}

	public IdleExecutor(int _oneTimeTasks) {
		initUiQueue();
		mOneTimeTasks = _oneTimeTasks;
	}

	private void initUiQueue() {
		Handler uiHandler = new Handler(Looper.getMainLooper());
		uiHandler.post(
				new Runnable() {
					public void run() {
						// The queue is captured from inside the main looper, so idle registration
						// can only happen after this posted runnable has run.
						mUiThreadQueue = Looper.myQueue();
					}
				});
	}

	public synchronized void postIdleTask(Runnable task) {
		mTask.add(task);
		requestIdleHandler();
	}

	private synchronized Runnable [] getTasks() {
		Runnable [] res = null;

		int l = mTask.size();
		if(0 == l) {
			//do nothing
		} else {
			int min = Math.min(l, mOneTimeTasks);
			res = new Runnable[min];
			for (int i = 0; i < min; ++i) {
				// Takes the first min tasks in reverse order: with A, B and C queued and a limit
				// of 2, the batch is B then A, and C stays queued.
				res[i] = mTask.remove(min - 1 - i);
			}
		}

		return res;
	}

	private void requestIdleHandler() {
		if(null != mUiThreadQueue) {
			mUiThreadQueue.addIdleHandler(this);
		}
	}

	@Override
	public boolean queueIdle() {
		Runnable [] tasks = getTasks();
		if(null != tasks) {
			LogTv.d(this, "idle with tasks");
			for (Runnable task : tasks) {
				// Tasks run outside the lock, so they can post more tasks.
				task.run();
			}
		}
		// Returning false unregisters the handler; it stays registered while tasks remain.
		synchronized (this) {
			return !mTask.isEmpty();
		}
	}
}
