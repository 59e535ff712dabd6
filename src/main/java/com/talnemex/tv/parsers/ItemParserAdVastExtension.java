/*
 * Parses VAST extension elements. For each one it gathers nested tracking events into a new list
 * and gives that list to the listener when the extension closes. It also reports skip delays in
 * milliseconds through the same listener. The extension start handler registers further handlers
 * on the shared SAXPageParser depending on the lower-cased type attribute, so which child tags are
 * understood is decided during parsing. onNewTrackingEvent appends into the list created at the
 * extension start.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdVastTrackingEvent;
import com.talnemex.tv.parsers.ItemParserTrackingEvent.OnNewTrackingEventListener;
import com.talnemex.utils.SAXParserSpb.XMLEndHandler;
import com.talnemex.utils.SAXParserSpb.XMLHandler;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserAdVastExtension extends ItemParserBase implements OnNewTrackingEventListener {

	private static final String EXTENSION = XmlConst.makeFullName("extension");
	private static final String TYPE = "type";
    private static final String CUSTOM_TRACKING = "customtracking";

    /**
     * Skip offset settings
     */
    private static final String SKIPOFFSET = "skipoffset";
    /**
     * Skip settings arrive in two shapes: a skipafterseconds element directly under the base path,
     * and a skipmode element with a skipoffset attribute inside an extension's rules.
     */
    private static final String SKIP_AFTER_SECONDS = XmlConst.makeFullName("skipafterseconds");
    private static final String SPB_TV_ADS = "spbtvads";
    private static final String SKIP_MODE = XmlConst.makeFullName("extension", "rules", "skipmode");

	private List<AdVastTrackingEvent> mTrackingEvents;
	private final OnNewAdVastExtensionListener mListener;

	public ItemParserAdVastExtension(URL baseUrl, String baseXml, OnNewAdVastExtensionListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml + EXTENSION, new XMLHandler() {

			@Override
			public XMLEndHandler startElement(Attributes atts) {
				// A missing type attribute leaves type null, so it matches no kind. Matching is done
				// on the lower-cased value.
				final String rawType = atts.getValue(TYPE);
				final String type = rawType != null ? rawType.toLowerCase() : null;
				// A fresh list is made for every extension whatever its type, so an extension
				// without tracking events still delivers an empty list.
				mTrackingEvents = new ArrayList<AdVastTrackingEvent>();
				if (CUSTOM_TRACKING.equals(type)) {
					/**
					 * Tracking tags inside a custom tracking extension
					 * are parsed like regular tracking events
					 */
					new ItemParserTrackingEvent(mBaseUrl, mBaseXml + EXTENSION, ItemParserAdVastExtension.this).registerParser(base);
				}
                // Parsing of skip buttn mode
                if (SPB_TV_ADS.equals(type)) {
                    base.addXmlHandler(mBaseXml + SKIP_MODE, new XMLHandler() {
                        @Override
                        public XMLEndHandler startElement(Attributes atts) {
                            // skipoffset goes through Util.parseDuration, with -1 passed as the
                            // default.
                            mListener.onSkipAfterMillis(Util.parseDuration(atts.getValue(SKIPOFFSET), -1));
                            return this;
                        }

                        @Override
                        public void endElement(String body) throws SAXException {

                        }
                    });
                }
				return this;
			}

			@Override
			public void endElement(String body) throws SAXException {
				mListener.onNewAdVastExtension(mTrackingEvents);
				// Cleared after delivery; onNewTrackingEvent needs an extension to be open.
				mTrackingEvents = null;
			}

		});
		//Parsing of skip buttn mode
        base.addXmlHandler(mBaseXml + SKIP_AFTER_SECONDS, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                return this;
            }

            @Override
            public void endElement(String body) throws SAXException {
                // A body in whole seconds is scaled to milliseconds, so "5" gives 5000. An
                // unparsable body gives the -1 default times 1000, which is -1000.
                mListener.onSkipAfterMillis(Util.ParseInt(body, -1) * 1000);
            }
        });
	}

	@Override
	public void onNewTrackingEvent(AdVastTrackingEvent item) {
		mTrackingEvents.add(item);
	}

	public interface OnNewAdVastExtensionListener {
		public void onNewAdVastExtension(List<AdVastTrackingEvent> items);
        public void onSkipAfterMillis(int delay);
	}

}
