/*
 * Wires up the app's broadcast handling. When this receiver fires, it registers a set of receivers
 * in two places. Some go on the Context for ordered broadcasts that carry the app-name category
 * and a priority. Others go on the app's TvLocalBroadcastManager. It then creates the
 * XmlExchangeManager and hooks activity lifecycle callbacks. Shared objects tie the receivers
 * together: one LastActivityFoundCallback lets launchers and dialog receivers reach the last
 * started activity, and one AccountCacher and one ContentTreeBuilder are handed to several
 * handlers. Priorities order the chain, so filtering and caching receivers at 100 run before
 * launchers at 1, and a filter can abort a broadcast before later receivers see it. Static fields
 * hold the account bundle, the latest advertisement bundle and the XML manager for the whole
 * process.
 */
package com.talnemex.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.app.recievers.AccountCacher;
import com.talnemex.app.recievers.ActionHandler;
import com.talnemex.app.recievers.CastsProviderService;
import com.talnemex.app.recievers.ConsoleCommandsHandler;
import com.talnemex.app.recievers.ContentTreeBuilder;
import com.talnemex.app.recievers.HandleMarketChannelBuy;
import com.talnemex.app.recievers.MessageHandler;
import com.talnemex.app.recievers.ProxyRecieverAccount;
import com.talnemex.app.recievers.ProxyRecieverStreams;
import com.talnemex.app.recievers.ProxyRecieverStreamsQualityAsk;
import com.talnemex.app.recievers.RequestAccount;
import com.talnemex.app.recievers.SearchQueryReciever;
import com.talnemex.app.recievers.SearchResultReciever;
import com.talnemex.app.recievers.SearchSuggestionsCollector;
import com.talnemex.app.recievers.activitylaunch.MainActivityLauncher;
import com.talnemex.app.recievers.activitylaunch.ManageChannelsLauncher;
import com.talnemex.app.recievers.activitylaunch.MarketActivityLauncher;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.baselib.recievers.FeedbackReciever;
import com.talnemex.baselib.recievers.HandleWebTargetReciever;
import com.talnemex.baselib.recievers.launchers.BaseRecieverLaunchActivity;
import com.talnemex.social.DataTemplateReciever;
import com.talnemex.social.ShareReciever;
import com.talnemex.tv.market.items.VodChannel;
import com.talnemex.utils.BundlesCache;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.dialogs.BaseDialogAuth;
import com.talnemex.utils.dialogs.DialogDevices;
import com.talnemex.utils.dialogs.DialogUserAuth;

import java.util.ArrayList;

