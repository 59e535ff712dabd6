/*
 * Builds share message text by choosing a template and filling in the cast, the channel name and a
 * hash tag made of "#" plus the short app name. Templates are reused and mutable, so values from
 * one call remain until the next call overwrites them.
 */
package com.talnemex.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnemex.R;

import java.util.HashMap;
import java.util.Map;

public class DataTemplateReciever extends BroadcastReceiver {

	private Context mContext;
	private final Map<String, DataTemplate> mTemplates = new HashMap<String, DataTemplate>(8);
	private final DataTemplate mDefaultTemplate;

	public DataTemplateReciever(Context context) {
		this.mContext = context;
		// Built once from a string resource and shared by every call that finds no matching
		// template.
		mDefaultTemplate = new DataTemplate(context.getString(R.string.template_default));
	}

	/**
	 * chHash only selects the template, and the hash parameter always receives the app-name tag
	 * instead.
	 */
	public String getMessage(String chHash, final String chCast, final String chName) {
		DataTemplate dt = mTemplates.get(chHash);
		if (dt == null)
			dt = mDefaultTemplate;
		dt.setChCast(chCast);
		dt.setChName(chName);
		dt.setHash("#"+mContext.getResources().getString(R.string.app_name_short));
		return dt.getString();
	}

	public String getMessage(final String chCast, final String chName) {
		DataTemplate dt = mDefaultTemplate;
		dt.setChCast(chCast);
		dt.setChName(chName);
		dt.setHash("#"+mContext.getResources().getString(R.string.app_name_short));
		return dt.getString();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getParcelableExtra("accountBundle");
	}
}
