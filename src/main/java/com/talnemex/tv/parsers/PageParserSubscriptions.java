/*
 * Builds the subscriptions page: a title, description and promotional text, an optional video, and
 * the list of subscriptions, all sent as one Bundle when subscriptions_page closes. The page
 * element's start handler creates the subscription list and reads the title. Nested handlers take
 * the description and promotion from element text. An ItemParserVodVideo stores the video, and an
 * ItemParserSubscription appends subscriptions. endElement sends what was gathered inside the page
 * element, then clears the fields for the next document.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parsers.OnPageRecievedListener;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.utils.SAXParserSpb;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserSubscriptions extends PageParserBase
        implements SAXParserSpb.XMLHandler, ItemParserSubscription.OnNewSubscriptionListener, ItemParserVodVideo.OnNewVodVideoListener {

    public static final String INTENT_FILTER = ".page_subscriptions";

    public static final String KEY_TITLE = "title";

    public static final String KEY_ITEMS = "items";
    public static final String KEY_VIDEO = "video";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_PROMOTION = "promo_description";
    public static final String KEY_CHANNELS_LIST = "channels_description";

    public static final String PAGE_ID = "Subscriptions page";

    private static final String TITLE = "title";

    private static final String SUBSCRIPTIONS_PAGE = XmlConst.makeFullName("response", "subscriptions_page");
    private static final String S_SUBSCRIPTIONS = XmlConst.makeFullName("response", "subscriptions_page", "subscriptions");
    private static final String S_DESCRIPTION = XmlConst.makeFullName("response", "subscriptions_page", "description");
    private static final String S_PROMOTION = XmlConst.makeFullName("response", "subscriptions_page", "promo_description");
    /**
     * Same path as SUBSCRIPTIONS_PAGE, so the video parser is handed the page element itself.
     */
    private static final String S_VIDEO = XmlConst.makeFullName("response", "subscriptions_page");

    //Variables, used in parsing

    //title of the page
    private String mTitle;

    private ArrayList<MarketSubscription> mSubscriptions;
    private String mDescription;
    private String mPromotion;
    private VodVideo mVideo;

    public PageParserSubscriptions(final OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        super.registerParser(base);

        //page parsing handler
        base.addXmlHandler(SUBSCRIPTIONS_PAGE, this);

        //description parsing handler
        base.addXmlHandler(S_DESCRIPTION, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                // Returning this makes the parser call endElement with the element's text, which
                // is where the value is stored.
                return this;
            }

            @Override
            public void endElement(String text) throws SAXException {
                mDescription = text;
            }
        });

        // Same pattern as the description handler, storing the promo_description text in
        // mPromotion.
        base.addXmlHandler(S_PROMOTION, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                return this;
            }

            @Override
            public void endElement(String text) throws SAXException {
                mPromotion = text;
            }
        });

        //video parsing handler
        new ItemParserVodVideo(base.getUrl(), S_VIDEO, this).registerParser(base);

        //subscriptions parsing handler
        new ItemParserSubscription(base.getUrl(), S_SUBSCRIPTIONS, this).registerParser(base);
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
        //create new list for the subscriptions
        mSubscriptions = new ArrayList<MarketSubscription>();

        //reading title
        mTitle = attr.getValue(TITLE);

        // Returning this makes the parser call endElement when subscriptions_page closes, and that
        // call sends the page.
        return this;
    }

    @Override
    public void endElement(String text) throws SAXException {
        //send parsed page to the activity
        final Bundle page = new Bundle();
        // Fields whose elements never appeared go in as null. For example, a page without
        // promo_description sends a null KEY_PROMOTION.
        page.putString(KEY_DESCRIPTION, mDescription);
        page.putString(KEY_PROMOTION, mPromotion);
        page.putString(KEY_TITLE, mTitle);
        page.putParcelable(KEY_VIDEO, mVideo);
        page.putParcelableArrayList(KEY_ITEMS, mSubscriptions);
        page.putString("pageId", PAGE_ID);
        sendPage(page);

        //clear variables used in parsing
        mVideo = null;
        mSubscriptions = null;
        mDescription = null;
        mPromotion = null;
        mTitle = null;
    }

    @Override
    public void OnNewSubscription(final MarketSubscription subs) {
        // Relies on the page element's startElement having created mSubscriptions.
        mSubscriptions.add(subs);
    }

    @Override
    public void onNewVodVideo(final VodVideo item) {
        // Only one video is kept, and a later callback replaces the earlier one.
        mVideo = item;
    }
}
