/*
 * Fans one broadcast out to every other receiver in this app's package that is registered for the
 * same action, or for its mapped alias. Each receiver is created by reflection and given the
 * original intent. A failure in one is logged and does not stop the rest.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MultipleBroadcastReceiver extends BroadcastReceiver
{
	private static final Hashtable<String, String> ACTIONS;
	
	static
	{
		ACTIONS = new Hashtable<>();
		// An INSTALL_REFERRER broadcast is matched against receivers registered for the COMPAT
		// action; any other action is looked up as is.
		ACTIONS.put("com.android.vending.INSTALL_REFERRER", "com.android.vending.INSTALL_REFERRER_COMPAT");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		LogTv.d(this, "Handle multiple broadcast receivers");
		
		// handle the msg
		String action = intent.getAction();
		String packagename = context.getPackageName();
		
		String type = ACTIONS.containsKey(action) ? ACTIONS.get(action) : action;

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> infos = pm.queryBroadcastReceivers(new Intent(type), 0);
		
		List<BroadcastReceiver> receivers = findReceivers(infos, type, packagename);
		
		LogTv.d(this, "Handle multiple broadcast receivers. Found - ", receivers);
		
		for(BroadcastReceiver rec: receivers)
			handleReceiver(rec, context, intent);
	}

	private boolean handleReceiver(BroadcastReceiver rec, Context context, Intent intent)
	{
		boolean success = true;
		try 
		{
			// Throwable is caught so that even errors from one receiver do not abort the loop in
			// onReceive.
			rec.onReceive(context, intent);
		} 
		catch (Throwable ex) 
		{
			success = false;
			LogTv.e(this, "error in broadcast receiver - ", rec, ". Exception - ", ex);
		} 
		return success;
	}
	
	private List<BroadcastReceiver> findReceivers(List<ResolveInfo> infos, String action, String packagename)
	{
		List<BroadcastReceiver> res = new ArrayList<>();
		
		String thisClassName = getClass().getName();
		for(ResolveInfo info: infos) 
		{
			// Skips other packages and this class itself, so the fan-out never re-enters this
			// receiver.
			if (!info.activityInfo.packageName.equals(packagename) ||
					TextUtils.equals(thisClassName, info.activityInfo.name))
				continue;
				
			try 
			{
				// Needs a public no-argument constructor; a class that cannot be loaded or
				// instantiated is logged and skipped.
				BroadcastReceiver rec = (BroadcastReceiver)Class.forName(info.activityInfo.name).newInstance();
				res.add(rec);
			} 
			catch (Exception ex) 
			{
				LogTv.d(this, ex);
			} 
		}		
		return res;
	}
}
