package com.talnemex.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Analytics {
	
	//intent actions
	public static final String INTENT_FILTER_VIEW_DATA_SCHEME = "SCHEME_viewname";
	/**
	 * Gives view uris of the form "SCHEME_viewname:#name", so receivers can filter views by data
	 * scheme.
	 */
	private static final String VIEW_DATA_SCHEME = INTENT_FILTER_VIEW_DATA_SCHEME + ":#";
	public static final String INTENT_FILTER_VIEW = "if_analytics_view";
	public static final String INTENT_FILTER_ECOMMERCE = "if_analytics_ecommerce";
	public static final String INTENT_FILTER_TIMINGS = "if_analytics_timings";
	public static final String INTENT_FILTER_ACTION = "if_analytics_action";
	
	//keys for intents extra
	public static final String KEY_EXTRA_ORDER = "ord";
	public static final String KEY_EXTRA_FLAGS = "flg";
	public static final String KEY_EXTRA_CATEGORY = "cat";
	public static final String KEY_EXTRA_ACTION = "act";
	public static final String KEY_EXTRA_LABEL = "labl";
	public static final String KEY_EXTRA_EXTRA = "extr";
	public static final String KEY_EXTRA_SKU = "sku";
	public static final String KEY_EXTRA_VALUE = "val";
	
	//Categories
	public static final String CATEGORY_MARKET = "Market";
	public static final String CATEGORY_MAIN = "Main";
	public static final String CATEGORY_PLAYBACK = "Playback";
	public static final String CATEGORY_ADVERTISEMENT = "Advertisements";
	public static final String CATEGORY_PUSH = "Push";
	public static final String CATEGORY_PLAYER = "Player";
	
	//Subcategories
	public static final String SUBCATEGORY_RTSP = "Rtsp";
	public static final String SUBCATEGORY_HTTP = "Http";
	public static final String SUBCATEGORY_FAIL_RTSP = "Fail rtsp";
	public static final String SUBCATEGORY_FAIL_HTTP = "Fail http";
	
	//Actions (Events)
	public static final String ACTION_OPEN_PAGE = "Open Page";
	public static final String ACTION_OPEN_MENU = "Open Menu";
	public static final String ACTION_PLAYBACK = "Playback";
	public static final String ACTION_REQUEST_PLAY_CHANNEL = "Request play";
	public static final String ACTION_SUBSCRIBE_FROM_GRID = "Subscribe from grid";
	public static final String ACTION_SUBSCRIBE_FROM_DETAIS = "Subscribe from ch details";
	public static final String ACTION_WEB_VIEW_ERROR = "Web View Error";
	public static final String ACTION_SHOW_BANNER = "Show banner";
	public static final String ACTION_CLICK_BANNER = "Click banner";
	public static final String ACTION_CLICK_VIDEO_AD = "Click video ad";
	public static final String ACTION_RATE_CHANNEL = "Rate channel";
	public static final String ACTION_SEARCH = "Search";
	public static final String ACTION_PUSH_REGISTERED = "Push registered";
	public static final String ACTION_PUSH_RECEIVED_NOTIFICATION = "Notification receive";
	public static final String ACTION_PUSH_MESSAGE_SHOWED = "Message showed";
	
	//keys for business logic
	private static final String KEY_INTENT_FILTER = "intentFilter";
	private static final String KEY_PAGE_ID = "pageId";

	/**
	 * Taken once at class load, so ApplicationBase must already exist when Analytics is first
	 * used.
	 */
	private static final TvLocalBroadcastManager mManager = ApplicationBase.getInstance().getLocalBroadcastManager();
	
	

	/**
	 * Отправляет сообщение об открытии пункта меню в Local Broadcast Manager
	* @param category
	* @param action
	* @param item
	* @param res
	* @param value
	 */
	public static void sendActionMenuItem(String category, String action, MenuItem item, Resources res, long value) {
		String menuKey;
		try {
			menuKey = res.getResourceEntryName(item.getItemId());
			// The given category, action and value are not used; the event is always sent as
			// Main/Open Menu with value 0 and the menu resource entry name as label.
			sendAction(CATEGORY_MAIN, ACTION_OPEN_MENU, menuKey, 0);
		} catch (Resources.NotFoundException e) {
			// Menu items without a resource entry name send no event.
			return;
		}
	}
	

	/**
	 * Отправляет сообщение об действии в Local Broadcast Manager
	* @param category
	* @param action
	* @param value
	 */
	public static void sendAction(String category, String action, String label, long value) {
		Intent intent = new Intent(INTENT_FILTER_ACTION);
		intent.putExtra(KEY_EXTRA_CATEGORY, category);
		intent.putExtra(KEY_EXTRA_ACTION, action);
		intent.putExtra(KEY_EXTRA_LABEL, label);
		intent.putExtra(KEY_EXTRA_VALUE, value);
		mManager.sendBroadcast(intent);
	}
	
	/**
	 * Отправляет сообщение об времени исполнения процесса в Local Broadcast Manager
	* @param category
	* @param timeSpan время, которое занял процесс
	* @param variable
	* @param label
	 */
	public static void sendTiming(String category, long timeSpan, String variable, String label){
		Intent intent = new Intent(INTENT_FILTER_TIMINGS);
		intent.putExtra(KEY_EXTRA_CATEGORY, category);
		intent.putExtra(KEY_EXTRA_VALUE, timeSpan);
		intent.putExtra(KEY_EXTRA_ACTION, variable);
		intent.putExtra(KEY_EXTRA_LABEL, label);
		mManager.sendBroadcast(intent);
	}
	
/**
 * Отправляет сообщение об открытии страницы в Local Broadcast Manager
* @param category
* @param args
 */
	public static void sendActionOpenPage(String category, Bundle args){
		if(args != null){
			String action, label;
			// Action text is "Open-" followed by the intent filter stored in args, so a missing
			// key gives "Open-null".
			action = "Open-" + args.getString(KEY_INTENT_FILTER);
			label = args.getString(KEY_PAGE_ID);
			sendAction(category, action, label, 0L);
		}
	}
	
	/**
	 * Отправляет сообщение об открытии виртуального окна в Local Broadcast Manager
	* @param viewName
	 */
	public static void sendView(String viewName){
		// viewName goes after "#", so it ends up in the uri fragment.
		Uri viewUri = Uri.parse(VIEW_DATA_SCHEME + viewName);
		Intent intent = new Intent(INTENT_FILTER_VIEW);
		intent.setData(viewUri);
		mManager.sendBroadcast(intent);
	}
	
/**
 * Отправляет сообщение об открытии виртуального окна в Local Broadcast Manager
* @param args
 */
	public static void sendViewMarketPage(Bundle args){
		if(args != null){
			String viewName = args.getString(KEY_INTENT_FILTER);
			sendView(viewName);
		}
	}

	/**
	 * При помощи ReflectionAPI вызывает приемник CampaignTrackingReceiver, если он доступен;
	 * иначе ничего не делает.
	 * @param context
	 * @param intent
	 */
	public static void sendCompaign(Context context, Intent intent) {
		try {
			// Looked up by name so the app still runs when that analytics library is absent; every
			// failure is silently ignored.
			Class<?> cls = Class.forName("com.google.android.gms.analytics.CampaignTrackingReceiver");
			Method onReceive = cls.getDeclaredMethod("onReceive", Context.class, Intent.class);
			if (null != onReceive) {
				onReceive.invoke(cls.newInstance(), context, intent);
			}
		} catch (ClassNotFoundException
			|NoSuchMethodException
			|IllegalArgumentException
			|IllegalAccessException
			|InvocationTargetException
			|InstantiationException e ) {
		}
	}
}
