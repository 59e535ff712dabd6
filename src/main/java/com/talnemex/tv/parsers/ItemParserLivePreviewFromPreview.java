/*
 * Maps preview elements to LivePreview objects for the same listener type as
 * ItemParserLivePreview, so in the channel parser both element kinds end up in one list; only href
 * and width are read.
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

public class ItemParserLivePreviewFromPreview extends ItemParserBase implements SAXParserSpb.XMLStartHandler {

	private static final String PREVIEW = XmlConst.makeFullName("preview");

	/**
	 * Fixed refresh interval in milliseconds for every preview, whereas a live_preview without
	 * update_time gets 5000.
	 */
	private static final int DEFAULT_UPDATE_TIME_MS = 10000;
	private static final int DEFAULT_WIDTH = 0;

	private final ItemParserLivePreview.OnNewLivePreviewListener mListener;

	public ItemParserLivePreviewFromPreview(URL baseUrl, String baseXml, ItemParserLivePreview.OnNewLivePreviewListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml + PREVIEW, this);
	}

	@Override
	public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
		String href = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
		int w = Util.ParseInt(attr.getValue("width"), DEFAULT_WIDTH);
		mListener.onNewLivePreview(new LivePreview(href, w, DEFAULT_UPDATE_TIME_MS));
		return null;
	}

}
