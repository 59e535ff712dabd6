/*
 * Single-method callback that receives a Bundle of extras; createContentETagTask registers it as a
 * task's cache listener.
 */
package com.talnemex.utils.http;

import android.os.Bundle;

public interface OnCachedPageRecieveListener {

	public void onCachedPageRecieve(Bundle extras);

}
