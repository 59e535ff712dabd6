/*
 * Failure-side callbacks: DataLoadReady calls onNeedAuth for 401 or 403 and onFailure for other
 * unsuccessful results.
 */
package com.talnemex.utils.http.tasks;

import android.os.Bundle;

public interface ContentDownloadEventsListener {

	public void onNeedAuth(Bundle extras);

	public void onFailure(Bundle extras);

}
