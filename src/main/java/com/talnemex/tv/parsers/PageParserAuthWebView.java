/*
 * Collects a "webview" response element into a page Bundle and hands it to the listener through
 * sendPage. The page holds the element's title, its href resolved against the response url, and
 * the events found beneath it. registerParser hooks this object onto the webview path, and hooks
 * an ItemParserEvent onto the nested events path with this object as its listener, so each event
 * it reports arrives at onNewEvent. startElement must run before any onNewEvent, because it
 * creates the list that endElement stores and then clears.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parcelables.Event;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//*************************************************************************************************
public class PageParserAuthWebView extends PageParserBase implements SAXParserSpb.XMLHandler, ItemParserEvent.OnNewEventListener{

    //=============================================================================================
    public static final String  KEY_TITLE           ="title";
    public static final String  KEY_HREF            ="href";
    public static final String  KEY_EVENTS          ="items";
    private static final String TITLE               ="title";
    public static final String  INTENT_FILTER       =".handle_web_target";

    /**
     * R_EVENTS extends R_WEBVIEW by one segment, so events are only picked up inside a webview
     * element.
     */
    private static final String R_WEBVIEW =XmlConst.makeFullName("response", "webview");
    private static final String R_EVENTS  =XmlConst.makeFullName("response", "webview", "events");

    private final    String      mParentUrl;
    private ArrayList<Event>     mEvents;
    private Bundle               mPage;

    //=============================================================================================
    public PageParserAuthWebView(com.talnemex.baselib.parsers.OnPageRecievedListener listener, String parentUrl) {
        super(listener);
        mParentUrl = parentUrl;

    }
    //=============================================================================================
    @Override
    public void registerParser(SAXPageParser base) {
        // The base call sets mBaseUrl first; the ItemParserEvent built below and the href
        // resolution in startElement both read it.
        super.registerParser(base);
        base.addXmlHandler(R_WEBVIEW, this);
        new ItemParserEvent(mBaseUrl, R_EVENTS, mParentUrl, this).registerParser(base);
    }
    //=============================================================================================
    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }
    //=============================================================================================

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        mEvents     = new ArrayList<Event>(8);
        mPage       = new Bundle();

        // The title also serves as the page id, which stops sendPage from deriving an id from the
        // url.
        String title = attr.getValue(TITLE);
        mPage.putString(KEY_TITLE, title);
        mPage.putString(KEY_PAGE_ID, title);

        // A relative href is resolved against mBaseUrl, the response url stored during
        // registration.
        String url = Util.ConvertUrl(mBaseUrl, attr.getValue(KEY_HREF));
        mPage.putString(KEY_HREF, url);
        return this;
    }

    //=============================================================================================
    @Override
    public void endElement(String text) throws SAXException {
        mPage.putParcelableArrayList(KEY_EVENTS, mEvents);
        sendPage(mPage);

        // After the page is sent the fields are nulled, so the next webview element starts from a
        // fresh Bundle and list.
        mPage   = null;
        mEvents = null;
    }

    //=============================================================================================
    @Override
    public void onNewEvent(Event eventInfo) {
        mEvents.add(eventInfo);
    }
}
