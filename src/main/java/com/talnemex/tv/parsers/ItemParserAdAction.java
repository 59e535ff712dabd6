/*
 * Builds AdAction objects from action elements and hands each one to the listener when its element
 * closes. The action start creates mAction from the type, target and flag attributes. A second
 * handler resolves the text of each nested beacon against the base URL and appends it to mAction.
 * mAction is shared by the two handlers, so beacons have to sit inside an open action element, and
 * the field is cleared once the action has been delivered.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parcelables.AdAction;
import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The class is its own handler for the action element, so the start and end callbacks below share
 * mAction.
 */
public class ItemParserAdAction extends ItemParserBase implements SAXParserSpb.XMLHandler {

    public interface OnNewAdActionListener {
        public void onNewAdAction(AdAction action);
    }
    
	private static final String TYPE = "type";
	private static final String TARGET = "target";
	private static final String DEFAULT = "default";
	private static final String DEFAULT_BROWSER = "default_browser";

	private static final String TRUE = "true";

	private static final String TYPE_LINK = "LINK";
	private static final String TYPE_EMAIL = "EMAIL";
	private static final String TYPE_CALL = "CALL";
	private static final String TYPE_SWITCH_CHANNEL = "SWITCH_CHANNEL";
	private static final String TYPE_OPEN_MARKET = "OPEN_MARKET";
	private static final int TYPE_DEFAULT=0;

	private static final String A_ACTION = XmlConst.makeFullName("action");
	/**
	 * Path of the beacon elements nested in action/beacons, registered under the same base path.
	 */
	private static final String A_BEACON = XmlConst.makeFullName("action", "beacons", "beacon");
	       
	private final OnNewAdActionListener mListener;
	
	/**
	 * Holds the action being built between its start and end elements; null otherwise.
	 */
	protected AdAction mAction;

	public ItemParserAdAction(URL aBase, String aBaseXml, OnNewAdActionListener listener) {
		super(aBase, aBaseXml);
		mListener = listener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml+A_ACTION,this);
		// Returning itself from the start callback makes the parser deliver the beacon's text to
		// endElement.
		base.addXmlHandler(mBaseXml+A_BEACON, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			public void endElement(String aText)
					throws SAXException {
				// Beacons keep document order, and each one is resolved against the base URL.
				mAction.mBeacons.add(Util.ConvertUrl(mBaseUrl, aText));	
			}
		});
	}

	@Override
	public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
		String aActionId = attr.getValue(TARGET);
		// Uppercased, so "link" and "Link" both match TYPE_LINK.
		String aType = attr.getValue(TYPE).toUpperCase();
		int aTypeVal;
		// LINK and EMAIL targets are resolved against the base URL, while CALL, SWITCH_CHANNEL and
		// OPEN_MARKET keep the raw target. An unknown type gets code 0 like LINK but its target
		// stays unresolved.
		if (TYPE_LINK.equals(aType)) {
			aTypeVal = 0;
			aActionId = Util.ConvertUrl(mBaseUrl, aActionId);
		} else if (TYPE_EMAIL.equals(aType)) {
			aActionId = Util.ConvertUrl(mBaseUrl, aActionId);
			aTypeVal = 1;
		} else if (TYPE_CALL.equals(aType)) {
			aTypeVal = 2;
		} else if (TYPE_SWITCH_CHANNEL.equals(aType)) {
			aTypeVal = 3;
		} else if (TYPE_OPEN_MARKET.equals(aType)) {
			aTypeVal = 4;
		} else {
			aTypeVal = TYPE_DEFAULT;
		}
		// A flag is true only when its attribute is exactly lowercase "true"; "TRUE" or a missing
		// attribute gives false.
		mAction = new AdAction(aTypeVal, 
				aActionId,
				TRUE.equals(attr.getValue(DEFAULT)),
				TRUE.equals(attr.getValue(DEFAULT_BROWSER)));
		return this;
	}

	public void endElement(String aText) throws SAXException {
		// The listener gets the action with every beacon read before the closing tag.
		mListener.onNewAdAction(mAction);
		mAction = null;
	}


	
}