public class ApplicationInit extends BroadcastReceiver{
	private static final String TAG = "ApplicationInit";
	private static final String PKG = "";
	// Intent filters
	public static final String INTENT_FILTER_ACCOUNT = PKG+".page_account";
	public static final String INTENT_FILTER_AD_VAST = PKG+".page_ad_vast";
	public static final String INTENT_FILTER_ADVERTISEMENT = PKG+".page_advertisement";
	public static final String INTENT_FILTER_CACHE_ONLY = PKG+".cache";
	public static final String INTENT_FILTER_CHANNEL = PKG+".page_channel";
	public static final String INTENT_FILTER_CONTENT = PKG+".page_content";
	public static final String INTENT_FILTER_DEVICES = PKG+".user_devices";
	public static final String INTENT_FILTER_LAUNCH_MARKET = PKG+".page_launch_market";
	public static final String INTENT_FILTER_MESSAGE = PKG+".page_message";
	public static final String INTENT_FILTER_REQUEST_ACCOUNT = PKG+".request_account";
	public static final String INTENT_FILTER_STREAM = PKG+".page_stream";
	public static final String INTENT_FILTER_STREAMS = PKG+".page_streams";
	public static final String INTENT_FILTER_USER_AUTH = PKG+".user_auth";
	public static final String INTENT_FILTER_USER_AUTH_RESULT = PKG+".user_auth_result";
	public static final String INTENT_FILTER_CONSOLE_COMMANDS_HANDLER = PKG+".console_commands";
	public static final String INTENT_FILTER_VIDEOS = PKG+".page_videos";
	public static final String INTENT_FILTER_VOD_CHANNEL = PKG+".page_vod_channel";
	public static final String INTENT_FILTER_MARKET = PKG+".page_market";
	public static final String INTENT_FILTER_MARKET_SEARCH_RESULT = PKG+".page_search_res";
	public static final String INTENT_FILTER_ACTION_CASTS = PKG + ".casts";
	public static final String INTENT_FILTER_ACTION_REQUEST_CASTS = PKG + ".requests_casts";
	public static final String INTENT_FILTER_PAGE_CAST = PKG + ".page_cast";
	public static final String INTENT_FILTER_PAGE_CASTS = PKG + ".page_casts";
	public static final String INTENT_FILTER_ACTION_HANDLE_PURCHASE = PKG + ".handle_purchase";
	public static final String INTENT_FILTER_SUBSCRIPTIONS_PAGE = PKG+".page_subscriptions";
	public static final String INTENT_FILTER_VOD_DETAILS_PAGE = PKG+".page_vod_details";
	public static final String INTENT_FILTER_ACTION_SHARE = PKG+".share";
	public static final String INTENT_FILTER_SUBSCRIPTION = PKG+".page_subscription";
	public static final String INTENT_FILTER_LAUNCH_MAIN_ACTIVITY = PKG + ".activity_main_launch";
	public static final String INTENT_FILTER_SEND_URL = PKG + ".page_send_url";
	public static final String INTENT_FILTER_ACTION_SEARCH = "android.intent.action.SEARCH";
	public static final String INTENT_FILTER_LAUNCH_MANAGE_CHANNELS = "activity_manage_ch_launch";
	public static final String INTENT_FILTER_ACTION_HANDLE_MARKET_CHANNEL = PKG + ".handle_market_channel";
	public static final String INTENT_FILTER_ACTION_HANDLE_PLAYER_CLOSE = PKG + ".handle_player_close";
	public static final String INTENT_FILTER_SHOW_ADV = PKG + ".handle_show_adv";
	public static final String SHOW_ADV = "show_adv";

	/**
	 * Streams handlers actions
	 */
	public static final String[] ACTIONS_PLAYER = {ApplicationInit.INTENT_FILTER_STREAM, ApplicationInit.INTENT_FILTER_STREAMS, ApplicationInit.INTENT_FILTER_SHOW_ADV};

    /**
     * MainActivity handlers actions
     */
    public static final String[] ACTIONS_MAIN = {ApplicationInit.INTENT_FILTER_ACCOUNT};

    /**
	 * Markets actions
	 */
	public static final String[] ACTIONS_MARKET = {INTENT_FILTER_MARKET, INTENT_FILTER_MARKET_SEARCH_RESULT,
		INTENT_FILTER_SUBSCRIPTION, INTENT_FILTER_SUBSCRIPTIONS_PAGE, INTENT_FILTER_VOD_DETAILS_PAGE, INTENT_FILTER_CHANNEL};

	/**
	 * Cache Actions
	 */
	
	public static final String[] ACTIONS_CACHE = {INTENT_FILTER_ACCOUNT, INTENT_FILTER_SUBSCRIPTION, INTENT_FILTER_MARKET,
			INTENT_FILTER_SUBSCRIPTIONS_PAGE, INTENT_FILTER_CHANNEL, INTENT_FILTER_VOD_DETAILS_PAGE, INTENT_FILTER_VIDEOS, 
			INTENT_FILTER_CACHE_ONLY, INTENT_FILTER_CONTENT, INTENT_FILTER_STREAMS, };
	
	
	
