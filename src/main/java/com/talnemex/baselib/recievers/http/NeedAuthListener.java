/*
 * Declares a single callback, onNeedAuth, which receives a task's information bundle.
 */
package com.talnemex.baselib.recievers.http;

import android.os.Bundle;

public interface NeedAuthListener {
	public void onNeedAuth(Bundle taskInfo);
}
