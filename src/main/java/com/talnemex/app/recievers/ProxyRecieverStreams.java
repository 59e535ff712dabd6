/*
 * Adds the item's position in the content tree and the selected item from the cached account to a
 * stream request broadcast, and records the current channel and per-category choices in
 * preferences. onReceive takes a path from the request, or builds one from the content tree, from
 * a VodVideo's categories or from the parent id, trying them in that order. handleItemPath stores
 * the path in the intent and looks for the deepest ancestor that has an index in channelIds.
 * setCurrentChannel then puts the matching cached item into the intent and its bundle. Nothing
 * happens without channel ids from AccountCacher and a "bundle" extra.
 */
package com.talnemex.app.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.util.Arrays;
import java.util.List;

public class ProxyRecieverStreams extends BroadcastReceiver {
	public static final String KEY_ITEM_POSITION = "itemPos";

	/**
	 * Выбранный элемент из кэшированного аккаунта.
	 */
	public static final String KEY_SELECTED_ITEM = "selItem";	
	/**
	 * Length of the paths built by makeContentPath: four ancestor levels plus the content id.
	 */
	private static final int MAX_DEEP = 5;
	
	private final AccountCacher mAccount;
	private final ContentTreeBuilder mContentTree;
	
	public ProxyRecieverStreams(AccountCacher account, ContentTreeBuilder contentTree) {
		super();
		mAccount = account;
		mContentTree = contentTree;
	}
	
	/**
	 * Дополняет запрос путём в дереве контента и выбранным каналом,
	 * запоминает текущий канал в настройках.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Maps an item id to its index in the cached account's "items" list; getInt with a default
		// of -1 marks an id as absent.
		final Bundle channelIds = mAccount.getChannelIds();
		if (channelIds != null) {
			Bundle params = intent.getBundleExtra("bundle");
			if (params != null) {				
				String contentId = params.getString("contId");
				String[] path = params.getStringArray("contPath");
				
				if (path == null) {
					path = makeContentPath(mContentTree, channelIds , contentId);
				}
				
				if (path == null) {
					path = makeContentPathFromVodVideoCategories(intent, channelIds);
				}
				
				// The last fallback is a one-element path holding the parent id, which may be
				// null.
				if (path == null) {
					final String parentId = intent.getStringExtra("parentId");
					path = new String[] { parentId };
				}
				
				LogTv.d(this, "path - ", Arrays.toString(path));
				
				final boolean handled = handleItemPath(path, contentId, intent, channelIds);
				// When no path element matched, the content id itself is tried; an unknown id is
				// still saved as the current channel id preference.
				if (! handled && !TextUtils.isEmpty(contentId)) {
					final int i = channelIds.getInt(contentId, -1);
					if (i >= 0)  {
						setCurrentChannel(contentId, i, intent);
					} else {
						PreferenceUtil.setString("PrefCurrentChId", contentId);
					}	
				}
			}
		}	
	}
	
	private String[] makeContentPathFromVodVideoCategories(Intent intent, Bundle channelIds) {
		final Parcelable it = intent.getParcelableExtra("channel");
		String[] res = null;
		// Only a parcelable reporting VodVideo.TYPE is treated as a VodVideo; the result is
		// [category, video id].
		if (it != null && it.describeContents() == VodVideo.TYPE) {
			final VodVideo video = (VodVideo) it;
			final List<String> categories = video.mCategories;
			// The first category is the default and is replaced by the first category found in
			// channelIds. For example, categories [news, sport] with only sport in channelIds give
			// [sport, videoId].
			if (!categories.isEmpty()) {
				res = new String[2];
				res[1] = video.getId();
				res[0] = categories.get(0);
				
				for (int i = 0, size = categories.size(); i < size; i++) {
					final String str = categories.get(i);
					if (channelIds.containsKey(str)) {
						res[0] = str;
						break;
					}
				}
			}
		}
		
		return res;
	}
	private String[] makeContentPath(ContentTreeBuilder contentTree,
			Bundle channelIds , String contentId) {
		String[] result = null; 
		if ( contentTree == null || channelIds == null || channelIds.isEmpty() || TextUtils.isEmpty(contentId)) {
			return result;
		}
		
		String tmp = null;		
		// Filled from the end: slot 4 holds the content id, slot 3 its category, and each lower
		// slot the category of the slot above, stopping at the first missing one. For example,
		// video → film → root, where root has no category, gives [null, null, root, film, video].
		result = new String[MAX_DEEP];
		
		result[4] = contentId;
		tmp = contentTree.getCategoryForVideo(contentId);

		if (!TextUtils.isEmpty(tmp)) {
			result[3] = tmp;

			for (int i = 2; i >= 0; i--) {
				tmp = contentTree.getCategoryForVideo(result[i + 1]);

				if (!TextUtils.isEmpty(tmp)) {
					result[i] = tmp;
				} else {
					break;
				}
			}
		} else {
			// With no category for the content id no path is built, so the caller tries its other
			// sources.
			result = null;
		}

		return result;
	}
	
	/**
	 * На входе имеем обычно массив пути для пользователя в дереве каталогов:
	 * <br><code>[Категория-верхнего-уровня] [Список] [Id Канала или VOD видео]</code><br>
	 * @param path
	 */
	private boolean handleItemPath(String[] path, String contentId, Intent intent, Bundle channelIds) {
		boolean result = false;
		
		if (path != null && path.length != 0) {
			// The path is stored in the intent even when no element matches a channel.
			intent.putExtra("contPath", path);
		
			handleItemPathForPrefs(path);
			
			String tmp = null;
			if (path.length != 1) {
				// Scans from the parent of the last element toward the root and uses the first
				// (deepest) ancestor found in channelIds. The last element itself is checked only
				// when the path has one element.
				for (int i = path.length - 2; i >= 0; i--) {
					tmp = path[i];
					final int bookmark = channelIds.getInt(tmp, -1);
					if (bookmark >= 0) {
						setCurrentChannel(tmp, bookmark, intent);
						result = true;
						break;
					}
				}
			} else {
				tmp = path[0];
				final int bookmark = channelIds.getInt(tmp, -1);
				if (bookmark >= 0) {
					setCurrentChannel(tmp, bookmark, intent);
					result = true;
				}	
			}
		}
		
		return result;
	}	 