	// Intent extra keys
	private static final String INTENT_KEY_INTENT_FILTER = "intentFilter";
	/**
	 * Keys of the extras CacheService reads from a broadcast and of the entry it writes to the
	 * cache.
	 */
	private static final String INTENT_KEY_BUNDLE = "bundle";
	private static final String INTENT_KEY_TAG = "intentTag";
	private static final String INTENT_KEY_URL = "url";
	public static final String INTENT_KEY_VIDEO_ID = "vidId";
	public static final String INTENT_KEY_ITEM_TITLE = "itemTitle";
	public static final String INTENT_KEY_ITEM_ID = "itemId";
	public static final String INTENT_KEY_ITEM = "item";
	public static final String INTENT_KEY_ITEM_POSITION = "itemPos";
	/**
	 * Intent filter priority
	 */
	private static final int HIGH_PRIORITY = 100;
	/**
	 * In an ordered broadcast a higher value runs first, so the order used below is 100 (cache,
	 * filters), then 99 (search result), then 1 (launchers), then 0.
	 */
	private static final int LOW_PRIORITY = 1;

	/**
	 * Value of the tag extra that marks a bundle already stored by CacheService, so a replayed
	 * cached broadcast is not stored a second time.
	 */
	public static final String INTENT_TAG_VALUE_CACHED = "cached";

	
	/**
	 * Set at the start of onReceive from the app_name string; buildIntentFilter reads it, so every
	 * filter must be built after that assignment.
	 */
	private String mCategory;

	/**
	 * Null until onReceive has run; each onReceive call replaces it with a new manager.
	 */
	private static XmlExchangeManager mXmlManager;
	public static final XmlExchangeManager getXmlExchangeManager(){
		return mXmlManager;
	}
	/**
	 * Shared account bundle, written through setAccount and read by UserAuthReceiver for its login
	 * path.
	 */
	private static Bundle mAccount;
	/**
	 * Written only by AdvertisementsHandler, which keeps the previous bundle when a broadcast
	 * carries none.
	 */
	private static Bundle mAdvertisement;
	public static final Bundle getAccount(){
		return mAccount;
	}
	public static final void setAccount(Bundle value){
		mAccount = value;
	}
	public static final Bundle getAdvertisement(){
		return mAdvertisement;
	}
	
	/**
	 * Changes the stored bundle in place under the same key as INTENT_KEY_TAG; does nothing while
	 * no account has been set.
	 */
	public static final void setAccountTag(String tag){
		if(mAccount != null)
			mAccount.putString("intentTag", tag);
	}
	
	/**
	 * Flags the stored account bundle in place; does nothing when the account is null.
	 */
	public static final void setAccountInvalid(){
		if(mAccount != null)
			mAccount.putBoolean("accInvalid", true);
	}
	
