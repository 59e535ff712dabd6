/*
 * Parses a market page: a root market element whose tabs, items and category children each get
 * their own handler in registerParser. The tabs and items handlers create their lists and register
 * the item parsers for each kind of child. Those parsers report back through the on-new callbacks,
 * which append to the shared mTabs and mItems. When the market element closes, endElement packs
 * the title, category, items and tabs into a Bundle, sends it and resets the fields so the same
 * instance can parse another page.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.items.MarketTab;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.utils.SAXParserSpb;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserMarket extends PageParserItemsBase implements ItemParserTab.OnNewTabListener,
        ItemParserCategory.OnNewCategoryListener, ItemParserChannel.OnNewContentListener,
        ItemParserSubscription.OnNewSubscriptionListener, SAXParserSpb.XMLHandler,
        ItemParserVodVideo.OnNewVodVideoListener {

    public static final String INTENT_FILTER = ".page_market";
    public static final String KEY_INTENT_FILTER = "intentFilter";

    public static final String KEY_TABS = "tabs";
    public static final String KEY_SELECTED_TAB_URL = "selTabUrl";
    public static final String KEY_SELECTED_TAB = "selTab";
    public static final String KEY_TITLE = "title";
    public static final String KEY_ITEMS = "items";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_CATEGORY_ID = "catId";
            
    private static final String MARKET = XmlConst.makeFullName("response", "market");
    private static final String TABS = XmlConst.makeFullName("response", "market", "tabs");
    private static final String ITEMS = XmlConst.makeFullName("response", "market", "items");
    private static final String CATEGORY = XmlConst.makeFullName("response", "market", "category");
    private static final String SUBCATEGORIES = "subcategories";
    private static final String VIDEOS_LIST = "videos_list";
    private static final String SUBCATEGORIES_WITH_PREVIEWS = "subcategories_with_previews";
    
    private static final String TITLE = "title";

    private ArrayList<MarketTab> mTabs;
    private int mSelected;
    private String mSelTabUrl;
    private String mTitle;
    private int mContentType;
    private String mUrl;
    private String mCategoryId;

    public PageParserMarket(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }

    /**
     * Records href as the selected tab URL and, if the Bundle already holds a tab list, stores the
     * index of the first tab that isSameTab matches; with tabs A, B, C and href matching B, index
     * 1 is stored. If no tab matches, any earlier index stays in the Bundle. An empty href leaves
     * the Bundle unchanged, and a null Bundle is replaced by a new one.
     */
    public static Bundle setSelectedTabHref(Bundle page, String href) {
        if (page == null) {
            page = new Bundle();
        }
        if (!TextUtils.isEmpty(href)) {
            page.putString(KEY_SELECTED_TAB_URL, href);
            List<MarketTab> tabs = page.getParcelableArrayList(KEY_TABS);
            if (tabs != null) {
                int l = tabs.size();
                for (int i=0;i<l;i++) {
                    if (tabs.get(i).isSameTab(href)) {
                        page.putInt(KEY_SELECTED_TAB, i);
                        return page;    
                    }                    
                }
            }
        }
        return page;
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        super.registerParser(base);
        final URL url = base.getUrl();
        
        mUrl = base.getUrlString();
        base.addXmlHandler(MARKET, this);
        final PageParserMarket market = this;
        
        // The list is created before the tab parser is registered, because onNewTab appends to it
        // without a null check.
        base.addXmlHandler(TABS, new SAXParserSpb.XMLStartHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                mTabs = new ArrayList<MarketTab>();
                new ItemParserTab(url, TABS, market).registerParser(base);
                return null;
            }
        });

        base.addXmlHandler(ITEMS, new SAXParserSpb.XMLStartHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // Replaces whatever list startElement created, so items begin empty at each items
                // element; the parcel-size estimate is not reset here.
                mItems = new ArrayList<ItemBase>();
                new ItemParserChannel(url, ITEMS, market).registerParser(base);
                new ItemParserCategory(url, ITEMS, market).registerParser(base);
                new ItemParserSubscription(url, ITEMS, market).registerParser(base);
                new ItemParserVodVideo(url, ITEMS, market).registerParser(base);
                return null;
            }
        });
        
        base.addXmlHandler(CATEGORY, new SAXParserSpb.XMLStartHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // Kept until endElement, where it becomes both the category id entry and the id of
                // the parent MarketCategory.
                mCategoryId = attr.getValue("id");
                return null;
            }
        });
    }

    @Override
    public void onNewContent(MarketChannel content) {
        // Channels, categories and videos go through addItem, so they are dropped once the
        // parcel-size limit is reached.
        addItem(content);
    }

    @Override
    public void onNewCategory(MarketCategory category) {
        addItem(category);
    }

    @Override
    public void onNewVodVideo(VodVideo item) {
        addItem(item);
    }

    @Override
    public void onNewTab(MarketTab tab, boolean isSelected) {
        if (isSelected) {
            // The list size before adding is the index the tab will occupy: if two tabs are
            // already stored, a selected third tab gets index 2.
            mSelected = mTabs.size();
            mSelTabUrl = tab.mHref;
        }
        mTabs.add(tab);
    }

    @Override
    public void OnNewSubscription(MarketSubscription subs) {
        // Appends directly to the list, so subscriptions are not counted in the parcel-size
        // estimate and rely on the items element having created mItems.
        mItems.add(subs);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        // The base call resets the item list and parcel-size estimate before this page's
        // attributes are read.
        super.startElement(attr);
        mTitle = attr.getValue(TITLE);
        
        // content type of the category: 0 - default, 1 - with previews, 2 - videos list
        String uiLayout = attr.getValue("ui_layout");
        // Any value other than the two recognized layouts, including a missing attribute, falls
        // back to 0.
        if (TextUtils.isEmpty(uiLayout)) {
            mContentType = 0;
        } else if (TextUtils.equals(uiLayout, SUBCATEGORIES_WITH_PREVIEWS)) {
            mContentType = 1;
        } else if (TextUtils.equals(uiLayout, VIDEOS_LIST)){
            mContentType = 2;
        } else {
            mContentType = 0;
        }
        return this;
    }

    @Override
    public void endElement(String text) throws SAXException {
        super.endElement(text);
        Bundle bb = new Bundle();
        bb.putString(KEY_TITLE, mTitle);
        bb.putString(KEY_CATEGORY_ID, mCategoryId);
        // The page is also packed as a parent MarketCategory built from the page URL, title,
        // category id and layout type; the category id is null if no category element appeared.
        ItemBase parent = new MarketCategory(mUrl, mTitle, "", null, mCategoryId, mContentType);
        bb.putParcelable(KEY_CATEGORY, parent);
        // Items and tabs are added only when their elements appeared; otherwise those keys are
        // absent from the Bundle.
        if (mItems != null) {
            bb.putParcelableArrayList(KEY_ITEMS, mItems);
        }
        if (mTabs != null) {
            bb.putParcelableArrayList(KEY_TABS, mTabs);
            bb.putString(KEY_SELECTED_TAB_URL, mSelTabUrl);
            bb.putInt(KEY_SELECTED_TAB, mSelected);
        }
        // sendPage puts mItems under the same items key again and then clears it.
        sendPage(bb);
        // Resetting after sending lets the same instance parse a following market element;
        // mContentType is not reset but is set again by every startElement.
        mTabs = null;
        mItems = null;
        mTitle = null;
        mSelected = 0;
        mSelTabUrl=null;
        mCategoryId = null;
    }
}
