/*
 * Builds a drawer menu. The top container gets a main entry and one entry per market tab from the
 * account bundle, and the bottom container gets settings and channel management, with dividers
 * between entries. The menu is built on resume from the cached account and rebuilt whenever a
 * ".page_account" local broadcast delivers a new account bundle. Each entry hides the drawer
 * first. Most entries offer their intent to the host's MenuActivityListener and broadcast it
 * locally only if the host does not consume it.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.recievers.AccountCacher;
import com.talnemex.baselib.fragment.DrawerMenuFragment;
import com.talnemex.tv.market.items.MarketTab;
import com.talnemex.tv.parsers.PageParserMarket;

import java.util.List;

public class MainMenuFragment extends MarketBaseUiFragment implements View.OnClickListener {

	private final AccountCacher mAccountCacher = AccountCacher.getInstance();
	private ViewGroup mTopContainer;
	private ViewGroup mBottomContainer;
	private MenuActivityListener mListener;

	private final BroadcastReceiver mAccountReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle account = intent.getBundleExtra("bundle");
			if (account != null) {
				Activity activity = getActivity();
				if (activity != null) {
					// Rebuilding touches views, so it is posted to the UI thread; if the fragment
					// has no activity the update is skipped.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buildMenu(getLayoutInflater(null), mTopContainer, mBottomContainer, account);
						}
					});
				}
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The base class keeps this receiver active only while the fragment is resumed.
		registerLocalReciever(new IntentFilter(".page_account"), mAccountReciever);
		mListener = castActivity(MenuActivityListener.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_menu, container, false);
		mTopContainer = (ViewGroup) view.findViewById(R.id.container);
		mBottomContainer = (ViewGroup) view.findViewById(R.id.bottom_container);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Builds from the cached account; if no account is cached yet, the containers stay as they
		// are until the broadcast arrives.
		buildMenu(getLayoutInflater(null), mTopContainer, mBottomContainer, mAccountCacher.getCachedAccount());
	}

	@Override
	public void onClick(View v) {
		// Uses the clicked view's tag as the URL; a missing tag becomes the string "null".
		String url = String.valueOf(v.getTag());
		Navigate(url, null);
		hideMenu();
	}

	private void buildMenu(LayoutInflater inflater, ViewGroup top, ViewGroup bottom, Bundle account) {
		// Does nothing without an account or before onCreateView has set the containers.
		if (account != null && top != null && bottom != null) {
			// Cleared first so a rebuild replaces the items instead of appending a second set.
			top.removeAllViews();
			bottom.removeAllViews();

			addMenuItem(inflater, top, String.valueOf(getText(R.string.main)), launchMainActivity());
			addMenuDivider(inflater, top);

			List<MarketTab> tabs = account.getParcelableArrayList("tabs");
			if (tabs != null && !tabs.isEmpty()) {
				for (MarketTab tab : tabs) {
					addMenuItem(inflater, top, tab.mName, launchMarket(tab.mHref));
					addMenuDivider(inflater, top);
				}
			}

			addMenuItem(inflater, bottom, String.valueOf(getText(R.string.settings)), showSettings());
			addMenuDivider(inflater, bottom);
			addMenuItem(inflater, bottom, String.valueOf(getText(R.string.manage_channels)), manageChannels());
		}
	}

	private View addMenuItem(LayoutInflater inflater, ViewGroup container, String text, View.OnClickListener click) {
		View item = inflater.inflate(R.layout.main_menu_item, container, false);
		item.setOnClickListener(click);
		((TextView) item.findViewById(R.id.menu_item_text)).setText(text);
		container.addView(item);
		return item;
	}

	private void addMenuDivider(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is true, so the inflated divider is added straight to the container.
		inflater.inflate(R.layout.main_menu_divider, container, true);
	}

	private View.OnClickListener launchMarket(final String tabHref) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
				Intent intent = new Intent(".page_launch_market");
				// Works on a copy of the cached account, so setting the tab and removing "items"
				// does not change the cache.
				Bundle page = new Bundle(mAccountCacher.getCachedAccount());
				page = PageParserMarket.setSelectedTabHref(page, tabHref);
				page.remove("items");
				intent.putExtra("bundle", page);
				if (mListener != null) {
					// The progress page is shown before the listener decides. If onAction returns
					// true the intent is consumed and nothing is broadcast.
					mListener.showProgressPage();
					if (mListener.onAction(intent))
						return;
				}
				sendLocalBroadcast(intent);
			}
		};
	}

	private View.OnClickListener launchMainActivity() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
				Intent intent = new Intent(".activity_main_launch");
				if (mListener == null || !mListener.onAction(intent))
					sendLocalBroadcast(intent);
			}
		};
	}

	private View.OnClickListener showSettings() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
				// Settings always goes out as a local broadcast and is never offered to the
				// listener.
				Intent intent = new Intent(".activity_set");
				sendLocalBroadcast(intent);
			}
		};
	}

	private View.OnClickListener manageChannels() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
				Intent intent = new Intent("activity_manage_ch_launch");
				if (mListener == null || !mListener.onAction(intent))
					sendLocalBroadcast(intent);
			}
		};
	}

	private void hideMenu() {
		DrawerMenuFragment.hide(getActivity());
	}

	public interface MenuActivityListener {
		boolean onAction(Intent action);

		void showProgressPage();
	}
}
