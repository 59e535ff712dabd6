/*
 * Parses a video category page into a capped list of videos plus the category's title and id, sent
 * as one Bundle when the videos element closes. The start and end of that element are chained to
 * PageParserItemsBase through super calls. ItemParserVodVideo reports each video to addItem, and a
 * separate handler records the category id from its attribute. endElement wraps the title, id and
 * page URL in a MarketCategory, so the receiver gets a parent item for the list.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parsers.OnPageRecievedListener;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.utils.SAXParserSpb;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserVideos extends PageParserItemsBase
        implements SAXParserSpb.XMLHandler, ItemParserVodVideo.OnNewVodVideoListener {

    public static final String INTENT_FILTER = ".page_videos";

    public static final String KEY_INTENT_FILTER = "intentFilter";
    public static final String KEY_TITLE = "title";
    public static final String KEY_CATEGORY_ID = "catId";
    public static final String KEY_ITEMS = "items";
    public static final String KEY_CATEGORY = "category";

    private static final String VIDEOS = XmlConst.makeFullName("response", "videos");
    private static final String V_ITEMS = XmlConst.makeFullName("response", "videos", "items");
    private static final String V_CATEGORY = XmlConst.makeFullName("response", "videos", "category");

    private static final String TITLE = "title";

    //Variables, used in parsing

    //id of the current category
    private String mCategoryId;

    //url of this page (needed to create the category item)
    private String mUrl;

    //page title
    private String mTitle;

    public PageParserVideos(final OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        super.registerParser(base);

        // Kept as a string because endElement builds the MarketCategory from it.
        mUrl = base.getUrlString();

        //page parsing handler
        base.addXmlHandler(VIDEOS, this);

        //item parsing handler
        new ItemParserVodVideo(base.getUrl(), V_ITEMS, this).registerParser(base);

        //category parsing handler
        base.addXmlHandler(V_CATEGORY, new SAXParserSpb.XMLStartHandler() {

            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                //reading category id
                mCategoryId = attr.getValue("id");

                //do not handle end of category element
                return null;
            }
        });
    }


    @Override
    public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
        super.startElement(attr);

        mTitle = attr.getValue(TITLE);

        // Returning this makes the parser call endElement when the videos element closes.
        return this;
    }

    @Override
    protected boolean addItem(final ItemBase item) {
        // Limit the number of videos in the list
        if (mItems.size() > 150) {
            return false;
        }

        return super.addItem(item);
    }

    @Override
    public void endElement(String text) throws SAXException {
        // Runs the base class's end handling before this page Bundle is assembled.
        super.endElement(text);

        final Bundle page = new Bundle();
        page.putString(KEY_TITLE, mTitle);

        // The category id doubles as the page id, and it is null when no category element was
        // seen.
        page.putString("pageId", mCategoryId);
        page.putString(KEY_CATEGORY_ID, mCategoryId);

        //construct item, that contains all the items description
        final ItemBase parent = new MarketCategory(mUrl, mTitle, "", null, mCategoryId, 2);
        page.putParcelable(KEY_CATEGORY, parent);

        //send parsed page to the activity
        sendPage(page);
    }

    @Override
    public void onNewVodVideo(final VodVideo item) {
        // The boolean result is ignored, so videos over the cap are dropped without notice.
        addItem(item);
    }
}
