/*
 * Shows messages that arrive by broadcast over the last started activity, either as a dialog
 * fragment or through the activity's own showMessage. onReceive accepts a message only while that
 * activity is alive and not stopped, and scheduleDialogTask queues it in mActiveTasks, whose last
 * element is the task on screen. handleNextDialogTask shows tasks from the end of the list. Each
 * DialogActions dialog opened here calls onDialogClose, which drops the finished task and moves on
 * to the next one.
 */
package com.talnemex.app.recievers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.talnemex.baselib.activity.BaseSearchableSupportActivity;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.recievers.MessageRecieverBase;
import com.talnemex.tv.fragments.dialogs.DialogActions;
import com.talnemex.utils.dialogs.BaseDialogAuth;

import java.util.ArrayList;
import java.util.List;

public class MessageHandler extends MessageRecieverBase implements BaseDialogAuth.OnDialogCloseListener  {
	
	/**
	 * Extra holding the message Bundle; without it onReceive does nothing.
	 */
	private static final String KEY_BUNDLE = "bundle";
	private static final String FR_TAG_DIALOG = "frDialog";
	
	private static final String KEY_NO_FRAGMENT = "message_no_fragment";
	
	private final LastActivityFoundCallback mLastActivity;
	
	/**
	 * Список вывода сообщений. После закрытия текущего диалога, проверяем следующий в списке.  
	 * Работает по принципу "последний пришел - первый выведен".
	 */
	private final List<ShowDialogTask> mActiveTasks;
	
	public MessageHandler(Context context, LastActivityFoundCallback lastActivity) {
		super(context);
		mLastActivity = lastActivity;
		mActiveTasks = new ArrayList<ShowDialogTask>();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getBundleExtra(KEY_BUNDLE);
		
		if (bundle != null) {
			// The activity must be a BaseSupportActivity that is neither finishing nor stopped;
			// otherwise the message is dropped, not queued.
			Activity lastActivity = mLastActivity.getLastStartedActivity();
			if (lastActivity != null && !lastActivity.isFinishing()
					&& lastActivity instanceof BaseSupportActivity) {
				BaseSupportActivity a = (BaseSupportActivity) lastActivity;
				if (!a.isActivityStopped()) {
					scheduleDialogTask(a, bundle);
				}
			}
		}
	}
	
	@Override
	public void onDialogClose(DialogFragment dialog) {
		// Removes the last task, which is the one whose dialog just closed; on an empty list only
		// the next-task check runs.
		final int lst = mActiveTasks.size();
		if (lst > 0) {
			mActiveTasks.remove(lst - 1);
		}
		
		handleNextDialogTask();
	}	
	
	private void handleNextDialogTask() {
		// Tasks whose activity is gone or stopped are dropped from the end until one shows as a
		// dialog, which stays until it closes; a message shown without one is done at once. An
		// empty list ends the loop.
		while(mActiveTasks.size() > 0 ) {
			int lst = mActiveTasks.size() - 1;
			ShowDialogTask task = mActiveTasks.get(lst);
			if (task.show() && task.useFragment) {
				break;
			} else {
				mActiveTasks.remove(lst);				
			}
		}
	}
	
	private void scheduleDialogTask(BaseSupportActivity a, Bundle message) {
		// getInt returns 0 for a missing key, so the dialog fragment is the default and only a
		// value of exactly 1 selects showMessage.
		final boolean useFragment = message.getInt(KEY_NO_FRAGMENT) != 1;
		ShowDialogTask task = new ShowDialogTask(a, message, useFragment);
		
		// An empty list means nothing is on screen, so the task is shown at once. Otherwise it
		// goes just below the shown last task and is next when that closes. For example, [A] plus
		// B gives [B, A], and plus C gives [B, C, A]; after A closes, C is shown before B.
		if (mActiveTasks.isEmpty())  {
			mActiveTasks.add(task);
			handleNextDialogTask();
		} else {
			mActiveTasks.add(mActiveTasks.size() - 1, task);
		}
	}
	
	private void showDialog(BaseSupportActivity lastActivity, Bundle message) {			 
		final  FragmentManager fMgr = lastActivity.getSupportFragmentManager();
		// A dialog already under FR_TAG_DIALOG is dismissed first, so this fragment manager keeps
		// at most one dialog with this tag.
		final DialogFragment dlgMsg = (DialogFragment) fMgr.findFragmentByTag(FR_TAG_DIALOG);
			
		if (dlgMsg != null) {
			dlgMsg.dismiss();
		}

		final DialogActions dialog = DialogActions.newInstance(message);
		
		// Closing the dialog calls back onDialogClose, which advances the queue.
		dialog.setOnDialogCloseListener(this);
		
		/**
		 * Предыдущий диалог уже закрыт. Показываем.
		 */
		dialog.show(fMgr, FR_TAG_DIALOG);
	}
	
	private void showMessage(BaseSupportActivity lastActivity, Bundle messageBundle) {
		// Reads the "message" text and the "blocking" flag; getBoolean gives false when the flag
		// is missing.
		final String message = messageBundle.getString("message");
		final boolean isBlocking = messageBundle.getBoolean("blocking");
		lastActivity.showMessage(message, isBlocking);
	}
	
	/**
	 * A queued message bound to the activity that was current when the message arrived.
	 */
	private class ShowDialogTask {
		private final BaseSupportActivity activity;
		private final Bundle message;
		private final boolean useFragment;
		
		public ShowDialogTask(BaseSupportActivity activity, Bundle message, boolean useFragment) {
			this.activity = activity;
			this.message = message;
			this.useFragment = useFragment;
		}
		
		/**
		 * Returns false without showing anything when the activity is null or stopped, and
		 * handleNextDialogTask then drops the task. Searchable activities have their progress
		 * hidden before the message appears.
		 */
		public boolean show() {
			if (activity != null && !activity.isActivityStopped()) {
				if (activity instanceof BaseSearchableSupportActivity) {
					((BaseSearchableSupportActivity) activity).hideProgress();
				}
				
				if ( !useFragment ) {
					showMessage(activity, message);
				} else {
					showDialog(activity, message);
				}
				return true;
			} else {
				return false;
			}
		}
	}	
}
