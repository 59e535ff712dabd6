/*
 * Builds one MarketChannel per channel element of a SAX-parsed page and hands it to the content
 * listener when that element closes. registerParser attaches this object to the channel element
 * itself. It adds small anonymous handlers for the name, description, language, streams, bookmark
 * and videos children, plus child parsers for logos, screenshots, live previews, ratings and
 * subscriptions, which report back through the listener methods below. All of them write into the
 * shared mRes, so they only work between the channel's startElement, which creates it, and
 * endElement, which publishes it and sets it back to null.
 */
package com.talnemex.tv.parsers;

import com.talnemex.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.Image;
import com.talnemex.tv.market.items.LivePreview;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.items.Rating;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserChannel extends ItemParserBase implements ItemParserImage.OnNewImageListener, ItemParserSubscription.OnNewSubscriptionListener, ItemParserRating.OnNewRatingListener, ItemParserLivePreview.OnNewLivePreviewListener,
		SAXParserSpb.XMLHandler {

	/**
	 * Tag names passed to ItemParserImage; the same strings come back as the root argument of
	 * onNewImage and decide which list an image joins.
	 */
	private static final String LOGO = "logo";

	private static final String SCREENSHOT = "screenshot";

	private static final String CHANNEL = XmlConst.makeFullName("channel");
	private static final String CH_NAME = XmlConst.makeFullName("channel", "name");
	private static final String CH_DESCRIPTION = XmlConst.makeFullName("channel", "description");
	private static final String CH_LANGUAGE = XmlConst.makeFullName("channel", "language");
 	private static final String CH_SUBSCRIPTIONS = XmlConst.makeFullName("channel", "subscriptions");
	private static final String CH_STREAMS = XmlConst.makeFullName("channel", "streams");
	private static final String CH_SCREENSHOTS = XmlConst.makeFullName("channel", "screenshots");
	private static final String CH_BOOKMARK = XmlConst.makeFullName("channel", "bookmark");
	private static final String CH_VIDEOS = XmlConst.makeFullName("channel", "videos");

	/**
	 * Read once, when the class loads, from a boolean resource; when it is false no channel is
	 * ever marked locked.
	 */
	private static final boolean IS_LOCK_ENABLE = ApplicationBase.getInstance().getResources().getBoolean(R.bool.lock_icon_enable);

	private final OnNewContentListener mContListener;

	/**
	 * Channel under construction; null outside a channel element.
	 */
	private MarketChannel mRes;

	public interface OnNewContentListener {
		void onNewContent(MarketChannel item);
	}

	public ItemParserChannel(URL baseUrl, String baseXml, OnNewContentListener contListener) {
		super(baseUrl, baseXml);
		mContListener = contListener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml + CHANNEL, this);
		// Start-only handlers return null, so only attributes are read, and the href is resolved
		// against the base URL.
		base.addXmlHandler(mBaseXml +  CH_STREAMS, new SAXParserSpb.XMLStartHandler() {
			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				mRes.mStreamsHref = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
				return null;
			}
		});
		// Returning this makes the same handler receive the element's text in endElement.
		base.addXmlHandler(mBaseXml+ CH_NAME, new SAXParserSpb.XMLHandler() {
			@Override
			public void endElement(String str) throws SAXException {
				mRes.mName = str;
			}

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
		});
		base.addXmlHandler(mBaseXml+ CH_DESCRIPTION, new SAXParserSpb.XMLHandler() {
			@Override
			public void endElement(String str) throws SAXException {
				// The description is trimmed, while name and language are stored exactly as read.
				mRes.mDescription = str.trim();
			}

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
		});
		base.addXmlHandler(mBaseXml+ CH_LANGUAGE, new SAXParserSpb.XMLHandler() {
			@Override
			public void endElement(String str) throws SAXException {
				mRes.mLanguage = str;
			}

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				// The language id comes from the attribute, the display text from the element
				// body.
				mRes.mLangId = attr.getValue("id");
				return this;
			}
		});
		// A bookmark child element's href replaces the value taken from the channel's bookmark
		// attribute in startElement, because children are reported after the parent starts.
		base.addXmlHandler(mBaseXml + CH_BOOKMARK, new SAXParserSpb.XMLStartHandler() {
			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				mRes.mBookmark = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
				return null;
			}
		});
		base.addXmlHandler(mBaseXml + CH_VIDEOS, new SAXParserSpb.XMLStartHandler() {
			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				mRes.mVideosHref = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
				return null;
			}
		});
		// Logos are matched directly under the channel and screenshots under its screenshots
		// element; both feed onNewImage.
		String channelPath = mBaseXml + CHANNEL;
		new ItemParserImage(mBaseUrl, channelPath, LOGO, this).registerParser(base);
		new ItemParserImage(mBaseUrl, mBaseXml + CH_SCREENSHOTS, SCREENSHOT, this).registerParser(base);

		// Both live_preview and preview elements become LivePreview entries in the same list; they
		// differ only in how the refresh interval is set.
		new ItemParserLivePreview(mBaseUrl, channelPath, this).registerParser(base);
		new ItemParserLivePreviewFromPreview(mBaseUrl, channelPath, this).registerParser(base);
		new ItemParserRating(mBaseUrl, channelPath, this).registerParser(base);

		new ItemParserSubscription(mBaseUrl, mBaseXml + CH_SUBSCRIPTIONS, this).registerParser(base);
	}

