/*
 * Passes media mount and unmount broadcasts, with the intent's data string as the path, to the
 * registered callbacks. The cached storage list is refreshed on every broadcast that has an
 * action, and getStorages loads it lazily when no broadcast has arrived yet.
 */
package com.talnemex.baselib.recievers;

import android.content.Context;
import android.content.Intent;

import com.talnemex.utils.FileUtil;

import java.util.List;

public class StorageStatusChangeReceiver extends BaseSystemPropertyChangeReceiver<StorageStatusChangeReceiver.StorageCallback>
{
	private List<String> mStorages;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if(action != null)
		{
			mStorages = FileUtil.getStorageList(true);
			
			// Other actions refresh the storage list but notify no one.
			if(Intent.ACTION_MEDIA_UNMOUNTED.equals(action))
				notifyAllCallbacks(intent.getDataString(), false);
			else if(Intent.ACTION_MEDIA_MOUNTED.equals(action))
				notifyAllCallbacks(intent.getDataString(), true);
		}
	}

	protected void notifyAllCallbacks(String mediaPath, boolean mounted)
	{
		synchronized (mCallbacks) 
		{
			for(StorageCallback callback:mCallbacks)
				callback.onMediaMountStatusChanged(mediaPath, mounted);
		}
	}

	public interface StorageCallback
	{
		void onMediaMountStatusChanged(String mediaPath, boolean mounted);
	}

	public List<String> getStorages() 
	{
		if(mStorages == null)
			mStorages = FileUtil.getStorageList(true);
		return mStorages;
	}
}
