/*
 * A headless fragment that turns market page data, delivered by ordered broadcasts, into page-open
 * calls on the hosting activity's listener and keeps a URL history for back navigation. Receivers
 * registered in initBroadcasts feed the handle*Broadcast methods, which record the page in
 * UrlBreadCrumbs (URL to cached bundle plus page type) and then notify the listener. Tabbed pages
 * are assembled by PagerTask: a bundle with tabs starts it and requests every tab, and each items
 * bundle fills one slot until the pager can be shown. onStart restores the history from the
 * activity intent and reopens its last page, and onStop writes it back. navigateBack stamps a time
 * so that broadcasts created earlier are ignored.
 */
package com.talnemex.tv.fragments.behave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.app.Analytics;
import com.talnemex.app.Application;
import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvApplication;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.BaseBehaveFragmentBroadcast;
import com.talnemex.tv.market.items.LivePreview;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.MarketTab;
import com.talnemex.tv.market.items.interfaces.ItemBrowsable;
import com.talnemex.tv.market.ui.fragments.FragmentPager;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.dialogs.BaseDialogAuth;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MarketEventsHandler extends BaseBehaveFragmentBroadcast {

	private static final String TAG = "MarketEventHandler";

	/**
	 * Sent locally from onStart when no account is available and no auth dialog is showing.
	 */
	private final static String INTENT_ACTION_REQUEST_ACCOUNT = ".request_account";

	/**
	 * Purchase requests arrive by local broadcast and go to handlePurchase.
	 */
	private final static IntentFilter IF_ACTION_HANDLE_PURCHASE = new IntentFilter(".handle_purchase");

	/**
	 * The page actions are registered in initBroadcasts, and all except ACTION_CONTENT are also
	 * matched against the launching intent's action in handleIntentBroadcast.
	 */
	private static final String ACTIONS_MARKET = ".page_market";
	private static final IntentFilter IF_CHANNEL = new IntentFilter(".page_channel");
	private static final IntentFilter IF_SUBSCRIPTION = new IntentFilter(".page_subscription");
	private static final String INTENT_FILTER_SUBSCRIPTIONS_PAGE = ".page_subscriptions";
	private static final String INTENT_FILTER_VOD_DETAILS_PAGE = ".page_vod_details";
	private static final String ACTION_CONTENT = ".page_content";

	/**
	 * Extras read by BasePageReciever: the page payload, and a creation time compared with
	 * mLastOnBackTime.
	 */
	private static final String INTENT_KEY_BUNDLE = "bundle";
	private static final String INTENT_KEY_TASK_TIME = "creTime";

	private static final String KEY_BUNDLE = "bundle";
	private static final String KEY_TABS = "tabs";
	private static final String KEY_ITEMS = "items";
	private static final String KEY_SELECTED_TAB = "selTab";
	private static final String KEY_SELECTED_URL = "selTabUrl";
	private static final String KEY_TITLE = "title";
	/**
	 * Written into every cached page bundle by UrlBreadCrumbs.add, and read back by handleBundle
	 * to pick the listener call.
	 */
	private static final String KEY_PAGE_TYPE = "pageType";
	private static final String KEY_URL = "url";
	/**
	 * Extra on the activity intent that carries the history across stop/start and into the
	 * purchase intent.
	 */
	private static final String KEY_BREAD_CRUMBS = "breadCrimbsKey";
	public static final String KEY_CLEARE_CACHE = "cleareCache";

	private static final String KEY_CHANNEL = "channel";

	/**
	 * Placeholder in the account's marketSearch URL template that searchQuery replaces with the
	 * query text.
	 */
	private static final String SEARCH_QUERY = "$QUERY";

	//----- ui type ------------
	private static final int UI_TYPE_GRID = 0;
	private static final int UI_TYPE_PAGER = 1;
	private static final int UI_TYPE_SUBSCRIPTION = 2;
	private static final int UI_TYPE_CH_DETAILS = 3;
	private static final int UI_TYPE_SUBSCRIPTIONS_PAGE = 4;
	private static final int UI_TYPE_VODS_CATEGORIES = 5;
	private static final int UI_TYPE_VODS_LIST = 6;
	private static final int UI_TYPE_VOD_DETAILS_PAGE = 7;
	private static final int UI_TYPE_SEARCH_GRID = 8;
	/**
	 * Marks a history entry whose data has not arrived yet. Reopening such an entry from history
	 * pops it through navigateBack.
	 */
	private static final int UI_TYPE_PROGRESS = -1;

	/**
	 * One pager assembly is shared by all market broadcasts. mHandler is used only by
	 * PagerTask.reset.
	 */
	private final PagerTask mPagerTask = new PagerTask();
	private final Handler mHandler = new Handler();

	public static final String KEY_CHANNEL_PREVIEW = "channelPreview";

	private OnMarketEventsListener mListener;
	/**
	 * Pixel height from resources, passed to LivePreview.getBestPreview for channel pages.
	 */
	private int mPreviewHeight;

	/**
	 * Account bundle read in onStart. It holds URL templates (marketSearch, vote_video,
	 * vote_channel) and is also replayed as the root market page.
	 */
	private Bundle mAccount;
	private UrlBreadCrumbs mBreadCrumbs;

	/**
	 * Held for the whole of handleMarketBroadcast.
	 */
	private Lock mLock = new ReentrantLock();

	/**
	 * Wall-clock milliseconds of the last navigateBack. Page broadcasts with a creation time at or
	 * before this are dropped.
	 */
	private long mLastOnBackTime = 0;

	/**
	 * Implemented by the hosting activity. Each page-open call receives the page bundle that is
	 * also cached in the history.
	 */
	public static interface OnMarketEventsListener{

		void onGridPageOpen(Bundle bb);
		void onPagerOpen(Bundle bb);
		void onChannelPageOpen(Bundle bb);
		void onSubscriptionPageOpen(Bundle bb);
		void onSubscriptionsPageOpen(Bundle bb);
		void onVodDetailsPageOpen(Bundle bb);
		void onExpandableListOpen(Bundle bb);  // VOD categories category page
		void onVodListOpen(Bundle bb);	//VOD channel list page
		void onSearchPageOpen(Bundle bb);

		void showProgressPage();


		void onSetTitle(String title);

		boolean showDialog(DialogFragment dialog);
		void showMessage(String caption, boolean error);

		void onContentDataRecieve(Bundle bb);
	}

	@Override
	protected void initBroadcasts() {
		BroadcastReceiver reciever = new BasePageReciever(){
			@Override
			protected void handleBundle(Bundle bb) {
				handleMarketBroadcast(bb);
			}
		};

		IntentFilter IF_ACTION_REPORT_MARKET = new IntentFilter(ACTIONS_MARKET);
		IF_ACTION_REPORT_MARKET.setPriority(2);
		registerReciever(IF_ACTION_REPORT_MARKET, reciever);

		reciever = new BasePageReciever() {
			@Override
			protected void handleBundle(Bundle bb) {
				handleChannelBroadcast(bb);
			}
		};

		IF_CHANNEL.setPriority(2);
		registerReciever(IF_CHANNEL, reciever);

		reciever = new BasePageReciever() {
			@Override
			protected void handleBundle(Bundle bb) {
				handleSubscriptionsPageBroadcast(bb);
			}
		};
		IntentFilter IF_SUBSCRIPTIONS = new IntentFilter(INTENT_FILTER_SUBSCRIPTIONS_PAGE);
		IF_SUBSCRIPTIONS.setPriority(2);
		registerReciever(IF_SUBSCRIPTIONS, reciever);
		reciever = new BasePageReciever() {
			@Override
			protected void handleBundle(Bundle bb) {
				handleVodDetailsPageBroadcast(bb);
			}
		};
		IntentFilter IF_VOD_DETAILS_PAGE = new IntentFilter(INTENT_FILTER_VOD_DETAILS_PAGE);
		IF_VOD_DETAILS_PAGE.setPriority(2);
		registerReciever(IF_VOD_DETAILS_PAGE, reciever);

		reciever = new BasePageReciever(){
			@Override
			protected void handleBundle(Bundle bb) {
				handleSubscriptionBroadcast(bb);
			}
		};

		IF_SUBSCRIPTION.setPriority(2);
		registerReciever(IF_SUBSCRIPTION, reciever);

		 reciever = new BasePageReciever(){
			@Override
			protected void handleBundle(Bundle bb) {
				handleContent(bb);
			}
		};

		IntentFilter filter = new IntentFilter(ACTION_CONTENT);
		filter.setPriority(2);
		registerReciever(filter, reciever);
		IF_ACTION_HANDLE_PURCHASE.setPriority(2);
		registerLocalReciever(IF_ACTION_HANDLE_PURCHASE, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handlePurchase(intent);
			}

		});
	}

	@Override
	public void onAttach(Activity activity) {
		LogTv.d(TAG, "onAttach");
		super.onAttach(activity);
		mPreviewHeight = activity.getResources().getDimensionPixelSize(R.dimen.market_screenshot_height);
		try {
			mListener = (OnMarketEventsListener) activity;
		} catch (ClassCastException e) {
			LogTv.e(TAG, activity.toString() + " must implement OnMarketEventsListener");
		}
	}

	@Override
	public void onStart() {
		LogTv.d(TAG, "onStart");
		super.onStart();
		mAccount = ApplicationInit.getAccount();
		if(null == mAccount && !BaseDialogAuth.isShowingOn(getActivity())){
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(INTENT_ACTION_REQUEST_ACCOUNT));
		}
		Intent intent = getActivity().getIntent();
		// Absent on first launch, so a fresh empty history is created.
		mBreadCrumbs = (UrlBreadCrumbs) intent.getParcelableExtra(KEY_BREAD_CRUMBS);
		if(null == mBreadCrumbs){
			mBreadCrumbs = new UrlBreadCrumbs();
		}
		// With existing history, the cache may be cleared first, so goToLastPage finds no bundle
		// and re-requests the last URL.
		if(mBreadCrumbs.hasElement()){
			if(intent.getBooleanExtra(KEY_CLEARE_CACHE, false))
				mBreadCrumbs.cleareCache();
			if(!goToLastPage()) {
				handleIntentBroadcast(intent);
			} 
		} else {
			handleIntentBroadcast(intent);
		}
	}

	@Override
	public void onStop() {
		LogTv.d(TAG, "onStop");
		Intent intent = getActivity().getIntent();
		intent.putExtra(KEY_BREAD_CRUMBS, mBreadCrumbs);
		super.onStop();
	}

	/**
	 * Returns false when there is no account or no search template. For example, a template ending
	 * in "q=$QUERY" with query "news" becomes a URL ending in "q=news". Analytics is sent before
	 * these checks.
	 */
	public boolean searchQuery(String query) {
		LogTv.d(TAG, "Search query: "+query);
		Analytics.sendAction("Market", "Search", null, 0);
		if(mAccount == null){
			return false;
		}
		String str = mAccount.getString("marketSearch"); 
		if(TextUtils.isEmpty(str)){
			return false;
		}
		str = str.replace(SEARCH_QUERY, query);
		sendUrl(str);
		return true;
	}

	/**
	 * The time is stamped before popping, so replies to requests already in flight are discarded.
	 * Returns false once the history is empty.
	 */
	public boolean navigateBack(){
		LogTv.d(TAG, "navigate back");

		mLastOnBackTime = System.currentTimeMillis();

		if(!mBreadCrumbs.onBack()){
			return false;
		}
		return goToLastPage();
	}
	public boolean couldNavigateBack(){
		return mBreadCrumbs.couldNavigateBack();
	}

	/**
	 * A cached bundle is shown directly. Otherwise the progress page is shown and the page is
	 * fetched again; an empty URL means the root page, which is rebuilt from the account bundle.
	 * Returns true on every path.
	 */
	private boolean goToLastPage() {
		Bundle bb = mBreadCrumbs.getLastPage();
		if(!handleBundle(bb)){
			String url = mBreadCrumbs.getLast();
			mListener.showProgressPage();
			if(TextUtils.isEmpty(url)){
				handleMarketBroadcast(mAccount);
			} else {
				sendUrl(url);
			}
		}
		return true;
	}

	/**
	 * Opens the page named by the launching intent. For the market action without a bundle, it
	 * falls back to the account bundle.
	 */
	private void handleIntentBroadcast(Intent intent) {
		String action = intent.getAction();
		LogTv.d(TAG, "handle intent. action - "+action);
		Bundle bb = intent.getBundleExtra(KEY_BUNDLE);
		if(TextUtils.equals(action, ACTIONS_MARKET)){
			if(bb == null){	
				bb = mAccount;
			}
			handleMarketBroadcast(bb);
		} else  if(TextUtils.equals(action, IF_CHANNEL.getAction(0))){
			handleChannelBroadcast(bb);
		} else  if(TextUtils.equals(action, INTENT_FILTER_SUBSCRIPTIONS_PAGE)){
			handleSubscriptionsPageBroadcast(bb);
		} else  if(TextUtils.equals(action, INTENT_FILTER_VOD_DETAILS_PAGE)){
			handleVodDetailsPageBroadcast(bb);
		} else if(TextUtils.equals(action, IF_SUBSCRIPTION.getAction(0))){
			handleSubscriptionBroadcast(bb);
		}
	}

	/**
	 * Returns false for a null bundle or an unknown type. A bundle without KEY_PAGE_TYPE reads 0
	 * and opens as a grid. A progress entry is popped through navigateBack, and that result is
	 * returned.
	 */
	private boolean handleBundle(Bundle bb){
		if(bb != null){
			boolean res = true;
			String title = bb.getString(KEY_TITLE);
			mListener.onSetTitle(title);
			int type = bb.getInt(KEY_PAGE_TYPE);
			LogTv.d(TAG, "handle page type - "+type);
			switch (type) {
			case UI_TYPE_PROGRESS:
				return navigateBack();
			case UI_TYPE_GRID:
				mListener.onGridPageOpen(bb);
				break;
			case UI_TYPE_PAGER:
				mListener.onPagerOpen(bb);
				break;
			case UI_TYPE_SUBSCRIPTION:
				mListener.onSubscriptionPageOpen(bb);
				break;
			case UI_TYPE_CH_DETAILS:
				mListener.onChannelPageOpen(bb);
				break;
			case UI_TYPE_SUBSCRIPTIONS_PAGE:
				mListener.onSubscriptionsPageOpen(bb);
				break;
			case UI_TYPE_VODS_CATEGORIES:
				mListener.onExpandableListOpen(bb);
				break;
			case UI_TYPE_VODS_LIST:
				mListener.onVodListOpen(bb);
				break;
			case UI_TYPE_VOD_DETAILS_PAGE:
				mListener.onVodDetailsPageOpen(bb);
				break;
			case UI_TYPE_SEARCH_GRID:
				mListener.onSearchPageOpen(bb);
				break;
			default:
				res = false;
			}
			return res;
		} else {
			return false;
		}
	}

	@Override
	public void sendUrl(String url){
		LogTv.d(TAG, "send url - "+url);
		super.sendUrl(url, false, false, 2, 0);
	}
	
	/**
	 * Adds a progress entry first so that back navigation works before the reply arrives. The
	 * reply's add for the same URL then replaces this cache entry without growing the history.
	 */
	public void sendMarketUrl(String url, Bundle bb){
		mBreadCrumbs.add(url, null, UI_TYPE_PROGRESS);
		sendUrl(url, bb);
	}
	/**
	 * A null item is ignored. The item travels with the request under KEY_CHANNEL.
	 */
	public void sendMarketUrl(ItemBrowsable item){
		if(item != null){
			String url = item.getBrowseHref();
			mBreadCrumbs.add(url, null, UI_TYPE_PROGRESS);
			Bundle bb = new Bundle(1);
			bb.putParcelable(KEY_CHANNEL, item);
			sendUrl(url, bb);
		}
	}

	/**
	 * Does nothing without an account or template. For example, a vote_channel template with
	 * "$CHANNELID" and "$RATE", id "42" and rate 4 yields a URL with "42" and "4" substituted.
	 */
	public void voteChannel(String id, int rate, boolean video) {
		if(mAccount == null){
			return;
		}
		String url = mAccount.getString(video ? "vote_video" : "vote_channel");
		if(TextUtils.isEmpty(url)){
			return;
		}
		url = url.replace(video ? "$VIDEOID" : "$CHANNELID", id);
		url = url.replace("$RATE", String.valueOf(rate));
		sendUrl(url);
		Analytics.sendAction("Market", "Rate channel", id, rate);
	}

	/**
	 * An empty last URL, meaning the root page, is not reloaded.
	 */
	public void reloadLastPage() {
		String url = mBreadCrumbs.getLast();
		if(!TextUtils.isEmpty(url)){
			sendUrl(url);
		}
	}

	/**
	 * Records the assembled pager under its own href, so going back to it reopens all tabs from
	 * the cache.
	 */
	private void showPager(PagerTask holder){
		LogTv.d(TAG, "show pager. Href =  "+ holder.mPagerHref);
		mBreadCrumbs.add(holder.mPagerHref, holder.mBundle, UI_TYPE_PAGER);
		mListener.onSetTitle(holder.mTitle);
		mListener.onPagerOpen(holder.mBundle);
	}

	/**
	 * Picks the page type: no category gives the search grid when pageId is "search.xml" and a
	 * plain grid otherwise; category content type 2 gives the VOD list, 1 gives the VOD
	 * categories, and anything else gives a grid.
	 */
	private void showPage(String url, Bundle bb){
		MarketCategory category = (MarketCategory) bb.getParcelable("category");
		if(category == null){
			if(TextUtils.equals(bb.getString("pageId"), "search.xml")){
				mBreadCrumbs.add(url, bb, UI_TYPE_SEARCH_GRID);
				mListener.onSearchPageOpen(bb);
				
			} else {
				mBreadCrumbs.add(url, bb, UI_TYPE_GRID);
				mListener.onGridPageOpen(bb);
			}
			
		} else if(category.mContentType == 2){
			mBreadCrumbs.add(url, bb, UI_TYPE_VODS_LIST);
			mListener.onVodListOpen(bb);
		} else if(category.mContentType == 1){
			mBreadCrumbs.add(url, bb, UI_TYPE_VODS_CATEGORIES);
			mListener.onExpandableListOpen(bb);
		}else {
			mBreadCrumbs.add(url, bb, UI_TYPE_GRID);
			mListener.onGridPageOpen(bb);
		}
	}

	/**
	 * Handles four cases by which of tabs and items are present. The finally block sends analytics
	 * even on the early returns.
	 */
	private void handleMarketBroadcast(Bundle bb) {
		LogTv.d(TAG, "Handle market broadcast. "+bb);
		mLock.lock();
		try {
			if(bb != null){
				String url = bb.getString(KEY_URL);
				LogTv.d(TAG, "handle market broadcast url - "+url);
				ArrayList<MarketTab> tabs = bb.getParcelableArrayList(KEY_TABS);
				ArrayList<Parcelable> items = bb.getParcelableArrayList(KEY_ITEMS);
				String title = bb.getString(KEY_TITLE);
				if(items == null && tabs == null ){
					return;
				}
				// Items only: with no pager pending, the page is shown. Otherwise the items fill a
				// tab slot, or are shown as a normal page when the URL is not one of the tabs.
				if(items != null && tabs == null){
					if(mPagerTask.isEmpty()){
						mListener.onSetTitle(title);
						showPage(url, bb);
						return;
					}
					if(!mPagerTask.addPage(url, items)){
						mListener.onSetTitle(title);
						showPage(url, bb);
					} 
				} else if(items == null && tabs != null){
					// Tabs only: starts a pager and requests every tab. The selected tab is saved
					// only when the key is present, while init receives 0 when it is missing.
					int selectedTab = bb.getInt(KEY_SELECTED_TAB, -1);
					mPagerTask.init(tabs, bb.getInt(KEY_SELECTED_TAB), url, title);
					if(selectedTab >= 0) {
						FragmentPager.saveSelectedTab(getActivity().getIntent(), url, selectedTab);
					}
					for(MarketTab channel : tabs){
						sendUrl(channel.mHref);
					}
				} else {
					// Tabs and items: the items belong to the selected tab, whose URL falls back
					// to the page URL. For example, with tabs A, B and C and A's items included,
					// A's slot is filled, only B and C are requested, and the pager opens once
					// both arrive. Requests are sent only when the pager was started afresh.
					int selectedTab = bb.getInt(KEY_SELECTED_TAB);
					String selectedUrl = bb.getString(KEY_SELECTED_URL);
					LogTv.d(TAG, "Selected url - "+selectedUrl);
					if(TextUtils.isEmpty(selectedUrl)){
						selectedUrl = url;
					}
					selectedUrl = selectedUrl.trim();
					boolean needRequests = false;
					if(mPagerTask.isEmpty()){
						mPagerTask.init(tabs, selectedTab, url, title);
						needRequests = true;
					}
					if(!mPagerTask.addPage(selectedUrl, items)){
						mPagerTask.init(tabs, selectedTab, url, title);
						mPagerTask.addPage(selectedUrl, items);
						needRequests = true;
					}
					if(needRequests){
						for(MarketTab channel : tabs){
							String href = channel.mHref.trim();
							if(!TextUtils.equals(selectedUrl, href)){
								sendUrl(href);
							}
						}
					}

				}
			}
		} finally {
			mLock.unlock();
			Analytics.sendActionOpenPage("Market", bb);
		}
	}

	/**
	 * Bundles without a channel are ignored. The chosen preview is stored in the bundle before
	 * caching, so reopening from history reuses it.
	 */
	private void handleChannelBroadcast(Bundle bb) {
		LogTv.d(TAG, "handle channel broadcast. "+bb);
		if(bb != null){
			MarketChannel channel = bb.getParcelable(KEY_CHANNEL);
			if(channel != null){
				String url = bb.getString(KEY_URL);
				LivePreview preview = LivePreview.getBestPreview(channel.mPreviews, mPreviewHeight);
				bb.putParcelable(KEY_CHANNEL_PREVIEW, preview);
				mBreadCrumbs.add(url, bb, UI_TYPE_CH_DETAILS);
				mListener.onSetTitle(bb.getString(KEY_TITLE));
				mListener.onChannelPageOpen(bb);
				Analytics.sendActionOpenPage("Market", bb);
			}

		}
	}

	/**
	 * Ignored when there is no bundle or no listener. The same applies to the two handlers below.
	 */
	private void handleSubscriptionBroadcast(Bundle bb) {
		if(bb != null && mListener != null){
			String url = bb.getString(KEY_URL);
			LogTv.d(TAG, "Subscription page. url = "+url);
			mBreadCrumbs.add(url, bb, UI_TYPE_SUBSCRIPTION);
			mListener.onSetTitle(bb.getString(KEY_TITLE));
			mListener.onSubscriptionPageOpen(bb);
			Analytics.sendActionOpenPage("Market", bb);
		}
	}
	private void handleVodDetailsPageBroadcast(Bundle bb) {
		if(bb != null && mListener != null){
			String url = bb.getString(KEY_URL);
			LogTv.d(TAG, "Vod Details page. url = "+url);
			mBreadCrumbs.add(url, bb, UI_TYPE_VOD_DETAILS_PAGE);
			mListener.onSetTitle(bb.getString(KEY_TITLE));
			mListener.onVodDetailsPageOpen(bb);
			Analytics.sendActionOpenPage("Market", bb);
		}
	}
	private void handleSubscriptionsPageBroadcast(Bundle bb) {
		if(bb != null && mListener != null){
			String url = bb.getString(KEY_URL);
			LogTv.d(TAG, "Subscriptions page. url = "+url);
			mBreadCrumbs.add(url, bb, UI_TYPE_SUBSCRIPTIONS_PAGE);
			mListener.onSetTitle(bb.getString(KEY_TITLE));
			mListener.onSubscriptionsPageOpen(bb);
			Analytics.sendActionOpenPage("Market", bb);
		}
	}

	/**
	 * Collects the items for each tab of one pager. A set bit in mLoaded marks a tab still
	 * waiting. mIsEmpty starts false, so before any init the empty mHrefs makes addPage return
	 * false and callers fall back to showing a page or initialising.
	 */
	private class PagerTask{

		private LinkedList<String> mHrefs = new LinkedList<String>();
		public String mPagerHref;
		public String mTitle;
		public Bundle mBundle;
		private boolean mIsEmpty;

		private BitSet mLoaded;

		private final Runnable mPagerRun = new Runnable(){
			final PagerTask parent = PagerTask.this;
			@Override
			public void run() {
				showPager(parent);	
			}
		};

		/**
		 * Replaces the bundle and tab keys and sets one bit per tab; for example, 3 tabs set bits
		 * 0 to 2. The "PAGER" value marks the bundle for consumers.
		 */
		public void init(ArrayList<MarketTab> tabs, int selectedTab, String pagerHref, String title){
			LogTv.d(TAG, "pager task init");
			mBundle = new Bundle();
			mBundle.putString(KEY_TITLE, title);
			mBundle.putParcelableArrayList(KEY_TABS, tabs);
			mBundle.putInt(KEY_SELECTED_TAB, selectedTab);
			mBundle.putString(KEY_URL, pagerHref);
			mBundle.putString("intentFilter", "PAGER");
			mTitle = title;
			int size = tabs.size();
			mHrefs = new LinkedList<String>();
			for(int i=0; i<size; i++){
				mHrefs.add(tabs.get(i).getKey());
			}
			mLoaded = new BitSet(size);
			mLoaded.set(0, size);
			mPagerHref = pagerHref;
			mIsEmpty = false;
		}

		/**
		 * Marks the task empty, so later items-only broadcasts are shown as ordinary pages.
		 */
		public void reset(){
			LogTv.d(TAG, "pager task reset");
			mHandler.removeCallbacks(mPagerRun);
			mIsEmpty = true;
		}

		/**
		 * Maps the href to a path, stores the items under that path, and clears the tab's bit.
		 * When the last bit clears, the pager is shown. A repeated reply for the same tab just
		 * overwrites its items. Returns false when the href is not one of the tabs.
		 */
		public boolean addPage(String href, ArrayList<Parcelable> items){
			LogTv.d(TAG, "add pager in task href - "+href);
			String path = getPath(href);
			int index = mHrefs.indexOf(path);
			if(index == -1){
				return false;
			}
			mLoaded.clear(index);

			mBundle.putParcelableArrayList(path, items);
			if(mLoaded.isEmpty()){
				reset();
				showPager(this);
			}
			return true;
		}

		public boolean isEmpty(){
			return mIsEmpty;
		}

		//HREF (url) as key every where. 
		public String getPath(String url){
			// The keys in mHrefs come from MarketTab.getKey, so addPage matches a tab only when
			// this path equals its key.
			return MarketTab.getPath(url);
		}
	}

	/**
	 * Ordered visited URLs plus a bundle cache keyed by URL. It is Parcelable so it can travel in
	 * intents. The account XML URL is stored as the empty string, which stands for the root page.
	 */
	private static class UrlBreadCrumbs implements Parcelable{

		public final LinkedList<String> mUrls = new LinkedList<String>();
		private final Bundle mCache;
		/**
		 * Read from resources on every construction, including unparcelling.
		 */
		private final String mAccountXmlUrl = Application.getAppResources().getString(R.string.account_xml_url);

		/**
		 * Create a new UrlBreadCrumbs.
		 */
		public UrlBreadCrumbs() {
			mCache = new Bundle();
		}

		/**
		 * Create the UrlBreadCrumbs object from Parcel.
		 *
		 * @param parcel the load Parcel that the UrlBreadCrumbs is created from
		 */
		private UrlBreadCrumbs(Parcel parcel) {
			// Reads in the same order as writeToParcel.
			parcel.readStringList(mUrls);
			mCache = parcel.readBundle(TvApplication.getTvInstance().getClassLoader());
		}

		/**
		 * Describe the kinds of special objects contained in the marshaled
		 * representation
		 *
		 * @return 0 - no special object
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Write the contents to the Parcel.
		 *
		 * @param dest  the Parcel where the urls and the page cache are written
		 * @param flags unused
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeStringList(mUrls);
			dest.writeBundle(mCache);
		}

		public static final Parcelable.Creator<UrlBreadCrumbs> CREATOR = new Parcelable.Creator<UrlBreadCrumbs>() {
			@Override
			public UrlBreadCrumbs[] newArray(int size) {
				return new UrlBreadCrumbs[size];
			}

			@Override
			public UrlBreadCrumbs createFromParcel(Parcel source) {
				return new UrlBreadCrumbs(source);
			}
		};

		/**
		 * Null or account URLs become "". A URL equal to the last entry is not appended again, so
		 * a reply to a pending request replaces the cache bundle in place. Revisiting an earlier
		 * URL appends a second entry that shares the single cache bundle for that URL.
		 */
		public void add(String url, Bundle bb, int type){
			LogTv.d(TAG, "add url - "+url);
			if(bb == null){
				bb = new Bundle();
			}
			if(url == null){
				url = "";
			}
			if(TextUtils.equals(url, mAccountXmlUrl)){
				url = "";
			}
			if(mUrls.isEmpty()){
				bb.putInt(KEY_PAGE_TYPE, type);
				mCache.putBundle(url, bb);
				mUrls.add(url);
				return;
			}
			if(!TextUtils.equals(mUrls.getLast(), url)){
				mUrls.add(url);
			}
			bb.putInt(KEY_PAGE_TYPE, type);
			mCache.putBundle(url, bb);
		}
		/**
		 * Keeps the URLs, so pages are fetched again instead of being reopened from the cache.
		 */
		public void cleareCache(){
			mCache.clear();
		}
		public String getLast(){
			String last =  mUrls.isEmpty() ? null : mUrls.getLast();
			LogTv.d(TAG, "Last url - "+last);
			return last;
		}
		public Bundle getLastPage(){
			String url = getLast();
			Bundle bb = mCache.getBundle(url);
			return bb;
		}
		public boolean hasElement(){
			return !mUrls.isEmpty();
		}
		/**
		 * The cache entry is dropped only when no other history entry still uses that URL. Returns
		 * whether any entries remain.
		 */
		public boolean onBack(){
			if(!mUrls.isEmpty()){
				String url = mUrls.removeLast();
				if(!mUrls.contains(url)){
					mCache.remove(url);
				}
			}
			return !mUrls.isEmpty();
		}
		/**
		 * A lone entry allows back navigation only if it is not the root page: [""] gives false
		 * and ["x"] gives true. An empty or longer history gives true.
		 */
		public  boolean couldNavigateBack(){
			if(mUrls.size() <= 1 && !mUrls.isEmpty()){
				String str = mUrls.get(0);
				return !TextUtils.isEmpty(str);
			}
			return true;
		}
	}
	/**
	 * Both static helpers find the fragment by the tag "markEH" and return false when it is
	 * absent.
	 */
	public static final boolean couldNavigateBack(BaseSupportActivity act){
		MarketEventsHandler meh = act.findFragmentByTag("markEH", MarketEventsHandler.class);
		return meh == null ? false : meh.couldNavigateBack();
	}

	public static final boolean navigateBack(BaseSupportActivity act){
		MarketEventsHandler meh = act.findFragmentByTag("markEH", MarketEventsHandler.class);
		return meh == null ? false : meh.navigateBack();
	}

	/**
	 * Aborting stops lower-priority receivers of the ordered broadcast. A missing creation time
	 * defaults to Long.MAX_VALUE, so such broadcasts are always handled.
	 */
	protected abstract class BasePageReciever extends BroadcastReceiver{
		private  final static long DEFAULT_TIME = Long.MAX_VALUE;

		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			long time = intent.getLongExtra(INTENT_KEY_TASK_TIME, DEFAULT_TIME);
			if(time > mLastOnBackTime){
				Bundle bb = intent.getBundleExtra(INTENT_KEY_BUNDLE);
				handleBundle(bb);
			}
		}

		protected abstract void handleBundle(Bundle bb);
	}

	/**
	 * The synchronous save-state broadcast finishes before the activity intent is copied. The copy
	 * carries the history and product details and is wrapped in an application-wide purchase
	 * broadcast.
	 */
	private void handlePurchase(Intent intent){
		String id = intent.getStringExtra("productId");
		String purchaseUrl = intent.getStringExtra("purchaseUrl");
		
		LogTv.d(TAG, "handlePurchase Id = "+id);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(new Intent("com.talnemex.tv.intent_save_state"));
		Intent intPurchase = new Intent(getActivity().getIntent());
		intPurchase.putExtra(KEY_BREAD_CRUMBS, mBreadCrumbs);
		intPurchase.putExtra("productId", id);
		intPurchase.putExtra("purchaseUrl", purchaseUrl);
		Intent startPurchase = new Intent("com.talnemex.tv.intent_purchase");
		startPurchase.putExtra("productIntent", intPurchase);
		Application.getInstance().sendBroadcast(startPurchase);
		
	}

	/**
	 * Content data goes straight to the listener without a history entry.
	 */
	protected void handleContent(Bundle bb){
		if(bb != null && mListener != null){
			mListener.onContentDataRecieve(bb);
		}
	}
}
