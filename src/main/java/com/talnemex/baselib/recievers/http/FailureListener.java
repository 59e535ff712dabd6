package com.talnemex.baselib.recievers.http;

import android.os.Bundle;

public interface FailureListener {
	/** an address of action that may be applied to reverse data field in task creation data */
	public final static String KEY_ACTION_REVERSE_DESTINATION="revDest";
	/**
	 * Called when a task can't be done. The bundle may be empty when there was no intent or task
	 * info.
	 */
	public void onFailure(Bundle taskInfo);
}
