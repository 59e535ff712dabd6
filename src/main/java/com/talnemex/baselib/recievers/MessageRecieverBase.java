/*
 * Shows a broadcast's message as a long, centred toast. The toast is created and updated only in
 * runnables posted to the main looper, and one instance is reused, so a new message replaces the
 * shown text instead of stacking toasts.
 */
package com.talnemex.baselib.recievers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class MessageRecieverBase extends BaseReciever {
	
	protected final Context mContext;
	protected final Handler mHandler;
	private Toast mToast;
	
	public MessageRecieverBase(Context ctx) {
		mContext = ctx;
		mHandler = new Handler(ctx.getMainLooper());
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String message = getMessage(intent);
		if (!TextUtils.isEmpty(message)) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
						mToast.setGravity(Gravity.CENTER, 0, 0);
					} else {
						mToast.setText(message);
					}
					mToast.show();
				}
			});							
		}
	}
	
	/**
	 * Prefers the "message" extra and falls back to the "message" entry of the "bundle" extra. It
	 * returns an empty string when there is no bundle, which onReceive then skips.
	 */
	protected String getMessage(Intent intent) {
		String message = intent.getStringExtra("message");
		if (TextUtils.isEmpty(message)) {
			final Bundle bb = intent.getBundleExtra("bundle");
			if (bb == null) {
				message = "";
			} else {
				message = bb.getString("message");
			}
		}
		
		return message;
	}

}
