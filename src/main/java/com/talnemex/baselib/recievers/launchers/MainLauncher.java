package com.talnemex.baselib.recievers.launchers;

import android.content.Context;
import android.content.Intent;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.prefs.RegistrationUtils;

/**
 * Chooses which activity to start for an incoming intent. It shows the EULA screen while the EULA
 * is unaccepted. It offers registration once when the registration_enabled resource is true and
 * registration is not valid. Otherwise it starts main. The activity classes come from the
 * application under the keys "eula", "reg" and "main".
 */
public class MainLauncher extends BaseRecieverLaunchActivity {

	private final Context mContext;
	private final ApplicationBase mApp;
	
	/**
	 * Set once registration has been offered. From then on this instance always goes to main, and
	 * it skips even the EULA check, because this flag is tested first.
	 */
	private boolean mIgnoreReg;

	public MainLauncher(Context context, LastActivityFoundCallback last) {
		super(last);
		this.mContext = context;
		mApp = ApplicationBase.getInstance();
		mIgnoreReg=false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mIgnoreReg){
			launchMain(intent);
		} else if (!isEulaAccepted()){
			//try to show eula and go further
			launchEulaActivity(intent);
		}	else if (isRegistrationEnabled() && !isRegistered()){
			//registration is offered once; the next launch goes to main
			mIgnoreReg = true;
			launchRegistrationActivity(intent);
		} else {
			launchMain(intent);
		}
	}

	private boolean isRegistrationEnabled() {
		return mContext.getResources().getBoolean(R.bool.registration_enabled);
	}

	private boolean isRegistered() {
		return RegistrationUtils.isRegistrationValid(mContext);
	}

	private boolean isEulaAccepted(){
		return ApplicationBase.getInstance().isEulaAccepted();
	}

	private void launchEulaActivity(final Intent intent) {
		launchActivity(mApp.getActivityClass("eula"), intent);
	}

	private void launchRegistrationActivity(final Intent intent) {
		launchActivity(mApp.getActivityClass("reg"), intent);
	}

	private void launchMain(final Intent intent) {
		launchActivity(mApp.getActivityClass("main"), intent);
	}
}
