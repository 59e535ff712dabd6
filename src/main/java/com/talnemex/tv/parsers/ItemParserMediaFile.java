/*
 * Reads mediafile elements under the base path into AdVastMediaFile objects. The start handler
 * creates mMedia from the bitrate, width, height, type and delivery attributes. The end handler
 * sets its URL from the element text, hands it to the listener and clears it, so mMedia is
 * non-null only between one element's start and end.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdVastMediaFile;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserMediaFile extends ItemParserBase{

	private static final String MEDIA_FILE = XmlConst.makeFullName("mediafile");

	private static final String BITRATE = "bitrate";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String DELIVERY = "delivery";
	private static final String TYPE = "type";

	private static final int    DEFAULT_BITRATE = 0;
	private static final int    DEFAULT_WIDTH = 0;
	private static final int    DEFAULT_HEIGHT = 0;

	private final OnNewMediaFileListener mListener;
	private AdVastMediaFile              mMedia;

	public static interface OnNewMediaFileListener {
		public void onNewMediaFile(AdVastMediaFile media);
	}


	public ItemParserMediaFile(URL baseUrl, String baseXml, OnNewMediaFileListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
	}

///////////////////////////////////////////////////////////////////////////////
//// implements ItemParserBase
///////////////////////////////////////////////////////////////////////////////

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml + MEDIA_FILE, new SAXParserSpb.XMLHandler() {

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				// The numeric attributes fall back to 0 when absent; type and delivery are passed
				// through as read and are null when absent.
				int bitr = Util.ParseInt(attr.getValue(BITRATE), DEFAULT_BITRATE);
				int w = Util.ParseInt(attr.getValue(WIDTH), DEFAULT_WIDTH);
				int h = Util.ParseInt(attr.getValue(HEIGHT), DEFAULT_HEIGHT);

				mMedia = new AdVastMediaFile(bitr, w, h, attr.getValue(TYPE), attr.getValue(DELIVERY));

				return this;
			}

			@Override
			public void endElement(String str) throws SAXException {
				// The media URL is the element body resolved against the base URL, not an
				// attribute.
				mMedia.mUrl = Util.ConvertUrl(mBaseUrl, str);
				mListener.onNewMediaFile(mMedia);
				mMedia = null;
			}
		});
	}


}
