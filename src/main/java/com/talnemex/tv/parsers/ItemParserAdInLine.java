/*
 * Collects one AdVastInLine per inline or wrapper element and gives it to the listener when that
 * element closes. mInLine is the shared target: a start handler creates it with a 3000 ms default
 * duration, and the handlers for the child elements fill it. Media files, tracking events,
 * extensions and video clicks are parsed by nested parsers that call back into the listener
 * methods here. The inline end also turns the skipoffset attribute into milliseconds. With an
 * empty base path no start or end handlers are registered: one object is made at registration,
 * filled by the child handlers and read through getInLine.
 */
package com.talnemex.tv.parsers;

import android.text.TextUtils;
import android.text.format.Time;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdVastInLine;
import com.talnemex.tv.market.items.AdVastMediaFile;
import com.talnemex.tv.market.items.AdVastTrackingEvent;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * These listener interfaces let each nested parser write into whichever mInLine is current.
 */
public class ItemParserAdInLine extends ItemParserBase 
	implements 	ItemParserMediaFile.OnNewMediaFileListener, 
				ItemParserTrackingEvent.OnNewTrackingEventListener, 
				ItemParserAdVastExtension.OnNewAdVastExtensionListener,
				ItemParserVideoClicks.OnNewVideoClickListener,
				ItemParserVideoClicks.OnNewClickBeaconListener{

    private static final String INLINE = XmlConst.makeFullName("inline");
    private static final String VERSION = "version";
    /**
     * Attribute of the inline element holding either a percentage such as "25%" or a duration
     * string.
     */
    private static final String SKIPOFFSET = "skipoffset";
    
    private static final String I_ADSYSTEM = XmlConst.makeFullName("adsystem");
    private static final String I_MEDIAFILES = XmlConst.makeFullName("creatives", "creative", "linear", "mediafiles");
    private static final String I_DURATION = XmlConst.makeFullName("creatives", "creative", "linear", "duration");
    private static final String I_ERROR = XmlConst.makeFullName("error");
    private static final String I_IMPRESSION = XmlConst.makeFullName("impression");
    private static final String I_TRACKINGEVENTS = XmlConst.makeFullName("creatives", "creative", "linear", "trackingevents");
    private static final String I_ADTITLE = XmlConst.makeFullName("adtitle");
    private static final String I_EXTENSIONS = XmlConst.makeFullName("extensions");
    private static final String I_VIDEOCLICKS = XmlConst.makeFullName("creatives", "creative", "linear", "videoclicks");
    
    private static final String WRAPPER = XmlConst.makeFullName("wrapper");
    private static final String W_VAST_AD_TAG_URI = XmlConst.makeFullName("vastadtaguri");
    private static final String W_VAST_AD_TAG_URL = XmlConst.makeFullName("vastadtagurl");
    
    public interface OnNewInLineListener {
		void onNewInLine(AdVastInLine aInLine);
	}

    /**
     * Milliseconds used until a duration element is parsed.
     */
    private static final int DEFAULT_DURATION=3000;
    
    private final OnNewInLineListener mListener;
    /**
     * The ad being filled; with a non-empty base path it is null outside an inline or wrapper
     * element.
     */
    private AdVastInLine mInLine;
    private final Time mTime;
    /**
     * Holds the raw skipoffset from the latest inline start until the matching end resolves it.
     */
    private String mSkipOffset;
    
	public ItemParserAdInLine(URL aBase, String aBaseXml, OnNewInLineListener listener) {
		super(aBase, aBaseXml);
		mListener = listener;
		mTime = new Time("UTC");
	}

	@Override
	@SuppressWarnings("deprecation")	
	public void registerParser(SAXPageParser base) {
		// <inline>
		final String aBaseInLine = mBaseXml+INLINE;
		
		if (TextUtils.isEmpty(mBaseXml)) {
			// No enclosing inline/wrapper element: create an empty object right away
			mInLine = new AdVastInLine();
			mInLine.mDurationMs = DEFAULT_DURATION;
		}
		
		// The inline start and end handlers are registered only under a non-empty base path;
		// otherwise the object made above is never passed to the listener.
		if (!TextUtils.isEmpty(mBaseXml)) {
			base.addXmlHandler(aBaseInLine, new SAXParserSpb.XMLHandler() {
		
				public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
					// Resolved only at the end, once any duration element has set mDurationMs.
					mSkipOffset = attr.getValue(SKIPOFFSET);
					mInLine = new AdVastInLine();
					mInLine.mDurationMs = DEFAULT_DURATION;
					return this;
				}
		
				public void endElement(String aText) throws SAXException {
					int aSkipOffset=-1;
					// indexOf('%')>0 needs at least one character before '%'. The digits are read
					// as a percentage of the duration, and values outside 1–99 or a zero duration
					// leave -1. Any other value is parsed as a duration with -1 as the fallback.
					if (mSkipOffset != null && mSkipOffset.indexOf('%')>0) {
						String aOffSet = mSkipOffset.substring(0,mSkipOffset.indexOf('%'));
						int aPairVal = Util.ParseInt(aOffSet, -1);
						if (aPairVal>0 && aPairVal<100) {
							// Multiplying before dividing keeps integer precision: 20000 ms at 25%
							// gives 20000*25/100 = 5000 ms.
							if (mInLine.mDurationMs>0)
								aSkipOffset = mInLine.mDurationMs*aPairVal/100;
						}
					} else {
						aSkipOffset = Util.parseDuration(mSkipOffset, -1);
					}
					// Keeps the smaller of this offset and any set by extensions; a missing or
					// unparsable offset (-1) leaves the extensions' one.
					if (aSkipOffset>=0 && (mInLine.mSkipAfterMillis<0 || aSkipOffset<mInLine.mSkipAfterMillis))
						mInLine.mSkipAfterMillis = aSkipOffset;
					
					// After the hand-over the field is cleared, and the next inline or wrapper
					// start creates a fresh object.
					mListener.onNewInLine(mInLine);
					mInLine=null;
				}	
				
			});
		}
		base.addXmlHandler(aBaseInLine + I_ADSYSTEM, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				// The version comes from the start attribute, and the system name from the text at
				// the end.
				mInLine.mAdSystemVersion = attr.getValue(VERSION);
				return this;
			}
			public void endElement(String aText) throws SAXException {
				mInLine.mAdSystem = aText;
			}
		});
		base.addXmlHandler(aBaseInLine + I_ADTITLE, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			public void endElement(String aText) throws SAXException {
				mInLine.mAdTitle = aText;
			}
		});
		base.addXmlHandler(aBaseInLine + I_ERROR, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			public void endElement(String aText) throws SAXException {
				// Error URLs are stored as tracking events with code -1 and impression URLs with
				// code 0, both resolved against the base URL.
				mInLine.mTrackingEvents.add(new AdVastTrackingEvent(-1, 
						Util.ConvertUrl(mBaseUrl, aText)));
			}
		});
		base.addXmlHandler(aBaseInLine + I_IMPRESSION, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			public void endElement(String aText) throws SAXException {
				mInLine.mTrackingEvents.add(new AdVastTrackingEvent(0, 
						Util.ConvertUrl(mBaseUrl, aText)));
			}
		});
		base.addXmlHandler(aBaseInLine + I_DURATION, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			public void endElement(String aText) throws SAXException {
				// Unparsable text gives 0, which disables a percentage skipoffset at the inline
				// end.
				mInLine.mDurationMs = Util.parseDuration(aText, 0);
			}
		});

		// Nested parsers registered under the inline paths; they report through the listener
		// methods below.
		new ItemParserAdVastExtension(mBaseUrl, aBaseInLine + I_EXTENSIONS, this).registerParser(base);
		new ItemParserMediaFile(mBaseUrl, aBaseInLine + I_MEDIAFILES, this).registerParser(base);
		new ItemParserTrackingEvent(mBaseUrl, aBaseInLine + I_TRACKINGEVENTS, this).registerParser(base);
		new ItemParserVideoClicks(mBaseUrl, aBaseInLine + I_VIDEOCLICKS, this, this).registerParser(base);

		// <wrapper>
		final String aBaseWrapper = mBaseXml+WRAPPER;
		// The wrapper gets the same kind of object and default duration, but its end does no
		// skipoffset handling.
		if (!TextUtils.isEmpty(mBaseXml)) {
			base.addXmlHandler(aBaseWrapper, new SAXParserSpb.XMLHandler() {

				public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
					mInLine = new AdVastInLine();
					mInLine.mDurationMs = DEFAULT_DURATION;
					return this;
				}

				public void endElement(String aText) throws SAXException {
					mListener.onNewInLine(mInLine);
					mInLine=null;
				}	
			});
		}
		// Both the URI and URL element names set mVASTAdTagURI, so the later one in the document
		// wins.
		base.addXmlHandler(aBaseWrapper + W_VAST_AD_TAG_URI, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			public void endElement(String aText) throws SAXException {
				mInLine.mVASTAdTagURI = Util.ConvertUrl(mBaseUrl, aText);
			}
		});
		base.addXmlHandler(aBaseWrapper + W_VAST_AD_TAG_URL, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			public void endElement(String aText) throws SAXException {
				mInLine.mVASTAdTagURI = Util.ConvertUrl(mBaseUrl, aText);
			}
		});
		
		base.addXmlHandler(aBaseWrapper + I_ERROR, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			public void endElement(String aText) throws SAXException {
				mInLine.mTrackingEvents.add(new AdVastTrackingEvent(-1, 
						Util.ConvertUrl(mBaseUrl, aText)));
			}
		});
		
		base.addXmlHandler(aBaseWrapper + I_IMPRESSION, new SAXParserSpb.XMLHandler() {
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
			public void endElement(String aText) throws SAXException {
				mInLine.mTrackingEvents.add(new AdVastTrackingEvent(0, 
						Util.ConvertUrl(mBaseUrl, aText)));
			}
		});
		
		// The wrapper registers tracking events, video clicks and extensions, but no media files
		// or duration.
		new ItemParserTrackingEvent(mBaseUrl, aBaseWrapper + I_TRACKINGEVENTS, this).registerParser(base);
		new ItemParserVideoClicks(mBaseUrl, aBaseWrapper + I_VIDEOCLICKS, this, this).registerParser(base);
		new ItemParserAdVastExtension(mBaseUrl, aBaseWrapper + I_EXTENSIONS, this).registerParser(base);
	}

	//	ItemParserMediaFile events
	public void onNewMediaFile(AdVastMediaFile aFile) {
		// Appends to the current object; media files keep document order.
		mInLine.mMediaFiles.add(aFile);
	}
	
	// ItemParserTrackingEvent events
	public void onNewTrackingEvent(AdVastTrackingEvent aEvent) {
		mInLine.mTrackingEvents.add(aEvent);
	}

	public void onNewAdVastExtension(List<AdVastTrackingEvent> aEvents) {
		// The extension's events are appended after those already collected.
		mInLine.mTrackingEvents.addAll(aEvents);
	}
	
	public void onSkipAfterMillis(int aMillis) {
		// Only ever lowers a set skip time (-1: none yet), so the earliest skip point among all
		// sources is kept; a negative time sets nothing.
		if (aMillis>=0 && (mInLine.mSkipAfterMillis<0 || mInLine.mSkipAfterMillis>aMillis))
			mInLine.mSkipAfterMillis = aMillis;
	}
	
	// ItemParserVideoClicks events

	public void onNewVideoClick(String aUrl) {
		// Each video click replaces the previous one, so only the last one is kept.
		mInLine.mClickAction = aUrl;
	}
	
	public void onNewClickBeacon(String aUrl) {
		// Click beacons accumulate, unlike the single click action.
		mInLine.mClickBeacons.add(aUrl);
	}

	/**
	 * Under an empty base path this is the object created at registration; otherwise it is null
	 * outside an element.
	 */
	public AdVastInLine getInLine() {
		return mInLine;
	}

}
