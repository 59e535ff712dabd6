/*
 * getInstance casts the shared application instance to this type, so it throws ClassCastException
 * when the running application is not a subclass.
 */
package com.talnemex.baselib.app;

/**
 * Application base for apps whose activities are built on the support library
 * (BaseSupportActivity); they reach the compat lifecycle dispatch through it.
 */
public abstract class ApplicationSupportBase extends ApplicationBase {

	public static ApplicationSupportBase getInstance() {
		return (ApplicationSupportBase) theApp;
	}
}
