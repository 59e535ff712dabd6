/*
 * Intercepts an ordered stream request, stops the broadcast and asks for a quality in a dialog on
 * the last started activity. Once a quality is chosen, it unregisters itself and sends the
 * remembered URL again, together with its channel item. mLastStreamUrl and mItem carry the request
 * from onReceive to onQualitySelect.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.tv.fragments.dialogs.DialogChangeQuality;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.utils.LogTv;

/**
 * Перехватывает запрос потока, показывает диалог выбора качества
 * и после выбора отправляет запрос повторно.
 */
public class ProxyRecieverStreamsQualityAsk extends BaseSendUrlReciever implements DialogChangeQuality.QualitySelectListener {
	public static final String PREF_KEY_STREAM_QUALITY_ASKED = "sQAsked";
	
	private final LastActivityFoundCallback mLastActivity;
	private String mLastStreamUrl;
	private ItemBase mItem;
	
	public ProxyRecieverStreamsQualityAsk(LastActivityFoundCallback activityCallbackFinder, Context context) {
		super(context);
		mLastActivity = activityCallbackFinder;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final BaseSupportActivity a = (BaseSupportActivity) mLastActivity.getLastStartedActivity();
			if (a != null) {
				
				// The broadcast is stopped whether or not the dialog is shown afterwards.
				abortLocalSyncBroadcast(intent);
				
				DialogChangeQuality dialog = DialogChangeQuality.newInstance();
				dialog.setOnQualitySelectListener(this);
				
				final boolean _shown = a.showDialog(dialog);
				// URL and item are remembered only when the dialog was actually shown.
				if (_shown) {
					mLastStreamUrl = intent.getStringExtra("url");
					mItem = (ItemBase) intent.getParcelableExtra("channel");
				}
			}
		} catch (Exception e) {
			LogTv.e(getClass().getCanonicalName(), e);
		}
	}

	/**
	 * Сбрасывает action интента и прерывает рассылку, чтобы запрос
	 * не обработали другие получатели.
	 */	
	private void abortLocalSyncBroadcast(Intent intent) {
		intent.setAction("");
		abortBroadcast();
	}	
	
	
	/**
	 * Removes this receiver from both the local broadcast manager and the context registration.
	 */
	private void unregisterSelf() {
		mLocalBroadcast.unregisterReceiver(this);
		mContext.unregisterReceiver(this);
	}

	@Override
	public void onQualitySelect(int quality) {
		// Unregistering comes first, so the re-sent request is not caught by this receiver again.
		unregisterSelf();
		if (!TextUtils.isEmpty(mLastStreamUrl)) {
			final Bundle args;
			if (mItem != null) {
				args = new Bundle(1);
				args.putParcelable("channel", mItem);
			} else args = null;
			
			sendUrl(mLastStreamUrl, args);
			// Cleared after sending, so a later selection without a new request sends nothing.
			mLastStreamUrl = null;
			mItem = null;
		}
	}	
}
