/*
 * Parses image elements named by mTagName under a given path into Image objects and reports each
 * one to the listener together with that tag name. The href and width attributes are read at
 * start; non-empty element text replaces the href at end.
 */
package com.talnemex.tv.parsers;

import android.text.TextUtils;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.tv.market.items.Image;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserImage extends ItemParserBase implements SAXParserSpb.XMLHandler {

	private final OnNewImageListener mListener;
	private final String mTagName;

	private String mHref;
	private int mWidth;


	public static interface OnNewImageListener {
		public void onNewImage(String tagName, Image image);
	}

	public ItemParserImage(URL baseUrl, String baseXml, String tagName, OnNewImageListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
		mTagName = tagName;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		// The path is the base path plus a slash and the tag, for example the channel path
		// followed by /logo.
		base.addXmlHandler(mBaseXml + "/" + mTagName, this);
	}

	@Override
	public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
		mHref = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
		// Width defaults to 0 when the attribute is missing.
		mWidth = Util.ParseInt(attr.getValue("width"),0);

		return this;
	}

	@Override
	public void endElement(String str) throws SAXException {
		if(!TextUtils.isEmpty(str)) {
			mHref = Util.ConvertUrl(mBaseUrl, str);
		}
		mListener.onNewImage(mTagName, new Image(mHref, mWidth));
	}
}
