/*
 * Base for receivers that keep a synchronized list of callbacks. Subclasses notify by iterating
 * mCallbacks inside synchronized(mCallbacks). Adding the same callback twice registers it twice,
 * and a remove drops one occurrence.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class BaseSystemPropertyChangeReceiver<TCallback> extends BroadcastReceiver
{
	protected final List<TCallback> mCallbacks = Collections.synchronizedList(new ArrayList<TCallback>());

	public void removeAllCallbacks()
	{
		synchronized (mCallbacks) 
		{
			mCallbacks.clear();
		}
	}

	public void addCallback(TCallback callback)
	{
		synchronized (mCallbacks) 
		{
			mCallbacks.add(callback);
		}
	}
	
	public void removeCallback(TCallback callback)
	{
		synchronized (mCallbacks) 
		{
			mCallbacks.remove(callback);
		}
	}
}