	/**
	 * Registers every receiver of the app in a fixed order, then creates the XML manager and
	 * starts tracking activities; each call adds a new set of receivers.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		mCategory = context.getString(R.string.app_name);
		LogTv.d( TAG, "on recieve. intent - " + intent );
		TvApplication app = TvApplication.getTvInstance();
		Context ctx = app.getApplicationContext();
        TvLocalBroadcastManager local = app
                .getLocalBroadcastManager();
        Resources res = ctx.getResources();
		// One tracker shared by every launcher and dialog receiver; it only learns of activities
		// after it is registered as lifecycle callbacks at the end of this method.
		final LastActivityFoundCallback lastActivity = new LastActivityFoundCallback();
		// Priority Messages filter
		IntentFilter messageFlt = new IntentFilter(PKG + ".page_message");
        messageFlt.addCategory(mCategory);
		// MessageFilterService at 100 sees each ordered message broadcast before MessageHandler at
		// 1 on the same action, so its abort keeps the matching URLs from MessageHandler.
		messageFlt.setPriority(100);
		ctx.registerReceiver(new MessageFilterService(), messageFlt);
		// Priority Messages
		messageFlt = new IntentFilter(PKG + ".page_message");
        messageFlt.addCategory(mCategory);
		messageFlt.setPriority(1);
		ctx.registerReceiver(new MessageHandler(ctx, lastActivity), messageFlt);
		// Cache
		IntentFilter cacheServiceFlt = buildIntentFilter(HIGH_PRIORITY, ACTIONS_CACHE);
		// At 100 the cache stores page bundles before the priority-1 launchers on the same actions
		// run, for example market, channel and subscription pages.
		ctx.registerReceiver(new CacheService(), cacheServiceFlt);
		// Account Cacher
		IntentFilter accFlt = new IntentFilter(INTENT_FILTER_ACCOUNT);
		// This single cacher is passed on to the action handler, market launcher, streams proxy,
		// console handler, search, channel purchase and main launcher.
		AccountCacher accCacher = new AccountCacher(ctx, mCategory);
		// Receivers on the local manager only get broadcasts sent through it; those on ctx get
		// Context broadcasts filtered by category and priority.
		local.registerReceiver(accCacher, accFlt);
		// Actions Handler
		IntentFilter actFlt = new IntentFilter(PKG + ".handle_action");
		local.registerReceiver(new ActionHandler(ctx, mCategory, accCacher, lastActivity), actFlt);
		IntentFilter vodFlt = new IntentFilter();
		vodFlt.addAction(INTENT_FILTER_VOD_CHANNEL);
		vodFlt.addCategory(mCategory);
		// Low priority puts VodChannelProxy last, after any higher receiver of the action, because
		// it aborts the broadcast and resends it as a videos page.
		vodFlt.setPriority(LOW_PRIORITY);
		// Translates vod_channel broadcast to videos page
		ctx.registerReceiver(new VodChannelProxy(ctx), vodFlt);
		// Search TV
		IntentFilter searchFilt = buildIntentFilter(99, INTENT_FILTER_MARKET_SEARCH_RESULT);
		// The search result action is also in ACTIONS_MARKET at priority 1, so at 99
		// SearchResultReciever runs before MarketActivityLauncher. The action is not in
		// ACTIONS_CACHE.
		ctx.registerReceiver(new SearchResultReciever(ctx), searchFilt);
		// Market catalog
		IntentFilter mktFlt = buildIntentFilter(1, ACTIONS_MARKET);
		ctx.registerReceiver(new MarketActivityLauncher(lastActivity, accCacher), mktFlt);
		// Account
		IntentFilter accTvFlt = buildIntentFilter(1, ACTIONS_MAIN);
		// The account action also has the cache at 100, so the account bundle is cached before
		// AccountReciever starts the main screen.
		ctx.registerReceiver(new AccountReciever(lastActivity), accTvFlt);
		IntentFilter streamTvFlt =buildIntentFilter(1, ACTIONS_PLAYER);
		// Covers stream, streams and show_adv at 1; when quality asking is on, a receiver at 100
		// on the streams action runs before this one.
		ctx.registerReceiver(new StreamReciever(lastActivity), streamTvFlt);
		//Advertisements
		IntentFilter advert = new IntentFilter(INTENT_FILTER_ADVERTISEMENT);
		advert.addCategory(mCategory);
		advert.setPriority(HIGH_PRIORITY);
		ctx.registerReceiver(new AdvertisementsHandler(), advert);
		//Build tree, exchange with channels
		IntentFilter treeFilter = buildIntentFilter(0, 
				ContentTreeBuilder.INTENT_ACTIONS);
		// Kept in a local variable because the streams proxy below needs the same tree builder.
		ContentTreeBuilder contentBuilder = new ContentTreeBuilder();
		local.registerReceiver(contentBuilder, treeFilter);
		// Proxy
		IntentFilter streamsProxyFlt = new IntentFilter(INTENT_FILTER_STREAMS);
		local.registerReceiver(new ProxyRecieverStreams(accCacher, contentBuilder), streamsProxyFlt);
		RequestAccount reqAccount = new RequestAccount(ctx);
		IntentFilter reqFilt = new IntentFilter(ApplicationInit.INTENT_FILTER_REQUEST_ACCOUNT);
		local.registerReceiver(reqAccount, reqFilt);
		IntentFilter proxyAccFlt = new IntentFilter(ApplicationInit.INTENT_FILTER_ACCOUNT);
		ProxyRecieverAccount proxy = new ProxyRecieverAccount(ctx);
		// The account action now has several local receivers: AccountCacher, ProxyRecieverAccount
		// and, further down, SearchSuggestionsCollector and DataTemplateReciever.
		local.registerReceiver(proxy, proxyAccFlt);
		// User Auth
		IntentFilter authFilt = buildIntentFilter(1, INTENT_FILTER_USER_AUTH);
		// Global receiver, while the devices receiver below is local; both show a dialog only when
		// no auth dialog is already shown.
		ctx.registerReceiver(new UserAuthReceiver(lastActivity), authFilt);
		// Devices
		IntentFilter devicesFilt = buildIntentFilter(1, INTENT_FILTER_DEVICES);
		local.registerReceiver(new DevicesReceiver(lastActivity), devicesFilt);
		// Console Commands Proxy
		IntentFilter cmdCons = new IntentFilter(ApplicationInit.INTENT_FILTER_CONSOLE_COMMANDS_HANDLER);
		// Gets the same account proxy, cacher and request object registered above, so it can drive
		// them directly.
		local.registerReceiver(new ConsoleCommandsHandler(ctx, proxy, accCacher, reqAccount), cmdCons);
		// Search Query
		IntentFilter srcQryFlt = new IntentFilter(ApplicationInit.INTENT_FILTER_ACTION_SEARCH);
		SearchQueryReciever searchRec = new SearchQueryReciever(ctx, accCacher);
		local.registerReceiver(searchRec, srcQryFlt);
		// Search Suggestions
		local.registerReceiver(new SearchSuggestionsCollector(ctx), new IntentFilter(INTENT_FILTER_ACCOUNT));
		// Casts
		local.registerReceiver(new CastsProviderService(ctx), CastsProviderService.getIntentFilter());
		local.registerReceiver(new HandleMarketChannelBuy(ctx, accCacher), new IntentFilter(INTENT_FILTER_ACTION_HANDLE_MARKET_CHANNEL));
		local.registerReceiver(new HandleWebTargetReciever(lastActivity, ctx), new IntentFilter(PKG + ".handle_web_target"));
        registerLaunchers(local, lastActivity, accCacher, ctx);
        // Registers nothing unless the user_ask_quality_on_start flag is true.
        registerStreamQualityAsk(local, lastActivity, ctx, res);
		// Share, social recievers
		registerSocialRecievers(local, lastActivity, ctx);
		//init xml manager
		mXmlManager = new XmlExchangeManager(ctx);	
		// Created after all receivers above are registered; getXmlExchangeManager returns null
		// before this point.
		mXmlManager.registerBroadcasts(ctx);
		//track the last started activity
		app.registerActivityLifecycleCallbacks(lastActivity);
		//request account on activity start
		if(Application.getAppResources().getBoolean(R.bool.enable_request_account_on_start)){
			// Registered only when enable_request_account_on_start is set in the app resources.
			app.registerActivityLifecycleCallbacks(new OnStartAccountRequestTracker(ctx));
		}
		//init of receivers finished
		LogTv.d( TAG, "XmlManager initialized");
	}

    /**
     * Main launcher gets a plain local filter, while the manage-channels launcher gets a category
     * and priority filter through buildIntentFilter.
     */
    private void registerLaunchers(TvLocalBroadcastManager local,
            final LastActivityFoundCallback lastAct, AccountCacher accCacher, Context ctx) {
        local.registerReceiver(new MainActivityLauncher(accCacher, ctx),
                new IntentFilter(INTENT_FILTER_LAUNCH_MAIN_ACTIVITY));
        local.registerReceiver(new ManageChannelsLauncher(lastAct),
                buildIntentFilter(LOW_PRIORITY, INTENT_FILTER_LAUNCH_MANAGE_CHANNELS));
    }

