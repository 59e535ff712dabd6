/*
 * Reports a LivePreview for every live_preview element under the base path as soon as the element
 * starts, reading only its attributes. No end handler is returned, so the element text is never
 * used.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.LivePreview;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;

public class ItemParserLivePreview extends ItemParserBase implements SAXParserSpb.XMLStartHandler {

	private static final String LIVE_PREVIEW = XmlConst.makeFullName("live_preview");
	private static final String UPDATE_TIME = "update_time";

	private static final int DEFAULT_UPDATE_TIME_S = 5;
	/**
	 * Width used when the width attribute is absent.
	 */
	private static final int DEFAULT_WIDTH = 0;

	public static interface OnNewLivePreviewListener {
		public void onNewLivePreview(LivePreview result);
	}

	private final OnNewLivePreviewListener mListener;

	public ItemParserLivePreview(URL baseUrl, String baseXml, OnNewLivePreviewListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml + LIVE_PREVIEW, this);
	}

	@Override
	public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
		String href = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
		int w = Util.ParseInt(attr.getValue("width"), DEFAULT_WIDTH);
		// update_time is given in seconds and converted to milliseconds: update_time="3" gives
		// 3000, and a missing value gives 5 and so 5000.
		int ut = Util.ParseInt(attr.getValue(UPDATE_TIME), DEFAULT_UPDATE_TIME_S);
		mListener.onNewLivePreview(new LivePreview(href, w, ut*1000));
		return null;
	}

}
