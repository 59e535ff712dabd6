/*
 * Builds one AdVast per ad element from its id attribute and delegates the ad's inline content to
 * ItemParserAdInLine, registered at the same ad path. The inline result is attached through
 * onNewInLine, and the complete AdVast goes to the listener when the ad element closes.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdVast;
import com.talnemex.tv.market.items.AdVastInLine;
import com.talnemex.tv.parsers.ItemParserAdInLine.OnNewInLineListener;
import com.talnemex.utils.SAXParserSpb.XMLEndHandler;
import com.talnemex.utils.SAXParserSpb.XMLHandler;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserAdVast extends ItemParserBase implements OnNewInLineListener {

	private static final String AD = XmlConst.makeFullName("ad");
	private static final String ID = "id";
	
	private AdVast mAdVast;
	private final OnNewAdVastListener mListener;

	public ItemParserAdVast(URL baseUrl, String baseXml, OnNewAdVastListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		// Start of Vast <Ad> tag
		base.addXmlHandler(mBaseXml + AD, new XMLHandler() {

			@Override
			public XMLEndHandler startElement(Attributes atts) {
				mAdVast = new AdVast(atts.getValue(ID));
				return this;
			}

			@Override
			public void endElement(String body) throws SAXException {
				mListener.onNewAdVast(mAdVast);
				mAdVast = null;
			}

		});

		// The inline parser is rooted at the ad path, so inline elements are expected inside an ad
		// element.
		new ItemParserAdInLine(mBaseUrl, mBaseXml + AD, this).registerParser(base);
	}

	@Override
	public void onNewInLine(AdVastInLine item) {
		// Relies on mAdVast being set by the ad start handler; a second inline in one ad replaces
		// the first.
		mAdVast.mInLine = item;
	}

	public interface OnNewAdVastListener {
		public void onNewAdVast(AdVast item);
	}

}
