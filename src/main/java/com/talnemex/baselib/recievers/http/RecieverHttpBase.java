/*
 * Turns a received intent's extras into an HTTP task and runs it on an executor. Subclasses build
 * the task in createTask and may adjust it in onTaskCreated. The attempt count travels inside the
 * task bundle itself, so a bundle sent back in is retried until MAX_TRIES is reached. A null
 * intent, a null bundle or a task that cannot be built goes straight to onFailure.
 */
package com.talnemex.baselib.recievers.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.baselib.recievers.BaseReciever;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.http.tasks.HttpTaskBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RecieverHttpBase<T extends HttpTaskBase> extends BaseReciever implements FailureListener {
	public static final String KEY_URL = "url";
	private static final String KEY_TRIES = "load_tries";
	private static final int MAX_TRIES = 3;

	private ExecutorService mExecutor;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent==null){
			onFailure(new Bundle());
		} else {
			Bundle e = intent.getExtras();
			if (e==null) e = new Bundle();
			// The shared class loader lets parcelable extras be read back from the bundle.
			e.setClassLoader(getClassLoader());
			onTaskPrepared(e);
		}
	}

	protected void onTaskPrepared(Bundle taskInfo) {
		if (taskInfo == null) {
			onFailure(new Bundle());
			return;
		}
		// A bundle arriving with 2 tries runs as the third attempt and is stored with 3. The same
		// bundle sent again fails without running.
		int tries = taskInfo.getInt(KEY_TRIES, 0);
		// keep the auth cookie out of the log
		Bundle logged = new Bundle(taskInfo);
		logged.remove(RecieverHttpResponseBase.KEY_COOKIE);
		LogTv.d(this, "exec task", logged);
		if (tries >= MAX_TRIES) {
			onFailure(taskInfo);
		} else {
			taskInfo.putInt(KEY_TRIES, tries + 1);
			T t = createTask(taskInfo);
			if (t!=null){
				onTaskCreated(t, taskInfo);
				// The task is submitted only after onTaskCreated has finished configuring it.
				submitTask(t);
			} else {
				onFailure(taskInfo);
			}
		}
	}

	protected void onTaskCreated(T t, Bundle taskInfo){
		// nothing
	}
	
	protected abstract T createTask(final Bundle taskInfo);

	protected void submitTask(final T t) {
		// The executor is created on the first submission and reused for every later task of this
		// receiver.
		if (mExecutor == null) {
			mExecutor = createExecutor();
		}
		mExecutor.submit(t);
	}

	/** Override this to create resource dependent executor! If you don't, it will create common executor.*/
	protected ExecutorService createExecutor() {
		return Executors.newCachedThreadPool();
	}

	private ClassLoader getClassLoader() {
		return ParcelUtil.mBundleClassLoader;
	}
}
