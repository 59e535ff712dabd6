/*
 * Shows a grid dialog of every activity that can handle a share intent, sorted so that packages
 * named in a primary-providers resource come first. On a tap it either sends the intent straight
 * to the chosen package or, for packages in a custom-providers resource, broadcasts a wrapper
 * intent locally so other code can do the share. A caller gets an instance from newInstance, which
 * stores the intent through setArguments, and then calls show with an activity. show loads both
 * static package lists once, queries the package manager, and keeps the sorted list that
 * onItemClick later indexes by grid position.
 */
package com.talnemex.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DialogShare implements AdapterView.OnItemClickListener {

	private Dialog mDialog;
	private Intent mShareIntent;
	private List<ShareProvider> mShareProviders;
	
	/**
	 * Filled from resources on the first show call and kept for the process, across all instances.
	 * The comparator reads sPrimaryProviders, so sorting only works after show has loaded it.
	 */
	private static List<String> sCustomProviders;
	private static List<String> sPrimaryProviders;
	
	private Context mContext;
	
	/**
	 * setArguments reads the intent under Intent.EXTRA_INTENT. If the Bundle lacks it,
	 * mShareIntent stays null and the activity query in show has no intent to resolve.
	 */
	public static final DialogShare newInstance (Bundle params) {
		final DialogShare f = new DialogShare();
		f.setArguments(params);
		
		return f;
	}
	
	public static final DialogShare newInstance (Intent shareIntent) {		
		Bundle params = new Bundle();
		params.putParcelable(Intent.EXTRA_INTENT, shareIntent);
		return newInstance(params);
	}
	
	/** Shares plain text, with no text given yet. */
	public static final DialogShare newInstance () {		
		return newInstance(new Intent(Intent.ACTION_SEND).setType("text/plain"));
	}	

	private static final class ShareProvider {
		public Drawable icon;
		public CharSequence name;
		public ResolveInfo resolveInfo;
		public boolean isCustom;


		public ShareProvider (PackageManager pm, ResolveInfo resolveInfo, boolean isCustom) {
			this.icon = resolveInfo.loadIcon(pm);
			this.name = resolveInfo.loadLabel(pm);
			this.resolveInfo = resolveInfo;
			this.isCustom = isCustom;
		}
	}
	
	/**
	 * Ranks a provider by its package's index in sPrimaryProviders, and an unlisted package counts
	 * as Integer.MAX_VALUE. For a list [a, b], a ranks 0 and an unlisted c ranks MAX_VALUE, so a
	 * sorts before c. Two unlisted packages compare equal, and the stable Collections.sort keeps
	 * them in query order.
	 */
	private static final class ShareProviderComparator implements Comparator<ShareProvider> {

		@Override
		public int compare(ShareProvider lhs, ShareProvider rhs) {
			final int lhsIndex = sPrimaryProviders.indexOf(lhs.resolveInfo.activityInfo.packageName);
			final int rhsIndex = sPrimaryProviders.indexOf(rhs.resolveInfo.activityInfo.packageName);
			
			// Handles two unlisted packages (both -1) before they are mapped to MAX_VALUE.
			if (lhsIndex == rhsIndex)
				return 0;
			
			final int lidx = (lhsIndex == -1) ? Integer.MAX_VALUE : lhsIndex;
			final int ridx = (rhsIndex == -1) ? Integer.MAX_VALUE : rhsIndex;

			if (ridx < lidx)
				return 1;
			
			if (lidx < ridx)
				return -1;
			
			return 0;
		}		
	}	
	
	private static final class ShareProviderAdapter extends BaseAdapter {
		private List<ShareProvider> items = new ArrayList<ShareProvider>();
		private final LayoutInflater inflater;
		
		public ShareProviderAdapter (LayoutInflater inflater, List<ShareProvider> items) {
			// The adapter holds the same list object as mShareProviders, so a grid position in
			// onItemClick picks the provider that was drawn there.
			this.items = items;
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			ImageView iconView;
			TextView nameView;
			
			// A new cell keeps its two child views in a ViewHolder tag, and a recycled cell reads
			// them back instead of searching again.
			if (view == null) {
				view = inflater.inflate(R.layout.share_item, parent, false);
				
				iconView = (ImageView)view.findViewById(android.R.id.icon);
				nameView = (TextView)view.findViewById(android.R.id.text1);
				
				view.setTag(new ViewHolder(iconView, nameView));
			} else {
				ViewHolder holder = (ViewHolder)view.getTag();
				iconView = holder.icon;
				nameView = holder.name;
			}

			final ShareProvider provider = items.get(index);
			iconView.setImageDrawable(provider.icon);
			nameView.setText(provider.name);

			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}		
	}
	
	private static final class ViewHolder {
		public final ImageView icon;
		public final TextView name;
		
		public ViewHolder (ImageView iconView, TextView nameView) {
			this.icon = iconView;
			this.name = nameView;
		}
	}

	@Override
	public void onItemClick (AdapterView<?> parent, View view, int position, long id){
		// An empty provider list shows an empty grid, and a tap then does nothing, not even
		// dismissing the dialog.
		if (mShareProviders != null && !mShareProviders.isEmpty()) {
			final ShareProvider item = mShareProviders.get(position);
			if (!item.isCustom) {
				// This changes the shared mShareIntent in place, so the package chosen here stays
				// on it afterwards.
				mShareIntent.setPackage(item.resolveInfo.activityInfo.packageName);
				mContext.startActivity(mShareIntent);
			} else {
				customShareWith(item.resolveInfo.activityInfo.packageName);
			}
			
			if (mDialog != null) mDialog.dismiss();
		}
	}
	
	public void show(Activity activity) {
		mContext = activity;
		
		if (sCustomProviders == null) {
			// Only the first activity to call show supplies the resources for these lists.
			sCustomProviders = Arrays.asList(activity.getResources().getStringArray(R.array.custom_action_providers));
		}
		if (sPrimaryProviders == null) {
			sPrimaryProviders = Arrays.asList(activity.getResources().getStringArray(R.array.primary_action_providers));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		// No parent is given because the dialog itself hosts the grid through setView.
		GridView providersList = (GridView)inflater.inflate(R.layout.share_dialog, null);
		
		mShareProviders = getShareProviders(activity);
		final ShareProviderAdapter adapter = new ShareProviderAdapter(inflater, mShareProviders);
		providersList.setAdapter(adapter);
		providersList.setOnItemClickListener(this);

		builder.setCancelable(true)
			   .setTitle(R.string.share_via)
			   .setView(providersList);
				
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(true);
		// The dialog is still built and stored when the activity is finishing, but it is only
		// shown when it is not.
		if (!activity.isFinishing())
			mDialog.show();
	}
	
	public void setArguments (Bundle args) {
		mShareIntent = (Intent)args.getParcelable(Intent.EXTRA_INTENT);
	}
	
	/**
	 * Список получателей содержит всех кто может обработать Intent.
	 * Необходимо их кастомизировать 
	 */
	private List<ShareProvider> getShareProviders (Context context) {
		ArrayList<ShareProvider> list = new ArrayList<ShareProvider>();
		final PackageManager pm = context.getPackageManager();
		
		// Returns every activity that matches the intent with no filter flags. Packages found in
		// sCustomProviders are marked for the broadcast path instead of a direct start.
		final List<ResolveInfo> providers = pm.queryIntentActivities(mShareIntent, 0);
		for (ResolveInfo app : providers) {
			final boolean customActionNeeded = sCustomProviders.contains(app.activityInfo.packageName);
			list.add(new ShareProvider(pm, app, customActionNeeded));
		}
		
		Collections.sort(list, new ShareProviderComparator());
		
		return list;
	}
	
	/**
	 * Sent through the application's local broadcast manager, so only receivers registered in this
	 * process get it. The chosen package name travels as EXTRA_TEXT and the share intent as
	 * EXTRA_INTENT.
	 */
	private void customShareWith (String app) {
		final Intent shareIntent = new Intent(".custom_share");
		shareIntent.putExtra(Intent.EXTRA_TEXT, app);
		shareIntent.putExtra(Intent.EXTRA_INTENT, mShareIntent);
		
		ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(shareIntent);
	}
}
