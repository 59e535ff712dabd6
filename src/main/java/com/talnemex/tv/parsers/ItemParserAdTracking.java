/*
 * Turns each tracking element into an AdTracking object. Its event comes from the event attribute
 * and its data from the element body, and each object is passed to a listener as the element
 * closes.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parcelables.AdTracking;
import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.utils.SAXParserSpb.XMLEndHandler;
import com.talnemex.utils.SAXParserSpb.XMLHandler;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserAdTracking extends ItemParserBase {
	
    /**
     * The event name is not restricted to a fixed set: any value of the event
     * attribute of the Tracking XML-tag is accepted.
     */
	private static final String TRACKING = XmlConst.makeFullName("tracking");
    private static final String EVENT = "event";

	private AdTracking mAdTracking;
	private final OnNewAdTrackingListener mListener;

	public ItemParserAdTracking(URL baseUrl, String baseXml, OnNewAdTrackingListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml + TRACKING, new XMLHandler() {

			@Override
			public XMLEndHandler startElement(Attributes atts) {
                // The event attribute must be present. It is lower-cased, so "Start" and "start"
                // give the same event.
                String trackingEvent = atts.getValue(EVENT).toLowerCase();
                mAdTracking = new AdTracking(trackingEvent);
				return this;
			}

			@Override
			public void endElement(String body) throws SAXException {
				// The body is set only at the close. The object is then handed off and cleared, so
				// each tracking element yields a separate object.
				mAdTracking.mData = body;
				mListener.onNewADTracking(mAdTracking);
				mAdTracking = null;
			}

		});
	}

	public interface OnNewAdTrackingListener {
		public void onNewADTracking(AdTracking item);
	}

}