	/**
	 * Для каждого родительского узла пути сохраняем в настройках id его дочернего узла.
	 */
	public final static void  handleItemPathForPrefs(String[] path) {
		// Walks upward from the leaf. For example, [root, film, video] stores film→video and then
		// root→film. It stops at the first null element, so the null padding of a built path is
		// never stored.
		if (path != null && path.length >= 2) {
			final int parentIdLevel = path.length - 2;
			
			String  tmp = path[path.length - 1];
			String tmpUpper = null;
			
			for (int i = parentIdLevel; i >= 0; i--) {
				tmpUpper = path[i];
				if (tmpUpper != null) {
					PreferenceUtil.setVideoIdForCategory(tmpUpper, tmp);
				 	tmp = tmpUpper;
				} else {
					break;
				}
			}
		}
	}	
	
	private void setCurrentChannel(String tmp , int i, Intent intent) {
		
		if (i >= 0) {
			PreferenceUtil.setString("PrefCurrentChId", tmp);
			
			final Bundle bundleAccount = mAccount.getCachedAccount();
			// i indexes the cached account's "items" list and comes from channelIds.
			final Parcelable item = (Parcelable) bundleAccount.getParcelableArrayList("items").get(i);
			final Bundle paramsBundle = intent.getBundleExtra("bundle");
			
			if (paramsBundle != null) {
				// An existing "channel" extra on the intent is kept. The selected item always goes
				// into the bundle under KEY_SELECTED_ITEM.
				if (item != null && intent.getParcelableExtra("channel") == null) {
					paramsBundle.putParcelable("channel", item);
				}
				
				paramsBundle.putParcelable(KEY_SELECTED_ITEM, item);
			}
			
			if (item != null && intent.getParcelableExtra("channel") == null) {
				intent.putExtra("channel", item);
			}
		}
	}	
}