	/**
	 * The template receiver listens for account broadcasts and is passed to ShareReciever, so
	 * sharing can use what it collected.
	 */
	private void registerSocialRecievers(TvLocalBroadcastManager local,
			final LastActivityFoundCallback lastActivity, Context ctx) {
		FeedbackReciever feedback = new FeedbackReciever(ctx);
		IntentFilter feedback_if = new IntentFilter(ApplicationInit.PKG+".handle_send_log");
		local.registerReceiver(feedback, feedback_if);
		DataTemplateReciever template = new DataTemplateReciever(ctx);
		local.registerReceiver(template, new IntentFilter(ApplicationInit.INTENT_FILTER_ACCOUNT));
		ShareReciever share = new ShareReciever(lastActivity, template, ctx);
		local.registerReceiver(share, new IntentFilter(ApplicationInit.INTENT_FILTER_ACTION_SHARE));
	}

	private void registerStreamQualityAsk(TvLocalBroadcastManager local, 
			final LastActivityFoundCallback last, Context ctx, Resources res) {
		// When the flag is false this method returns without registering anything.
		boolean askQuality = res.getBoolean(R.bool.user_ask_quality_on_start);	
		if(askQuality){
			// At HIGH_PRIORITY this receiver on the streams action runs ahead of StreamReciever at
			// 1 in the ordered chain.
			IntentFilter filter = buildIntentFilter(HIGH_PRIORITY, INTENT_FILTER_STREAMS);
			filter.setPriority(HIGH_PRIORITY);
			BroadcastReceiver reciever = new ProxyRecieverStreamsQualityAsk(last, ctx);
			ctx.registerReceiver(reciever, filter);
		}
	}

