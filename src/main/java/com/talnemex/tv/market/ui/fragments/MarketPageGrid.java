/*
 * Shows a grid of the market items passed in the arguments and remembers the selected position for
 * each page href in preferences, saving it in onStop and restoring it in onStart. It also listens
 * for the local "add_all_free_ch" broadcast, then sends one subscribe request for each free
 * channel not yet bookmarked. A single Bundle is reused for all of these requests.
 */
package com.talnemex.tv.market.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.talnemex.R;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.grid.MarketGrid;
import com.talnemex.tv.market.ui.grid.MarketGridAdapter;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * MarketPageGrid is a Market page with a grid.
 */
public class MarketPageGrid extends MarketBaseUiFragment {
	private static final String TAG = "MarketPageGrid";

	private static final String INTENT_KEY_URL = "url";
	private static final String INTENT_KEY_SEND_ONLY = "sendOnly";

	public static final String KEY_ITEMS = "items";
	public static final String KEY_TAG = "tag";
	public static final String KEY_HREF = "href";

	private MarketGridAdapter mAdapter;
	private MarketGrid mMarket;
	private boolean mRequestLoading = false;
	/**
	 * Shared by every subscribe request; its url and sendOnly values are overwritten before each
	 * send.
	 */
	private final Bundle mExtras;
	private String mTag;
	private ArrayList<Parcelable> mItems;
	private String mHref;

	public MarketPageGrid() {
		super();
		LogTv.d(TAG, "Constructor");
		mExtras = new Bundle();
	}

	/**
	 * ItemUi must be Parcelable for the list to be stored; this factory sets no KEY_TAG, so mTag
	 * is read as null.
	 */
	public static MarketPageGrid newInstance(final ArrayList<ItemUi> items,
			final String href) {
		final Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(KEY_ITEMS, items);
		bundle.putString(KEY_HREF, href);

		final MarketPageGrid mpg = new MarketPageGrid();
		mpg.setArguments(bundle);
		return mpg;
	}

	public static MarketPageGrid newInstance(final Bundle data) {
		final MarketPageGrid mpg = new MarketPageGrid();
		mpg.setArguments(data);
		return mpg;
	}

	public void subscribeOnAllFreeChannels() {
		LogTv.d(TAG, "try to subscribe on all free channels");
		if (mItems != null) {
			final List<String> urls = new ArrayList<String>();
			for (final Parcelable item : mItems) {
				// describeContents() is used here as a type code, and the cast below relies on it.
				switch (item.describeContents()) {
				case MarketChannel.TYPE:
					final MarketChannel ch = (MarketChannel) item;
					// Free channels that are already bookmarked are skipped.
					if (ch.mIsFree && !ch.mIsBookmarked) {
						urls.add(ch.getBuyUrl());
					}
					break;
				default:
					break;
				}
			}
			//send all but last marked as Only Send
			mExtras.putBoolean(INTENT_KEY_SEND_ONLY, true);
			// Example: three URLs give lastIndex 2, so indices 0 and 1 are sent with sendOnly true
			// and index 2 with false; with no URLs lastIndex is -1 and nothing is sent.
			final int lastIndex = urls.size() - 1;
			for (int i = 0; i <= lastIndex; i++) {
				final String url = urls.get(i);
				LogTv.d(TAG, "send subscribe. - " + url);
				mExtras.putString(INTENT_KEY_URL, url);
				if (i == lastIndex) {
					mExtras.putBoolean(INTENT_KEY_SEND_ONLY, false);	
				}
				send(mExtras);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		LogTv.d(TAG, mTag + " onCreate");
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		if (args != null) {
			mTag = args.getString(KEY_TAG);
			mHref = args.getString(KEY_HREF);
			mItems = args.getParcelableArrayList(KEY_ITEMS);
		}
		
		// Any "add_all_free_ch" local broadcast starts a subscribe run over the items of this
		// page.
		registerLocalReciever(
				new IntentFilter("add_all_free_ch"),
				new BroadcastReceiver() {
					@Override
					public void onReceive(final Context context,
							final Intent intent) {
						subscribeOnAllFreeChannels();
					}
				});
	}

	@Override
	public void onStart() {
		super.onStart();
		// mMarket is set in onCreateView, which runs before onStart; -1 is passed when nothing was
		// saved for this href.
		final int pos = loadCurrentItem();
		mMarket.setSelection(pos);
	}

	@Override
	public void onStop() {
		// Saved before super.onStop while the grid still exists.
		saveCurrentItem();
		super.onStop();
	}

	@Override
	public void onResume() {
		LogTv.d(TAG, mTag + " on Resume. request = " + mRequestLoading);
		super.onResume();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		LogTv.d(TAG, mTag + " onCreateView. request = " + mRequestLoading);

		final View view = inflater.inflate(R.layout.market_marketgrid,
				container, false);

		mMarket = (MarketGrid) view.findViewById(R.id.market_marketgrid_grid);

		mMarket.setHasTopGutter(false);
		// The root of the inflated layout must be a ScrollView, or this cast throws.
		mMarket.setScrollView((ScrollView) view);
		mAdapter = new MarketGridAdapter(getActivity());
		// Without items the adapter gets no data but is still attached to the grid.
		if (mItems != null) {
			mAdapter.setData(mItems, this);
		}
		mAdapter.setShowCorpusStrip(true);
		mMarket.setAdapter(mAdapter);

		return view;
	}

	@Override
	public void onDestroyView() {
		if (mMarket != null)
			mMarket.onDestroyView();
		super.onDestroyView();
	}

	private void saveCurrentItem() {
		final int pos = mMarket.getSelectedItemIndexRoughly();
		// The key is "Market:" plus the href, for example "Market:/tv"; a null href gives
		// "Market:null", so all pages without an href share one saved position.
		PreferenceUtil.setInt("Market:" + mHref, pos);
	}

	private int loadCurrentItem() {
		final int pos = PreferenceUtil.getInt("Market:" + mHref, -1);
		return pos;
	}

}
