/*
 * Base activity that owns the support fragment manager, swaps fragments in a container view, and
 * shows messages as dialogs or toasts. Each lifecycle step is forwarded to the application's
 * compat dispatch methods after super runs, except onSaveInstanceState, which dispatches after its
 * own work. onStop sets two flags that turn message display, dialog display and container swaps
 * into no-ops until onStart clears them. Options items that carry an intent become local
 * broadcasts.
 */
package com.talnemex.baselib.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.baselib.activity.ActionBarFragmentSupportActivity;
import com.talnemex.baselib.activity.ActivityUtils;
import com.talnemex.baselib.activity.OnShowMessageListener;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.dialogs.DialogMessageActivity;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public abstract class BaseSupportActivity extends ActionBarFragmentSupportActivity implements DialogInterface.OnClickListener, OnShowMessageListener, IBaseActivity {

	private final static String TAG = "BaseActivity";
	private final ApplicationSupportBase mApplication = ApplicationSupportBase.getInstance();
	public static final String FR_TAG_PROGRESS = "frProgress";
	public static final String FR_TAG_DIALOG = "frDialog";
	private boolean mStopped = false;
	protected Thread mUiThread;
	protected FragmentManager mFrManager;
	private boolean mFragmentTransactionsAllowed = true;

	/**
	 * Starts as a reference to null, so get() works without a null check. The setter keeps only a
	 * weak reference, which does not keep the listener alive.
	 */
	private Reference<OnUserInteractionListener> mUserInteractionListener = new SoftReference<OnUserInteractionListener>(null);

	public void setOnUserInteractionListener(OnUserInteractionListener listener) {
		mUserInteractionListener = new WeakReference<OnUserInteractionListener>(listener);
	}

	/**
	 * The fragment is created by ApplicationBase from the tag and arguments, then placed through
	 * the overload below.
	 */
	public void setContainerFragment(Bundle args, String tag, int containerId) {
		final BaseFragment fr = ApplicationBase.getSupportFragment(tag, this, args);
		setContainerFragment(fr, tag, containerId);
	}

	/**
	 * Passing null clears the container without a transition, and a non-null fragment replaces the
	 * old one with an open transition. The call does nothing while transactions are disallowed
	 * (between onStop and onStart), or when there is neither an old nor a new fragment.
	 */
	public void setContainerFragment(BaseFragment fr, String tag, int containerId) {
		if (mFragmentTransactionsAllowed) {
			final Fragment oldFragment = mFrManager.findFragmentById(containerId);
			if (oldFragment != null || fr != null) {
				LogTv.d(this, "set container. Tag - ", tag, ". old fragment - ", oldFragment);
				final FragmentTransaction frTr = mFrManager.beginTransaction();
				// Subclasses get the transaction before any remove or replace is added, with the
				// tag passed as the action argument.
				prepareContainerTransaction(frTr, oldFragment, tag);

				if (oldFragment != null) {
					frTr.remove(oldFragment);
					if (fr == null) {
						frTr.setTransition(FragmentTransaction.TRANSIT_NONE);
					}
				}
				if (fr != null) { // replace force update fragment
					frTr.replace(containerId, fr, tag);
					frTr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				}
				frTr.commit();
			}
		}
	}

	protected void prepareContainerTransaction(FragmentTransaction transaction, Fragment oldFragment, String action) {

	}

	@SuppressWarnings("unchecked")
	public <T> T findFragmentById(int id, Class<T> frClass){
		return (T) ActivityUtils.findFragmentById(mFrManager, id, frClass);
	}

	@SuppressWarnings("unchecked")
	public <T> T findFragmentByTag(String tag, Class<T> frClass){
		return (T) ActivityUtils.findFragmentByTag(mFrManager, tag, frClass);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		dispatchOnUserInteractionListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items carrying an intent are broadcast locally and reported as handled, so super
		// never sees them.
		final Intent ii = item.getIntent();
		final boolean itemUsed;
		if (ii != null) {
			sendLocalBroadcast(ii);
			itemUsed = true;
		} else {
			itemUsed = super.onOptionsItemSelected(item);
		}
		return itemUsed;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A dialog button press acts as back only when the progress fragment is present.
		final Fragment fr = mFrManager.findFragmentByTag(FR_TAG_PROGRESS);
		if (fr != null) {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mApplication.dispatchActivityBackPressedCompat(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mFrManager = getSupportFragmentManager() ;
		super.onCreate(savedInstanceState);
		mUiThread = Thread.currentThread();

		ParcelUtil.setClassLoader(getClassLoader());
		ApplicationBase.getInstance().applyLanguage(getResources());
		// Fragments are added only on a fresh start; on recreation the fragment manager restores
		// the previous ones, and adding them again would duplicate them.
		if (savedInstanceState == null) {
			addUiFragments(mFrManager) ;
			addNoUiFragments(mFrManager) ;
		}
		// else restore fragments

		mApplication.dispatchActivityCreatedCompat(this, savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApplication.dispatchActivityDestroyedCompat(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mApplication.dispatchActivityPausedCompat(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApplication.dispatchActivityResumedCompat(this);
	}

	@Override
	protected void onStart() {
		// Re-enables container swaps and re-fetches the manager before super.onStart runs.
		mFragmentTransactionsAllowed = true;
        mFrManager = getSupportFragmentManager() ;
		super.onStart();
		mStopped = false;

		mApplication.dispatchActivityStartedCompat(this);
	}

	@Override
	protected void onStop() {
		// Flags are raised before super.onStop so that fragment commits, dialogs and messages stop
		// at this point.
		mStopped = true;
		mFragmentTransactionsAllowed = false;
		super.onStop();
		mApplication.dispatchActivityStoppedCompat(this);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A fixed key/value pair is written before super saves state, so outState is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
        mApplication.dispatchActivitySaveInstanceStateCompat(this, outState);
    }

	@Override
	public void showMessage(String message, boolean isBlocking) {
		if (!mStopped) {
			dismissOldDialog();
			LogTv.d(TAG, "on message recieved - " + message);
			if (TextUtils.isEmpty(message)) {
				message = getString(R.string.cannot_open_channel);
			}
			if (isBlocking) {
				final Bundle args = new Bundle();
				args.putInt("t", R.string.app_name);
				args.putString("m", message);
				args.putInt("b1", android.R.string.ok);
				args.putInt("i", R.drawable.icon);
				DialogMessageActivity.show(args, mFrManager);
			} else {
				final Toast toast = Toast.makeText(mApplication, message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * Returns true only when the activity is not stopped and dialog is non-null. When not stopped,
	 * any previous dialog is dismissed even if dialog is null.
	 */
	public boolean showDialog(DialogFragment dialog) {
		boolean result = false;
		if (!mStopped) {
			dismissOldDialog();
			if (dialog != null) {
				dialog.show(mFrManager, FR_TAG_DIALOG);
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean isActivityStopped() {
		return mStopped;
	}

	/**
	 * Notifies the application's save-state listeners without writing the activity's own state
	 * through super.
	 */
	protected void doNotSaveInstanceState(final Bundle outState) {
		mApplication.dispatchActivitySaveInstanceStateCompat(this, outState);
	}

	protected abstract void addUiFragments(FragmentManager frMan) ;

	protected abstract void addNoUiFragments(FragmentManager frMan) ;

	/**
	 * Assumes the fragment tagged FR_TAG_DIALOG is a DialogFragment; any other type there throws
	 * ClassCastException. After dismissing, the fragment is also detached in a separate
	 * transaction.
	 */
	public void dismissOldDialog() {
		final Fragment oldDialog = mFrManager.findFragmentByTag(FR_TAG_DIALOG);
		if (oldDialog != null) {
            ((DialogFragment)oldDialog).dismiss();
			mFrManager.beginTransaction().detach(oldDialog).commit();
		}
	}

	private void dispatchOnUserInteractionListener(BaseSupportActivity activity) {
		// The weakly held listener may already be collected, in which case nothing is called.
		final OnUserInteractionListener listener = mUserInteractionListener.get();
		if (listener != null) {
			listener.onUserInteraction(activity);
		}
	}

	protected void sendLocalBroadcast(Intent ii) {
		mApplication.getLocalBroadcastManager().sendBroadcast(ii);
	}

	public interface OnUserInteractionListener {
		void onUserInteraction(BaseSupportActivity activity);
	}


}