	/**
	 * Builds a filter with the app-name category, the given priority and each action. For example,
	 * (1, a, b) yields actions a and b at priority 1. A broadcast carrying a category other than
	 * mCategory does not match.
	 */
	private IntentFilter buildIntentFilter(int priority, String ... params) {
		IntentFilter intent = new IntentFilter();
		intent.addCategory(mCategory);
		intent.setPriority(priority);
		for(String action:params)
			intent.addAction(action);
		return intent;
	}

	/**
	 * Stores page bundles of intercepted broadcasts in the cache by url.
	 * The cached entry is tagged as cached and keeps the original broadcast action.
	 * Broadcasts already tagged as cached are skipped.
	 */
	private static class CacheService extends BroadcastReceiver{
		
		/**
		 * Shared parcel cache taken from the Application when this receiver is built.
		 */
		private final BundlesCache mCache;
		CacheService(){
			mCache = Application.getInstance().getParcelCache();
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String tag = intent.getStringExtra(INTENT_KEY_TAG);
			LogTv.d(TAG, "Cache Service: " + intent.getAction() + ". tag: " + tag );
			// Skips broadcasts already tagged as cached, so replaying a cache entry does not store
			// it again.
			if(! TextUtils.equals(tag, INTENT_TAG_VALUE_CACHED)){
				final String url = intent.getStringExtra(INTENT_KEY_URL);
				final Bundle bundle = intent.getBundleExtra(INTENT_KEY_BUNDLE);
				// Both a non-empty url and a bundle are needed; otherwise nothing is stored.
				if(! TextUtils.isEmpty(url) && bundle != null){
					// Example: page_market with url "u" and bundle b is stored under "u" as
					// {intentTag:"cached", url:"u", intentFilter:page_market, bundle:b}, where b
					// itself now carries the cached tag.
					bundle.putString(INTENT_KEY_TAG, INTENT_TAG_VALUE_CACHED);
					Bundle intentBundle = new Bundle();
					intentBundle.putString(INTENT_KEY_TAG, INTENT_TAG_VALUE_CACHED);
					intentBundle.putString(INTENT_KEY_URL, url);
					intentBundle.putString(INTENT_KEY_INTENT_FILTER, intent.getAction());
					intentBundle.putBundle(INTENT_KEY_BUNDLE, bundle);
					// A later broadcast with the same url replaces the entry under that url.
					mCache.putByUrl(url, intentBundle);
				}
			}
		}
	}
	
	
	/**
	 * Opens the devices dialog on the last started activity, using the broadcast extras as its
	 * arguments.
	 */
	private class DevicesReceiver extends BaseRecieverLaunchActivity{
		public DevicesReceiver(LastActivityFoundCallback last) {
			super(last);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Does nothing when no activity has been tracked or when the activity is not a
			// FragmentActivity, since the dialog needs its support fragment manager.
			Activity last = mLast.getLastStartedActivity();
			if(last instanceof FragmentActivity){
				FragmentActivity fact = (FragmentActivity)last;
				// The devices and user auth dialogs share the "authdialog" tag, and this check
				// stops a second dialog opening on top of a shown one.
				if(!BaseDialogAuth.isShowingOn(fact)){
					DialogFragment authDial = new DialogDevices();
					authDial.setArguments(intent.getExtras());
					authDial.show(fact.getSupportFragmentManager(), "authdialog");
				}
			}
		}
	}
	
