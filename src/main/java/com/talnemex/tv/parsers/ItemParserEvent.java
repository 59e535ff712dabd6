/*
 * Turns each event element into an Event made of a condition type, a condition and an Action, and
 * passes it to the listener. startElement classifies the type and action attributes and stores the
 * results in fields. endElement fills a missing condition from the element text, publishes the
 * Event and clears the fields, so one event element must close before the next starts.
 */
package com.talnemex.tv.parsers;

import android.text.TextUtils;

import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parcelables.Event;
import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserEvent extends ItemParserBase implements SAXParserSpb.XMLHandler {

	private static final String EVENT = XmlConst.makeFullName("event");

	private static final String TYPE = "type";
	private static final String ACTION = "action";
	private static final String AFTER = "after";

	private static final String EVENT_TYPE_URL_PATTERN = "url_pattern";
	private static final String EVENT_TYPE_LIFECYCLE_ON_RESUME = "on_resume";
	private static final String EVENT_TYPE_LIFECYCLE_ON_CLOSE = "on_button_close";

	private static final String ACTION_TYPE_LINK = "link";
	private static final String ACTION_TYPE_EXIT = "exit";
	private static final String ACTION_TYPE_REQUEST_PARENT = "request_parent";

	private final OnNewEventListener mEventListener;
	/**
	 * URL used by the request_parent and exit actions; it falls back to the base URL when the
	 * constructor gets null.
	 */
	private final String mParentUrl;

	private Action mAction;
	private String mCondition;
	private int mConditionType;

	public interface OnNewEventListener {
		public void onNewEvent(Event event);
	}

	public ItemParserEvent(URL baseUrl, String baseXml, String parentUrl, OnNewEventListener eventListener) {
		super(baseUrl, baseXml);
		mEventListener = eventListener;
		if (null == parentUrl) {
			mParentUrl = mBaseUrl.toString();
		}
		else {
			mParentUrl = parentUrl;
		}
	}

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml + EVENT, this);
	}

	@Override
	public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
		int conditionType;
		String condition;

		// The type is compared lower-cased, so URL_PATTERN and url_pattern match alike.
		String type = attr.getValue(TYPE).toLowerCase();
		if (EVENT_TYPE_URL_PATTERN.equals(type)) {
			// A url_pattern event leaves the condition null so that endElement takes it from the
			// element text; lifecycle types (1) and unknown types (-1) keep the type name itself
			// as the condition.
			conditionType = 0;
			condition = null;
		}
		else if (EVENT_TYPE_LIFECYCLE_ON_CLOSE.equals(type) || EVENT_TYPE_LIFECYCLE_ON_RESUME.equals(type)) {
			conditionType = 1;
			condition = type;
		}
		else {
			conditionType = -1;
			condition = type;
		}

		Action action;
		String actionType = attr.getValue(ACTION).toLowerCase();
		// The after attribute gives the delay, with 0 as the Util.ParseInt fallback; for example,
		// after="5" gives 5.
		int delayInSeconds = Util.ParseInt(attr.getValue(AFTER), 0);
		if (ACTION_TYPE_LINK.equals(actionType)) {
			// link resolves its href against the base URL; request_parent uses the same code 6 but
			// targets mParentUrl.
			action = new Action(6, null, Util.ConvertUrl(mBaseUrl, attr.getValue("href")), delayInSeconds, 0);
		}
		else if (ACTION_TYPE_REQUEST_PARENT.equals(actionType)) {
			action = new Action(6, null, mParentUrl, delayInSeconds, 0);
		}
		else if (ACTION_TYPE_EXIT.equals(actionType)) {
			action = new Action(10, null, mParentUrl, delayInSeconds, 0);
		}
		else {
			// An unrecognised action keeps its lower-cased name and no URL, with code -1.
			action = new Action(-1, actionType, null, delayInSeconds, 0);
		}
		mConditionType = conditionType;
		mCondition = condition;
		mAction = action;
		return this;
	}

	@Override
	public void endElement(String str) throws SAXException {
		// Only an empty condition is filled in, so for on_resume the element text is ignored.
		if (TextUtils.isEmpty(mCondition)) {
			mCondition = str;
		}
		mEventListener.onNewEvent(new Event(mConditionType, mCondition, mAction));
		mCondition = null;
		mAction = null;
	}

}
