/*
 * One-shot receiver for a video list: it finds the entry whose id matches the requested video,
 * puts that entry's name on the last started activity's intent as the title and sends its stream
 * URL.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.utils.LogTv;

import java.util.List;

public class ActionVodsReciever extends BaseSendUrlReciever {
	private static final String INTENT_KEY_ITEM_TITLE = "itemTitle";
	private static final String TAG = "ActionsVods";
	private final String mVideoId;
	private final LastActivityFoundCallback mLastActivity;

	public ActionVodsReciever(String videoId, Context ctx,
			LastActivityFoundCallback lastActivity) {
		super(ctx);
		mVideoId = videoId;
		mLastActivity = lastActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogTv.d(TAG, "Handle vods for action");
		Bundle bb = intent.getBundleExtra(INTENT_KEY_BUNDLE);
		if (bb != null) {
			List<VodVideo> videos = bb
					.getParcelableArrayList("items");
			for (VodVideo vv : videos) {
				if (TextUtils.equals(vv.mId, mVideoId)) {
					Intent ii = mLastActivity.getLastStartedActivityIntent();
					if (ii != null) {
						ii.putExtra(INTENT_KEY_ITEM_TITLE,
								vv.mName);
					}
					sendUrl(vv.mStreamsHref);
					// Only the first match is used.
					break;
				}
			}
		}
		// Unregisters on every delivery, whether matched or not and even with no bundle, so it
		// handles a single broadcast.
		mContext.unregisterReceiver(this);
	}
}
