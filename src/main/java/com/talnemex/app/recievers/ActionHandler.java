/*
 * Carries out actions (play or select a channel, video or item) against the cached account bundle,
 * whose "chHash" bundle maps ids to positions in its "items" list. Selecting stores the current
 * channel id and per-category video ids in preferences. Playing also tags the last started
 * activity's intent with the item id and title and broadcasts a URL. Playing a video adds a
 * one-shot ActionVodsReciever that waits for the video list and sends that video's stream.
 * Afterwards onReceive writes onto the incoming intent whether an activity launch was reported.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class ActionHandler extends BaseSendUrlReciever {
	public static final String KEY_ACTIONS = "actions";
	public static final String KEY_ACTION = "action";
	public static final String OUT_KEY_NEW_ACTIVITY_LAUNCH = "actlaunch";

	private static final String TAG = "Actionshandler";

	private static final String KEY_CHANNELS_HASH_MAP = "chHash";
	private static final String INTENT_FILTER_VIDEOS = ".page_videos";
	private static final String INTENT_KEY_ITEM_TITLE = "itemTitle";
	private static final String PREF_KEY_CURRENT_CHANNEL = "PrefCurrentChId";
	private static final String INTENT_KEY_ITEM_ID = "itemId";

	private final IntentFilter mFilterVods = new IntentFilter(
			INTENT_FILTER_VIDEOS);
	private final AccountCacher mAccountCahcer;
	private boolean mReportActivityLaunch;
	private final LastActivityFoundCallback mLastActivity;

	public ActionHandler(Context ctx, String category,
			AccountCacher accCacher, LastActivityFoundCallback lastActivity) {
		super(ctx);
		mFilterVods.setPriority(100);
		mFilterVods.addCategory(category);
		mAccountCahcer = accCacher;
		mLastActivity = lastActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LogTv.d(TAG, "action handler");
		// The flag is reset for each broadcast and set by any play action within it.
		mReportActivityLaunch = false;
		Bundle account = mAccountCahcer.getCachedAccount();
		// With no cached account nothing runs and no flag is written, so whoever reads the flag
		// gets its own default.
		if (account != null) {
			List<Action> actions = intent.getParcelableArrayListExtra(
					KEY_ACTIONS);
			if (actions != null && !actions.isEmpty()) {
				for (Action a : actions) {
					handleAction(a, account);
				}
			}
			Action act = intent.getParcelableExtra(KEY_ACTION);
			if (act != null) {
				handleAction(act, account);
			}
			intent.putExtra(OUT_KEY_NEW_ACTIVITY_LAUNCH, mReportActivityLaunch);
		}
	}

	private void handleAction(Action act, Bundle account) {
		if (act != null) {
			int type = act.mType;
			LogTv.d(TAG, "handle action. type - " + type);
			// Marked executed before dispatch, even for a type that no case matches.
			act.setExecuted();
			switch (type) {
			case 0: // play channel
				if (handlePlayChannel(act.mValue, account))
					mReportActivityLaunch = true;
				break;
			case 1: // select channel
				handleSelectChannel(act.mValue, account);
				break;
			case 2: // play video
				if (handlePlayVideo(act.mValue, act.mValue2, account))
					mReportActivityLaunch = true;
				break;
			case 3: // select video
				handleSelectVideo(act.mValue, act.mValue2, account);
				break;
			case 4: // select item
				handleSelectItem(act.mValue, account);
				break;
			case 5: // play item
				handlePlayItem(act.mValue, act.mValue2, account);
				// Reported unconditionally, because handlePlayItem sends its URL even when the
				// path matches no channel.
				mReportActivityLaunch = true;
				break;
			}
		}

	}

	/**
	 * Returns the channel's position for id, or -1 when the account, its map or the key is
	 * missing.
	 */
	private int getChannelIndex(String id, Bundle account) {
		int index = -1;
		if (account != null) {
			Bundle map = account.getBundle(KEY_CHANNELS_HASH_MAP);
			if (map != null) {
				index = map.getInt(id, -1);
			}
		}
		return index;
	}

	private int handleSelectVideo(String catId, String videoId, Bundle account) {
		int index = getChannelIndex(catId, account);
		// An unknown category clears the current channel, but its video id is stored anyway.
		if (index < 0) {
			PreferenceUtil.setString(PREF_KEY_CURRENT_CHANNEL, "");
		} else {
			PreferenceUtil.setString(PREF_KEY_CURRENT_CHANNEL, catId);
		}
		PreferenceUtil.setVideoIdForCategory(catId, videoId);
		return index;
	}

	private boolean handlePlayChannel(String chId, Bundle account) {
		boolean result = false;
		int index = handleSelectChannel(chId, account);
		if (index >= 0) {
			ArrayList<ItemUi> channels = account
					.getParcelableArrayList("items");
			// Guards against a mapped index beyond the end of the items list.
			if (channels != null && index < channels.size()) {
				ItemUi ch = channels.get(index);
				setDataForPlayback(ch.getId(), ch.getName());
				sendUrl(ch.getBrowseHref());
				result = true;
			}
		}
		return result;
	}

	private int handleSelectChannel(String id, Bundle account) {
		int index = getChannelIndex(id, account);
		if (index < 0) {
			PreferenceUtil.setString(PREF_KEY_CURRENT_CHANNEL, "");
		} else {
			PreferenceUtil.setString(PREF_KEY_CURRENT_CHANNEL, id);
		}
		return index;

	}

	private boolean handlePlayVideo(String catId, String videoId, Bundle account) {
		boolean result = false;
		int index = handleSelectVideo(catId, videoId, account);
		if (index >= 0) {
			List<ItemUi> channels = account
					.getParcelableArrayList("items");
			if (channels != null && index < channels.size()) {
				ItemUi ch = channels.get(index);
				setDataForPlayback(ch.getId(), ch.getName());
				// Registered before the URL goes out, so a .page_videos broadcast sent in response
				// already finds it listening.
				mContext.registerReceiver(new ActionVodsReciever(videoId,
						mContext, mLastActivity), mFilterVods);
				sendUrl(ch.getBrowseHref());
				result = true;
			}
		}
		return result;
	}

	private void setDataForPlayback(String id, String title) {
		// Does nothing when no last activity intent is available.
		Intent ii = mLastActivity.getLastStartedActivityIntent();
		if (ii != null) {
			ii.putExtra(INTENT_KEY_ITEM_ID, id);
			ii.putExtra(INTENT_KEY_ITEM_TITLE, title);
		}
	}

	/**
	 * For "a/b/c" with b mapped to 3: c is not in the map; then c is saved as b's video, b becomes
	 * the current channel and 3 is returned, and a is never visited.
	 */
	private int handleSelectItem(String pathString, Bundle account) {
		int index = -1;
		String id = null;
		// An empty path returns -1 without touching preferences.
		if (TextUtils.isEmpty(pathString))
			return index;
		Bundle hash = account.getBundle(KEY_CHANNELS_HASH_MAP);
		if (hash == null) {
			return index;
		}

		// walk the path from the leaf up, remembering the selected child for each parent
		String[] path = pathString.split("/");
		for (int pos = path.length - 1; pos >= 0; pos--) {
			String idParent = path[pos];
			if (id != null) {
				PreferenceUtil.setVideoIdForCategory(idParent, id);
			}
			// For "a/b/c", c is stored as b's video, b as a's, and the first of c, b or a found in
			// the map becomes the current channel.
			index = hash.getInt(idParent, -1);
			if (index >= 0) {
				PreferenceUtil.setString(PREF_KEY_CURRENT_CHANNEL, idParent);
				return index;
			}
			id = idParent;
		}
		// When no element is found, child-to-parent video ids are still stored but the current
		// channel is left unchanged.
		return -1;

	}

	private void handlePlayItem(String path, String videoHref, Bundle account) {
		int index = handleSelectItem(path, account);
		if (index >= 0) {
			List<ItemUi> channels = account
					.getParcelableArrayList("items");
			if (channels != null && index < channels.size()) {
				ItemUi ch = channels.get(index);
				setDataForPlayback(ch.getId(), ch.getName());
			}
		}
		// Sent whether or not a channel matched.
		sendUrl(videoHref);
	}
}