//////////////////////////////////////////////////////////
//// Interface ItemParserSubscription.OnNewSubscriptionListener
//////////////////////////////////////////////////////////

	@Override
	public void OnNewSubscription(MarketSubscription subs) {
		// A null subscription is dropped rather than added to the list.
		if (subs != null) {
			mRes.mSubscriptions.add(subs);
		}
	}

//////////////////////////////////////////////////////////
//// Interface OnNewImageListener
//////////////////////////////////////////////////////////

	@Override
	public void onNewImage(String root, Image image) {
		// The match ignores case; a root other than logo or screenshot is ignored.
		if (LOGO.equalsIgnoreCase(root)) {
			mRes.mLogos.add(image);
		} else if (SCREENSHOT.equalsIgnoreCase(root)) {
			mRes.mScreenshots.add(image);
		}
	}

//////////////////////////////////////////////////////////
//// Interface OnNewLivePreviewListener
//////////////////////////////////////////////////////////

	@Override
	public void onNewLivePreview(LivePreview preview) {
		mRes.mPreviews.add(preview);
	}

//////////////////////////////////////////////////////////
//// Interface OnNewRatingListener
//////////////////////////////////////////////////////////

	@Override
	public void OnNewRating(Rating rating) {
		// A later rating element replaces an earlier one, so only one rating is kept.
		mRes.mRating = rating;
	}

//////////////////////////////////////////////////////////
//// Interface Handler
//////////////////////////////////////////////////////////

	@Override
	public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
		// A new channel for every element, so nothing carries over from the previous channel.
		mRes = new MarketChannel();

		String status = attr.getValue("status");

		mRes.mId = attr.getValue("id");

		// These flags are true only when the attribute reads true in any case; a missing attribute
		// gives false.
		mRes.mIsBookmarked = "true".equalsIgnoreCase(attr.getValue("bookmarked"));
		mRes.mIsFree = "true".equalsIgnoreCase(attr.getValue("free"));

		// Free if free="true" or status="free"; subscribed if status="subscribed" or
		// purchased="true".
		mRes.mIsFree = "true".equalsIgnoreCase(attr.getValue("free")) || "free".equalsIgnoreCase(status);
		mRes.mIsSubscribed = "subscribed".equalsIgnoreCase(status) || "true".equalsIgnoreCase(attr.getValue("purchased"));

		mRes.mHref = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
		mRes.mBookmark = Util.ConvertUrl(mBaseUrl, attr.getValue("bookmark"));
		// Starts empty and stays so unless a videos child element supplies an href.
		mRes.mVideosHref = "";

		// Locked only when the lock resource is on and the channel is neither free nor subscribed.
		// For example, status="subscribed" gives an unlocked channel even without free="true".
		mRes.mIsLocked = (!mRes.mIsFree & IS_LOCK_ENABLE & !mRes.mIsSubscribed);

		return this;
	}

//////////////////////////////////////////////////////////
//// Interface XMLHandler
//////////////////////////////////////////////////////////

	@Override
	public void endElement(String str) throws SAXException {
		// Previews are sorted with LivePreview.COMPARATOR_WIDTH_TIME before publishing, because
		// the two preview parsers append them in document order; mRes is then cleared until the
		// next channel starts.
		Collections.sort(mRes.mPreviews, LivePreview.COMPARATOR_WIDTH_TIME);
		mContListener.onNewContent(mRes);
		mRes = null;
	}
}
