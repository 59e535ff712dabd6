/*
 * Collects tracking elements under the base path into AdVastTrackingEvent objects for a listener.
 * The start callback builds the event from the event attribute and holds it in mEvent. The end
 * callback resolves the element text against the base URL as the event's URL, reports the event
 * and clears the field.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdVastTrackingEvent;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For parsing ad tracking events
 */
public class ItemParserTrackingEvent extends ItemParserBase {

    public static interface OnNewTrackingEventListener {
        public void onNewTrackingEvent(AdVastTrackingEvent event);
    }

    private static final String EVENT = "event";

    private final OnNewTrackingEventListener mListener;
    private AdVastTrackingEvent mEvent;

    private static final String TRACKING = XmlConst.makeFullName("tracking");

    public ItemParserTrackingEvent(final URL baseUrl, final String baseXml, final OnNewTrackingEventListener listener) {
        super(baseUrl, baseXml);
        mListener = listener;
    }

    public void registerParser(final SAXPageParser base) {

        base.addXmlHandler(mBaseXml + TRACKING, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // The constructor receives the raw attribute text; the numeric event code it sets
                // is read back in endElement.
                mEvent = new AdVastTrackingEvent(attr.getValue(EVENT));
                return this;
            }

            public void endElement(String body) throws SAXException {
                // unknown event types are skipped
                if (mEvent.mEvent != -4) {
                    // Events whose code is -4 skip both URL resolution and the listener, yet
                    // mEvent is still cleared below.
                    mEvent.mUrl = Util.ConvertUrl(mBaseUrl, body);
                    mListener.onNewTrackingEvent(mEvent);
                }
                mEvent = null;
            }
        });
    }

}
