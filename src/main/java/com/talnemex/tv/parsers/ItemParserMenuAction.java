/*
 * Extends the action parsing inherited from ItemParserAdAction with a name child and reports the
 * combined result as a MenuAction. registerParser keeps the parent's registration and adds a
 * handler for the action's name element, which stores its text in mName.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MenuAction;
import com.talnemex.utils.SAXParserSpb;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserMenuAction extends ItemParserAdAction {

	private static final String A_NAME  = XmlConst.makeFullName("action", "name");

	private final OnNewMenuActionListener mListener;
	private String mName;

	public static interface OnNewMenuActionListener {
		public void onNewMenuActionListener(MenuAction action);
	}

	public ItemParserMenuAction(URL baseUrl, String baseXml, OnNewMenuActionListener listener) {
		// null is passed as the parent's third argument, and results go out through mListener
		// instead.
		super(baseUrl, baseXml, null);

		mListener = listener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		super.registerParser(base);
		base.addXmlHandler(mBaseXml + A_NAME, new SAXParserSpb.XMLHandler() {

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}

			@Override
			public void endElement(String str) throws SAXException {
				mName = str;
			}
		});
	}

	@Override
	public void endElement(String str) throws SAXException {
		// Fires only when the parent's handling produced an action; mAction is cleared afterwards
		// so each action is reported once.
		if (mAction != null) {
			MenuAction ma = new MenuAction(mAction);
			ma.mName = mName;
			mListener.onNewMenuActionListener(ma);
			mAction = null;
		}
	}
}
