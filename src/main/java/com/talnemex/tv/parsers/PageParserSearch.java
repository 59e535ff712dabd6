/*
 * Parses a search response into one page of items plus the query text. The search element's
 * handler opens a Bundle and an item list. The items handler registers parsers for channels,
 * categories, videos and subscriptions, and each reports through a callback that passes the item
 * to addItem. When the search element closes, the collected list and a fixed page id are added to
 * the Bundle and sent.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.utils.SAXParserSpb;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserSearch extends PageParserItemsBase implements
        ItemParserChannel.OnNewContentListener, ItemParserCategory.OnNewCategoryListener,
        ItemParserSubscription.OnNewSubscriptionListener,
        ItemParserVodVideo.OnNewVodVideoListener, SAXParserSpb.XMLHandler {

    public static final String PAGE_ID_SEARCH = "search.xml";

    public static final String INTENT_FILTER = ".page_search_res";
    public static final String KEY_INTENT_FILTER = "intentFilter";

    public static final String KEY_ITEMS = "items";
    public static final String KEY_QUERY = "title";// for search

    private static final String S_ITEMS = XmlConst.makeFullName("response",
            "search", "items");
    private static final String S_SEARCH = XmlConst.makeFullName("response",
            "search");

    private static final String QUERY = "query";
    /**
     * The Bundle being built for the current search element; it is created in startElement and
     * handed to the listener in endElement.
     */
    private Bundle page;

    public PageParserSearch(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        super.registerParser(base);
        final URL url = base.getUrl();
        base.addXmlHandler(S_SEARCH, this);

        final PageParserSearch search = this;
        base.addXmlHandler(S_ITEMS, new SAXParserSpb.XMLStartHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // The four parsers are registered anew at each items element, and each is given
                // S_ITEMS as its path.
                new ItemParserChannel(url, S_ITEMS, search)
                        .registerParser(base);
                new ItemParserCategory(url, S_ITEMS, search)
                        .registerParser(base);
                new ItemParserVodVideo(url, S_ITEMS, search)
                        .registerParser(base);
                new ItemParserSubscription(url, S_ITEMS, search)
                        .registerParser(base);
                return null;
            }
        });
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public void onNewContent(MarketChannel content) {
        // All four item kinds go through addItem, so any of them is dropped once the parcel-size
        // estimate reaches its limit.
        addItem(content);
    }

    @Override
    public void OnNewSubscription(MarketSubscription subs) {
        addItem(subs);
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
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        // The base call resets the estimate; the list it creates is then replaced by another empty
        // one.
        super.startElement(attr);
        mItems = new ArrayList<ItemBase>();
        page = new Bundle();
        // The query attribute becomes the page's title entry, or null if the attribute is missing.
        page.putString(KEY_QUERY, attr.getValue(QUERY));
        return this;
    }

    @Override
    public void endElement(String text) throws SAXException {
        super.endElement(text);
        page.putParcelableArrayList(KEY_ITEMS, mItems);
        page.putString("pageId", PAGE_ID_SEARCH);
        // sendPage stores mItems under the same key again and sets it to null.
        sendPage(page);
        mItems = null;
    }
}
