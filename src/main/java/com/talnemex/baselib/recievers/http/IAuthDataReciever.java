package com.talnemex.baselib.recievers.http;

import android.os.Bundle;

/**
 * Receives auth data offered by an IAuthController.
 */
public interface IAuthDataReciever {
	
	/** Called to set data from authorization call. 
	 * @param authParams param bundle, presents if there is something to load from somewhere*/
	public boolean setAuthData(Bundle authParams);
}
