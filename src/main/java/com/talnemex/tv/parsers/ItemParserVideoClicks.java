/*
 * Resolves the text of clicktracking and clickthrough elements under the base path against the
 * base URL, and passes each result to one of two listeners. The two handlers hold no state, so
 * elements of either kind may repeat, and each occurrence produces its own callback.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For parsing video click-through and click-tracking urls
 */
public class ItemParserVideoClicks extends ItemParserBase {

    public static interface OnNewVideoClickListener {
        public void onNewVideoClick(String url);
    }

    public static interface OnNewClickBeaconListener {
        public void onNewClickBeacon(String url);
    }

    /**
     * Neither listener is null-checked, so both must be supplied whenever the matching elements
     * can occur.
     */
    private final OnNewVideoClickListener mListenerVC;
    private final OnNewClickBeaconListener mListenerCB;

    private static final String CLICK_THROUTH = XmlConst.makeFullName("clickthrough"), //
            CLICK_TRACKING = XmlConst.makeFullName("clicktracking");

    public ItemParserVideoClicks(final URL baseUrl, final String baseXml, final OnNewVideoClickListener listenerVC,
            final OnNewClickBeaconListener listenCB) {
        super(baseUrl, baseXml);
        mListenerVC = listenerVC;
        mListenerCB = listenCB;
    }

    public void registerParser(final SAXPageParser base) {
        // Click-tracking URLs go to the beacon listener.
        base.addXmlHandler(mBaseXml + CLICK_TRACKING, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                return this;
            }

            public void endElement(String body) throws SAXException {
                String aUrl = Util.ConvertUrl(mBaseUrl, body);
                mListenerCB.onNewClickBeacon(aUrl);
            }
        });

        // Click-through URLs go to the video click listener.
        base.addXmlHandler(mBaseXml + CLICK_THROUTH, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                return this;
            }

            public void endElement(String body) throws SAXException {
                String aUrl = Util.ConvertUrl(mBaseUrl, body);
                mListenerVC.onNewVideoClick(aUrl);
            }
        });
    }
}