	private class UserAuthReceiver extends BaseRecieverLaunchActivity{
		public UserAuthReceiver(LastActivityFoundCallback last) {
			super(last);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Activity last = mLast.getLastStartedActivity();
			if(last instanceof FragmentActivity){
				FragmentActivity fact = (FragmentActivity)last;
				if(!BaseDialogAuth.isShowingOn(fact)){
					// Stays null when no account bundle is set, so the dialog then gets a null
					// login_path.
					String loginPath = null;
					if(getAccount() != null)
						loginPath = getAccount().getString("login_path");
					Bundle bundle = intent.getExtras();
					// Puts the account's login path into the broadcast extras, which then become
					// the dialog arguments.
					bundle.putString("login_path", loginPath);
					DialogFragment authDial = new DialogUserAuth();
					authDial.setArguments(bundle);
					authDial.show(fact.getSupportFragmentManager(), "authdialog");
				}
			}
		}
	}
	
	private class StreamReciever extends BaseRecieverLaunchActivity{
		public StreamReciever(LastActivityFoundCallback last) {
			super(last);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Hands the intent to the base launcher under the "player" key; this covers the
			// stream, streams and show_adv actions.
			launchActivity("player", intent);
		}
	}
	
	private static class AccountReciever extends BaseRecieverLaunchActivity{
		public AccountReciever(LastActivityFoundCallback last) {
			super(last);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Hands the account broadcast to the base launcher under the "main" key.
			launchActivity("main", intent);
		}
	}

		
	private static class VodChannelProxy extends BroadcastReceiver{
		private final Context mContext;
		public VodChannelProxy(Context ctx){
			mContext = ctx;			
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Aborts first, so no later receiver of the vod channel action sees it, even when no
			// videos broadcast is sent.
			abortBroadcast();
			Bundle args = intent.getBundleExtra(INTENT_KEY_BUNDLE);
			if(args != null  ){
	    		// The channel is sent in the "vod" entry of the bundle extra; without it nothing
	    		// is resent.
	    		final VodChannel ch = (VodChannel) args.getParcelable("vod");
	    		if(ch != null){
	    			args.remove("vod");
	    			// Swaps the parcelable channel for plain entries: its item list, id as catId
	    			// and name as title.
	    			args.putParcelableArrayList("items", (ArrayList)ch.mItems);
	    			args.putString("catId", ch.mId);
	    			args.putString("title", ch.mName);
	    			args.putString(INTENT_KEY_INTENT_FILTER, ApplicationInit.INTENT_FILTER_VIDEOS);
	    			intent.setAction(ApplicationInit.INTENT_FILTER_VIDEOS);
	    			// Resends the same intent object with its extras and categories but the videos
	    			// action, and that action is in ACTIONS_CACHE.
	    			mContext.sendOrderedBroadcast(intent, null);
	    		}
	    	}			
		}
	}
	
	private static class MessageFilterService extends BroadcastReceiver{
		private static final String ADS_TEMPLATE = "/ads";
		private static final String BEACONS_TEMPLATE = "/notify/";
		private static final String CASTS_TEMPLATE = "broadcasts.xml";
		@Override
		public void onReceive(Context context, Intent intent) {
			// Aborts the ordered message broadcast when its url contains any of the three
			// templates, for example a url with "/notify/" in its path. Empty or missing urls pass
			// on to MessageHandler.
			final String url = intent.getStringExtra("url");
			if(! TextUtils.isEmpty(url))
				if(url.contains(CASTS_TEMPLATE) || url.contains(ADS_TEMPLATE) || url.contains(BEACONS_TEMPLATE))
					abortBroadcast();
		}
	}
	
	private static class AdvertisementsHandler extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getBundleExtra("bundle");
			if(extras != null){
				// Replaces the static advertisement bundle with the latest one received.
				mAdvertisement = extras;
			}
		}
		
	}


}
