package com.talnemex.baselib.recievers.http;

public interface IAuthController {

	/**
	 * Empty or null URLs are ignored, so the previous URL stays.
	 */
	public void setAuthUrl(String authUrl);

	/** Checks auth information.
	 * Pass null as executor - ONLY in exceptional cases, when we don't have another choice! This is old method. 
	 * With an executor the stored auth data is offered to it first, 
	 * and a new authorization is made only if the executor rejects that data.*/
	public void checkAuth(IAuthDataReciever executor);
}
