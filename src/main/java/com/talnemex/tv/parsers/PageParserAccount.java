/*
 * Parses the account page's XML into a single Bundle and sends it via sendPage when the account
 * element closes. registerParser wires handlers keyed by element path; the account element's start
 * and end handlers open and close the shared state (mRes, mChannelsHash, mTabs, mMenuActions) that
 * the other handlers and item-parser callbacks fill in between. Channels and categories are added
 * to the inherited item list, and their ids are indexed in mChannelsHash by list position. The
 * first message seen since process start is also broadcast as an ordered broadcast to
 * ".page_message".
 */
package com.talnemex.tv.parsers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.MarketTab;
import com.talnemex.tv.market.items.MenuAction;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserAccount extends PageParserItemsBase implements ItemParserTab.OnNewTabListener, ItemParserChannel.OnNewContentListener,
        ItemParserAction.OnNewActionListener, SAXParserSpb.XMLHandler, ItemParserMenuAction.OnNewMenuActionListener, ItemParserCategory.OnNewCategoryListener {

	public static final String INTENT_FILTER = ".page_account";

	public static final String KEY_CHANNELS = "items";
	public static final String KEY_TABS = "tabs";

	public static final String KEY_CHANNELS_HASH_MAP = "chHash";
	public static final String KEY_TITLE = "title";

	public static final String KEY_ACTIONS = "actions";
	public static final String KEY_MENU_ACTIONS = "menu_actions";

	public static final String UT_CAST = "cast";
	public static final String UT_STATS = "stats";
	public static final String UT_ORDER_CHANNELS = "order_channels";
	public static final String UT_VOTE_CHANNEL = "vote_channel";
	public static final String UT_VOTE_VIDEO = "vote_video";
	public static final String UT_ADS_PATH = "ads_path";
	public static final String UT_CHANNEL_PATH = "channel_path";
	public static final String UT_AVAILABLE_SUBSCRIPTIONS = "available_subscriptions";
	public static final String UT_MARKET_SEARCH = "marketSearch";
    public static final String UT_SEARCH_CH_IN_MARKET_URL = "search_ch_in_market_url";
	public static final String UT_PUSH_URL = "push_url";
	public static final String UT_PUSH_RESOURCE = "push_resource";
	public static final String UT_LOGIN_PATH = "login_path";
	public static final String UT_LOGOUT_PATH = "logout_path";
	public static final String UT_PUSH_STATS_URL = "push_stats_url";
	public static final String UT_AGREEMENT_PATH = "agreement_path";

	public static final String TWITTER_HASH = "twitter_hash";
	public static final String TWITTER_HEADER = "twitter_header";

	public static final String KEY_IS_INVALID = "accInvalid";

	public static final String KEY_BUILD = "build";

	public static final String KEY_BUILD_HREF = "buildhref";

	public static final String KEY_BUILD_MESSAGE = "buildmessage";

	public static final String KEY_MESSAGE = "message";

	public static final String KEY_MESSAGE_BLOCKING = "blocking";

	public static final String INTENT_KEY_TAG = "intentTag";
	public static final String INTENT_KEY_BUNDLE = "accountBundle";
	public static final String INTENT_TAG_VALUE_ACTION = "actions";
	public static final String INTENT_TAG_VALUE_ACTION_HANDLED = "ActionHandled";

	public static final String KEY_INTENT_FILTER = "intentFilter";

	public static final String KEY_CURRENT_CHANNEL_ID = "currentChannelId";

	public static final String KEY_RESTORE_SUBSCRIPTIONS = "restore_subscriptions";

	public static final String PAGE_ID_VALUE = "account.xml";

	/**
	 * Loaded once in the constructor from resources and written under KEY_TITLE on every page
	 * sent.
	 */
	private final String mTitleMarket;

	/**
	 * Element names whose href attribute is converted and stored in the result under the same key.
	 */
	private static final String[] URL_TEMPLATES = new String[] { UT_CAST, UT_STATS, UT_ORDER_CHANNELS,
	        UT_VOTE_CHANNEL, UT_VOTE_VIDEO, UT_ADS_PATH, UT_CHANNEL_PATH, UT_AVAILABLE_SUBSCRIPTIONS,
	        UT_SEARCH_CH_IN_MARKET_URL, UT_PUSH_URL, UT_PUSH_RESOURCE, UT_LOGIN_PATH, UT_LOGOUT_PATH,
	        UT_PUSH_STATS_URL, UT_AGREEMENT_PATH };
	/**
	 * Maps channel ids, stream hrefs and category ids to their index in mItems, so the receiver
	 * can find an item without scanning the list.
	 */
	private Bundle mChannelsHash;

	private ArrayList<MarketTab> mTabs;

	private static final String ACCOUNT = XmlConst.makeFullName("response", "account");
	private static final String A_VERSION = XmlConst.makeFullName("response", "account", "config", "version");
	private static final String A_MARKET = XmlConst.makeFullName("response", "account", "market");
	private static final String A_USER_CHANNELS = XmlConst.makeFullName("response", "account", "user_channels");
	private static final String A_ACTIONS = XmlConst.makeFullName("response", "account", "actions");
	private static final String A_MENU_ACTIONS = XmlConst.makeFullName("response", "account", "config", "menu_actions");

	private static final String BUILD = "build";
	private static final String A_MESSAGE = XmlConst.makeFullName("response", "message");
	private static final String A_RESTORE_SUBSCRIBTION = XmlConst.makeFullName("response", "account",
	        "restore_subscriptions", "google");
	private ArrayList<MenuAction> mMenuActions;
	private ArrayList<Action> mActions;
	private Bundle mRes;
	private static final String REJECT_SEARCH = "search";

	private String mRestoreSubscriptionsUrl;
	/**
	 * Static, so it persists across parser instances; once set, later message elements still
	 * update mRes but are never broadcast again.
	 */
	private static String mLastShowedOnStartMessage = null;

	public PageParserAccount(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
		super(listener);
		mTitleMarket = Application.getAppResources().getString(R.string.market_title);
	}

	@Override
	public void registerParser(SAXPageParser base) {
		super.registerParser(base);
		final URL url = base.getUrl();
		base.addXmlHandler(ACCOUNT, this);
		// The message element is handled outside the account element, so it builds its own mRes,
		// which the account start handler then keeps because mRes is no longer null.
		base.addXmlHandler(A_MESSAGE, new SAXParserSpb.XMLHandler() {
			private boolean isBlocking = false;

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				String blocking = attr.getValue(KEY_MESSAGE_BLOCKING);
				// A missing attribute counts as blocking; any value other than exactly "true"
				// counts as non-blocking, e.g. blocking="false" gives false and no attribute gives
				// true.
				isBlocking = blocking == null || "true".equals(blocking);
				return this;
			}

			@Override
			public void endElement(String text) throws SAXException {

				mRes = new Bundle();
				mRes.putString(KEY_MESSAGE, text);
				mRes.putBoolean(KEY_MESSAGE_BLOCKING, isBlocking);

				// Only the first message since start is broadcast
				if (mLastShowedOnStartMessage != null)
					return;

				mLastShowedOnStartMessage = text;

				Intent ii = new Intent(".page_message");
				// The broadcast gets a copy, so the extra "message_no_fragment" flag does not end
				// up in the page bundle.
				Bundle b = new Bundle(mRes);
				b.putInt("message_no_fragment", 1);
				ii.putExtra("bundle", b);
				ii.setPackage(Application.getInstance().getPackageName());

				Application.getInstance().getBaseContext().sendOrderedBroadcast(ii, null);
			}
		});

		base.addXmlHandler(TWITTER_HASH, new SAXParserSpb.XMLHandler() {

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}

			@Override
			public void endElement(String text) throws SAXException {
				mRes.putString(TWITTER_HASH, text);
			}
		});

		base.addXmlHandler(TWITTER_HEADER, new SAXParserSpb.XMLHandler() {

			@Override
			public void endElement(String text) throws SAXException {
				mRes.putString(TWITTER_HEADER, text);
			}

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
		});

		base.addXmlHandler(A_VERSION, new SAXParserSpb.XMLHandler() {
			@Override
			public void endElement(String text) throws SAXException {
				mRes.putString(KEY_BUILD_MESSAGE, text);
			}

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {

				// The build attribute is parsed as an int with 0 passed as the fallback, and the
				// href is resolved against the page URL.
				mRes.putInt(KEY_BUILD, Util.ParseInt(attr.getValue(BUILD), 0));
				mRes.putString(KEY_BUILD_HREF, Util.ConvertUrl(url, attr.getValue("href")));

				return this;
			}
		});

		final PageParserAccount account = this;
		base.addXmlHandler(A_ACTIONS, new SAXParserSpb.XMLHandler() {
			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				// The list is created and the action item parser registered only when the actions
				// element starts, so onNewAction relies on this element being open.
				mActions = new ArrayList<Action>();
				new ItemParserAction(url, A_ACTIONS, account).registerParser(base);
				return this;
			}

			@Override
			public void endElement(String text) throws SAXException {
				mRes.putParcelableArrayList(KEY_ACTIONS, mActions);
				// Tags the result so receivers can tell that it carries actions.
				mRes.putString(INTENT_KEY_TAG, INTENT_TAG_VALUE_ACTION);
			}
		});

		base.addXmlHandler(A_MENU_ACTIONS, new SAXParserSpb.XMLStartHandler() {
			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				// Returns null because nothing is needed at the closing tag; the registered item
				// parser reports each entry through onNewMenuActionListener.
				new ItemParserMenuAction(url, A_MENU_ACTIONS, account).registerParser(base);
				return null;
			}
		});

		base.addXmlHandler(A_RESTORE_SUBSCRIBTION, new SAXParserSpb.XMLStartHandler() {
			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				mRestoreSubscriptionsUrl = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
				return null;
			}
		});

		// Each template element needs only its href, so a start-only handler stores the resolved
		// URL under the element's own name and returns null.
		for (final String urlTempl : URL_TEMPLATES) {
			base.addXmlHandler(urlTempl, new SAXParserSpb.XMLStartHandler() {
				@Override
				public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
					mRes.putString(urlTempl, Util.ConvertUrl(url, attr.getValue("href")));
					return null;
				}
			});
		}
		new ItemParserTab(url, A_MARKET, this).registerParser(base);
		// Channels and categories share the user_channels path, so both parsers append to the same
		// item list in document order.
		new ItemParserChannel(url, A_USER_CHANNELS, this).registerParser(base);
		new ItemParserCategory(url, A_USER_CHANNELS, this).registerParser(base);

	}

	@Override
	public void onNewContent(MarketChannel content) {
		if (content != null) {
			// The index is taken before addItem, so this assumes addItem appends at the end: with
			// 3 items already present, the channel's id (and its stream href for non-VOD channels)
			// maps to 3.
			int index = mItems.size();
			mChannelsHash.putInt(content.mId, index);
			if (!content.isVOD())
				mChannelsHash.putInt(content.mStreamsHref, index);
			addItem(content);
		}
	}

	@Override
	public void onNewCategory(MarketCategory category) {
		addAccountItem(category);
	}

	@Override
	public void onNewTab(MarketTab tab, boolean isSelected) {
		// A tab of type "search" is not shown as a tab; its href is kept as the market search URL
		// instead.
		if (REJECT_SEARCH.equals(tab.mType)) {
			mRes.putString(UT_MARKET_SEARCH, tab.mHref);
		}
		else
			mTabs.add(tab);
	}

	@Override
	public void onNewMenuActionListener(MenuAction menuAction) {
		mMenuActions.add(menuAction);
	}

	@Override
	public void onNewAction(Action action) {
		mActions.add(action);
	}

	@Override
	public String getIntentFilter() {
		return INTENT_FILTER;
	}

	@Override
	public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
		super.startElement(attr);
		// mRes is reused if a handler that ran before the account element (such as the message
		// handler) already created it, so its values are not lost.
		if (mRes == null)
			mRes = new Bundle();
		mChannelsHash = new Bundle();
		mTabs = new ArrayList<>();
		// These collections are created here and nulled in endElement, so callbacks arriving
		// outside an account element would find them null.
		mMenuActions = new ArrayList<MenuAction>(8);
		return this;
	}

	@Override
	public void endElement(String text) throws SAXException {
		super.endElement(text);
		// The account page is published here, at the closing tag, after all nested handlers have
		// filled mRes.
		mRes.putParcelableArrayList(KEY_TABS, mTabs);
		mRes.putString(KEY_TITLE, mTitleMarket);
		if (!TextUtils.isEmpty(mRestoreSubscriptionsUrl))
			mRes.putString(KEY_RESTORE_SUBSCRIPTIONS, mRestoreSubscriptionsUrl);
		mRes.putBundle(KEY_CHANNELS_HASH_MAP, mChannelsHash);
		mRes.putParcelableArrayList(KEY_MENU_ACTIONS, mMenuActions);
		mRes.putString("pageId", PAGE_ID_VALUE);
		sendPage(mRes);
		// Clearing the state means the next account element, or a message handler, starts a fresh
		// bundle.
		mTabs = null;
		mRes = null;
		mChannelsHash = null;
		mMenuActions = null;
	}

	/**
	 * A null bundle counts as invalid; otherwise only an explicit true under KEY_IS_INVALID does,
	 * so a missing key reads as valid.
	 */
	public static final boolean isInvalid(Bundle account) {
		if (account == null) {
			return true;
		}
		boolean invalid = account.getBoolean(KEY_IS_INVALID, false);
		return invalid;
	}

	private void addAccountItem(ItemBase item) {
		// The index is recorded only if addItem accepted the item, and it is taken after the add,
		// hence size minus one.
		if (item != null && addItem(item)) {
			int index = mItems.size() - 1;
			mChannelsHash.putInt(item.getId(), index);
		}
	}
}
