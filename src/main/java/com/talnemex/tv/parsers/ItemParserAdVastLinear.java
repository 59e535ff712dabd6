/*
 * Fills an AdVastInLine from the linear part of a VAST ad while a SAX page parse runs.
 * registerParser attaches handlers for the base element and its duration child. It hands media
 * files, tracking events and video clicks to child parsers, which report back through the listener
 * callbacks that append to the in-line's lists. The base element's end handler runs after its
 * children, so it can turn a percentage skip offset into milliseconds using the parsed duration
 * and can classify the ad by its first media file.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdVastInLine;
import com.talnemex.tv.market.items.AdVastMediaFile;
import com.talnemex.tv.market.items.AdVastTrackingEvent;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserAdVastLinear extends ItemParserBase implements ItemParserMediaFile.OnNewMediaFileListener, ItemParserTrackingEvent.OnNewTrackingEventListener, ItemParserVideoClicks.OnNewVideoClickListener, ItemParserVideoClicks.OnNewClickBeaconListener {
    /**
     * Shared target that every handler and callback here writes into; the caller passes it in and
     * reads it after the parse.
     */
    private final AdVastInLine mInLine;
    private final static int DEFAULT_DURATION = -1;
    private final static String SKIPOFFSET = "skipoffset";
    private final static String IMAGE = "image/";
    private final static String IMAGE_GIF = IMAGE + "gif";
    private final static String TYPE_TEXT_HTML = "text/html";
    private final static String DURATION = XmlConst.makeFullName("duration");
    private final static String MEDIAFILES = XmlConst.makeFullName("mediafiles");
    private final static String TRACKINGEVENTS = XmlConst.makeFullName("trackingevents");
    private final static String VIDEOCLICKS = XmlConst.makeFullName("videoclicks");
    /**
     * Raw skipoffset attribute, kept from the start tag until the end tag because a percentage can
     * only be resolved once the duration is known.
     */
    private String mSkipOffset;

    public ItemParserAdVastLinear(final URL baseUrl, final String baseXml, final AdVastInLine inLine) {
        super(baseUrl, baseXml);
        mInLine = inLine;
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        // Reset so that a percentage skip offset is ignored unless a duration element was parsed
        // inside this element.
        mInLine.mDurationMs = -1;
        base.addXmlHandler(mBaseXml, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                mInLine.mAdvertisement.mType = 3;
                // Null when the attribute is absent.
                mSkipOffset = attr.getValue(SKIPOFFSET);
                return this;
            }

            @Override
            public void endElement(final String value) throws SAXException {
                int parsedOffset = -1;

                // A '%' at index 0 fails this test, so such a value goes to parseDuration instead.
                if (mSkipOffset !=null && mSkipOffset.indexOf('%') > 0){
                    int aPercentage = Util.ParseInt(mSkipOffset.substring(0, mSkipOffset.indexOf('%')), -1);
                    // Only 1 to 99 percent with a positive duration counts; e.g. "25%" of a 20000
                    // ms duration gives 20000 * 25 / 100 = 5000 ms, while "0%" or "100%" leave -1.
                    if (aPercentage > 0 && aPercentage < 100 && mInLine.mDurationMs > 0) {
                        parsedOffset = mInLine.mDurationMs * aPercentage / 100;
                    }
                } else {
                    parsedOffset = Util.parseDuration(mSkipOffset, DEFAULT_DURATION);
                }

                // Keeps the larger of an earlier positive skip time and this one; a value of zero
                // or below is always replaced, even by -1.
                if ( mInLine.mSkipAfterMillis <=0 || parsedOffset >  mInLine.mSkipAfterMillis) {
                    mInLine.mSkipAfterMillis = parsedOffset;
                }
                // Type code 3 stays unless the first media file's MIME type matches one of the
                // checks below.
                mInLine.mAdvertisement.mType = 3;
                if (!mInLine.mMediaFiles.isEmpty()) {
                    // Order matters: "image/gif" must be tested before the general "image/"
                    // prefix, which would also match it and give code 0.
                    if (IMAGE_GIF.equals(mInLine.mMediaFiles.get(0).mType)) {
                        mInLine.mAdvertisement.mType = 1;
                    } else if (TYPE_TEXT_HTML.equals(mInLine.mMediaFiles.get(0).mType)) {
                        mInLine.mAdvertisement.mType = 4;
                    } else if (mInLine.mMediaFiles.get(0).mType.indexOf(IMAGE) == 0) {
                        mInLine.mAdvertisement.mType = 0;
                    }
                    // Only the non-default types take their URL straight from the first media
                    // file.
                    if (mInLine.mAdvertisement.mType != 3) {
                        mInLine.mAdvertisement.mUrl = mInLine.mMediaFiles.get(0).mUrl;
                    }
                }
            }
        });

        // Child parsers register under this element's path plus their own tag, so they only see
        // elements nested inside it.
        new ItemParserMediaFile(mBaseUrl, mBaseXml + MEDIAFILES, this).registerParser(base);
        new ItemParserTrackingEvent(mBaseUrl, mBaseXml + TRACKINGEVENTS, this).registerParser(base);
        new ItemParserVideoClicks(mBaseUrl, mBaseXml + VIDEOCLICKS, this, this).registerParser(base);

        base.addXmlHandler(mBaseXml + DURATION, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                return this;
            }

            @Override
            public void endElement(final String value) throws SAXException {
                // An absent or unparsable value gives -1, which disables percentage skip offsets.
                mInLine.mDurationMs = Util.parseDuration(value, DEFAULT_DURATION);
            }
        });
    }

    @Override
    public void onNewMediaFile(final AdVastMediaFile media) {
        mInLine.mMediaFiles.add(media);
    }

    @Override
    public void onNewTrackingEvent(final AdVastTrackingEvent event) {
        mInLine.mTrackingEvents.add(event);
    }

    @Override
    public void onNewVideoClick(final String url) {
        // Each reported click replaces the previous one, so the last one wins.
        mInLine.mClickAction = url;
    }

    @Override
    public void onNewClickBeacon(final String clickBeacon) {
        mInLine.mClickBeacons.add(clickBeacon);
    }
}
