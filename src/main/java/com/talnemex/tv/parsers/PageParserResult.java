/*
 * Reads a result element's status and sends a page only when the status reports failure. The page
 * carries the reason text or, if there is none, the result's own text. The reason handler stores
 * its text in mMessage. Because a reason child closes before its result, endElement of the result
 * then finds that text ready.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.utils.SAXParserSpb;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserResult extends PageParserBase {

	/**
	 * Uses the same filter value as the message page parser, so failure pages reach the same
	 * receivers.
	 */
	public final static String INTENT_FILTER = ".page_message";
	public static final String KEY_INTENT_FILTER = "intentFilter";
	public final static String KEY_MESSAGE = "message";
	public final static String KEY_STATUS = "status";
	
	private static final String RESULT = "result";
	private static final String STATUS = "status";
	private static final String REASON = "reason";
	
	private final static String TRUE = "true";
	private final static String OK = "ok";

	private String mMessage = null;
	private boolean mStatusOk;

	public PageParserResult(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
		super(listener);
	}
	
	@Override
	public void registerParser(final SAXPageParser base) {
		base.addXmlHandler(RESULT, new SAXParserSpb.XMLHandler() {			
			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				// Status matching ignores case: true, TRUE, ok and OK all count as success, while
				// a missing or any other status counts as failure.
				String status = attr.getValue(STATUS) == null ? "" : attr.getValue(STATUS).toLowerCase();
				if (TRUE.equals(status)) {
					mStatusOk = true;
				} else if (OK.equals(status)) {
					mStatusOk = true;
				} else {
					mStatusOk = false;
				}
				return this;
			}
			
			@Override
			public void endElement(String text) throws SAXException {
				// only failed results are reported
				if (!mStatusOk) {
					Bundle bb = new Bundle();
					bb.putBoolean(KEY_STATUS, mStatusOk);
					if (TextUtils.isEmpty(mMessage)) {
						bb.putString(KEY_MESSAGE, text);						
					} else {
						bb.putString(KEY_MESSAGE, mMessage);
					}
					sendPage(bb);
				}
			}
		});
		base.addXmlHandler(REASON, new SAXParserSpb.XMLHandler() {
			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			@Override
			public void endElement(String text) throws SAXException {
				mMessage = text;
			}			
		});
	}

	@Override
	public String getIntentFilter() {
		return INTENT_FILTER;
	}
}
