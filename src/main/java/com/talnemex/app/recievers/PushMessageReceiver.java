/*
 * Supplies the app-specific actions behind BasePushMessageReceiver. It reads the channel map and
 * service URLs from the application account. Each push becomes a local broadcast that opens a web
 * target, requests a market page, sends an analytics hit or switches channel. switchChannel loads
 * the account data on demand; channels missing from the channel map are opened through openMarket
 * with mChannelPathURL instead.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.talnemex.app.ApplicationInit;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.recievers.BasePushMessageReceiver;

import java.util.ArrayList;

public class PushMessageReceiver extends BasePushMessageReceiver implements
		DialogInterface.OnClickListener {
	public PushMessageReceiver(){};
	public PushMessageReceiver(Context context) {
		super(context);
	}

	private Bundle channelHashmap;
	@Override
	public boolean initDataFromAccount() {
		boolean result = false;
		Bundle account = ApplicationInit.getAccount();
		if (account != null) {
			channelHashmap = account.getBundle("chHash");
			if (channelHashmap != null) {
				
				if (mPushResourceURL == null) { 
					mPushResourceURL = account.getString("push_resource");
				}
				
				if (mChannelPathURL == null) { 
					mChannelPathURL = account.getString("channel_path");
				}
				
				if (mPushStatsURL == null) {
					mPushStatsURL = account.getString("push_stats_url");
				}
				 
				result = true;
			}
		}

		return result;
	}

	@Override
	public void openURL(Bundle extra) {
		String url = extra.getString("url");
		if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("market://")) {
			url = "http://" + url;
		}
		Intent intent = new Intent(".handle_web_target");
		intent.putExtra("target", url);
		intent.putExtra(Intent.EXTRA_TITLE, extra.getString("name"));
		// Market links always use the default browser; any other link uses it only when the extra
		// equals "true", ignoring case.
		intent.putExtra(
				"default_browser",
				"true".equalsIgnoreCase(extra.getString("default_browser"))
						|| url.startsWith("market://"));
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	@Override
	public void openMarketURL(String url) {
		showProgressDialog();
		Intent intent = new Intent(".page_send_url");
		intent.putExtra("url", url);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	@Override
	public void sendPushAnalytics(String id) {
		if (!TextUtils.isEmpty(mPushStatsURL) && !TextUtils.isEmpty(id)) {
			// Appends the id as a notification_id query parameter to the stats URL and sends it
			// with the sendOnly, getPar and postPar extras.
			Uri.Builder urlBuilder = Uri.parse(mPushStatsURL).buildUpon();
			urlBuilder.appendQueryParameter("notification_id", id);

			Intent sendIntent = new Intent(".page_send_url");
			sendIntent.putExtra("url", urlBuilder.build().toString());

			sendIntent.putExtra("sendOnly", true);
			sendIntent.putExtra("getPar", 1);
			sendIntent.putExtra("postPar", 0);

			// Отправляем аналитику
			ApplicationBase.getInstance().getLocalBroadcastManager()
					.sendBroadcast(sendIntent);
		}
	}

	@Override
	public void switchChannel(String channelId) {
		if (!TextUtils.isEmpty(channelId)) {
			// A "ch-" prefix is stripped, so "ch-12" is looked up as "12".
			if (channelId.startsWith("ch-")) {
				channelId = channelId.substring(3);
			}
			if (channelHashmap == null) {
				// Loads the map once on demand; without account data the switch is skipped.
				initDataFromAccount();
				if (channelHashmap == null) { return; }
			}
			
			if (channelHashmap.getInt(channelId, -1) != -1) {
				Action action = Action.convertAction(channelId);
				if (action != null) {
					showProgressDialog();
					
					final ArrayList<Action> actions = new ArrayList<Action>(1);
					actions.add(action);
					
					Intent intent = new Intent(".handle_action");
					intent.putParcelableArrayListExtra("actions", actions);
					// интент локальный, не глобальный
					LocalBroadcastManager.getInstance(mContext).sendBroadcastSync(intent);
				}

			} else {
				// Ids missing from the map go to openMarket with the channel path URL and the
				// "$CHANNEL_ID" placeholder.
				openMarket(channelId, mChannelPathURL,
						"$CHANNEL_ID");
			}
		}
	}
}
