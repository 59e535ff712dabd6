/*
 * Assembles one content page from a response/content element. The content element supplies the
 * title and a content type, a nested category element supplies the category id, and the category,
 * channel and video item parsers on the items path report their items into addItem. When content
 * ends, a MarketCategory describing the page is built from the url, title, category id and content
 * type, and is sent together with the collected items. startElement resets the title, list and
 * category id, so each content element yields a separate page.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.utils.SAXParserSpb;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//*************************************************************************************************
public class PageParserContent extends PageParserItemsBase implements SAXParserSpb.XMLHandler,
        ItemParserCategory.OnNewCategoryListener,
        ItemParserChannel.OnNewContentListener,
        ItemParserVodVideo.OnNewVodVideoListener {
    //=============================================================================================
    public static final String  KEY_TITLE           = "title";
    public static final String  KEY_CATEGORY        = "category";
    public static final String  KEY_ITEMS           = "items";
    public static final String  INTENT_FILTER       = ".page_content";

    private static final String CATEGORIES          = "categories";
    private static final String VIDEOS              = "videos";
    //=============================================================================================
    private static final String CONTENT             = XmlConst.makeFullName("response", "content");
    private static final String C_CATEGORY          = XmlConst.makeFullName("response", "content", "category");
    private static final String C_ITEMS             = XmlConst.makeFullName("response", "content", "items");



    /**
     * This private list is what the page sends under KEY_ITEMS; startElement creates it and
     * endElement clears it.
     */
    private ArrayList<ItemBase> mItems;
    private int mContentType;
    private int mParcelSize;
    private String mTitle;
    private String mCategoryId;

    //=============================================================================================
    public PageParserContent(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }

    //=============================================================================================
    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    //=============================================================================================
    @Override
    public void registerParser(SAXPageParser base) {
        super.registerParser(base);
        URL url = base.getUrl();
        base.addXmlHandler(CONTENT, this);
        // The start handler only copies the category id. Returning null gives no end handler for
        // that element.
        base.addXmlHandler( C_CATEGORY, new SAXParserSpb.XMLStartHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attributes) {
                    mCategoryId=attributes.getValue("id");
                    return null;
            }
        });
        // All three item parsers watch the same items path, so one items block can mix categories,
        // channels and videos.
        new ItemParserCategory(url, C_ITEMS, this).registerParser(base);
        new ItemParserChannel(url, C_ITEMS, this).registerParser(base);
        new ItemParserVodVideo(url, C_ITEMS, this).registerParser(base);
    }

    //=============================================================================================

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        super.startElement(attr);
        mTitle = attr.getValue("title");
        mItems = new ArrayList<>(16);
        // The id is reset to empty, so a content element without a category child sends "" as its
        // page id.
        mCategoryId = "";

        String type = attr.getValue("type");
        // Mapping: a missing or empty type, "categories" or any unknown value gives 0, and
        // "videos" gives 2. The value 1 is set only by onNewCategory.
        if (TextUtils.isEmpty(type))        mContentType = 0;
        else if (TextUtils.equals(type, CATEGORIES))    mContentType = 0;
        else if (TextUtils.equals(type, VIDEOS))        mContentType = 2;
        else mContentType = 0;
        return this;
    }

    @Override
    public void endElement(String value) throws SAXException {
        super.endElement(value);
        Bundle page = new Bundle();
        page.putString(KEY_TITLE, mTitle);

        // The page itself is described as a MarketCategory built from the response url, the title,
        // the category id and the type worked out during parsing.
        MarketCategory parent = new MarketCategory(mUrl, mTitle, "", null, mCategoryId, mContentType);
        page.putParcelable(KEY_CATEGORY, parent);
        page.putParcelableArrayList(KEY_ITEMS, mItems);
        // Even an empty id counts as present, so sendPage does not replace it with the url tail.
        page.putString(KEY_PAGE_ID, mCategoryId);

        sendPage(page);
        mItems = null;
    }

    //=============================================================================================
    @Override
    public void onNewCategory(MarketCategory category) {
        addItem(category);
        // A child category of type 2 switches the page to type 1. For example, content
        // type="categories" (0) holding such a category ends as 1, and later categories do not
        // change it back.
        if (category.mContentType == 2)
            mContentType = 1;
    }

    @Override
    public void onNewContent(MarketChannel content) {
        addItem(content);
    }

    @Override
    public void onNewVodVideo(VodVideo item) {
        addItem(item);
    }
    //=============================================================================================

}
