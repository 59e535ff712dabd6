/*
 * Fills an AdVastInLine from the non-linear creatives of a VAST ad during a SAX page parse.
 * registerParser attaches one handler per element of interest under the base path. The nonlinear
 * element's attributes set the skip time and size, and static or HTML resources set the ad type
 * and its content. Click elements and a child tracking-event parser add click beacons, the click
 * action and tracking events. Text values are resolved against the base URL before they are
 * stored.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdVastInLine;
import com.talnemex.tv.market.items.AdVastTrackingEvent;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserAdVastNonLinearAds extends ItemParserBase implements ItemParserTrackingEvent.OnNewTrackingEventListener {
    private final AdVastInLine mInLine;
    private final static String IMAGE_GIF = "image/gif";
    private final static String TRACKINGEVENTS = XmlConst.makeFullName("trackingevents");
    private final static String NONLINEAR_CLICK_TRACKING = XmlConst.makeFullName("nonlinear", "nonlinearclicktracking");
    private final static String NONLINEAR_CLICK_THROUTH = XmlConst.makeFullName("nonlinear", "nonlinearclickthrough");
    private final static String NONLINEAR = XmlConst.makeFullName("nonlinear");
    private final static String STATIC_RESOURCE = XmlConst.makeFullName("nonlinear", "staticresource");
    private final static String HTML_RESOURCE = XmlConst.makeFullName("nonlinear", "htmlresource");

    public ItemParserAdVastNonLinearAds(final URL baseUrl, final String baseXml, final AdVastInLine inLine) {
        super(baseUrl, baseXml);
        mInLine = inLine;
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        base.addXmlHandler(mBaseXml + NONLINEAR, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                // An absent or unparsable attribute gives -1.
                int newSkipAfterMillis = Util.parseDuration(attr.getValue("minsuggestedduration"), -1);
                // Same rule as for linear ads: a positive earlier skip time is only replaced by a
                // larger one, while zero or below is always replaced.
                if (mInLine.mSkipAfterMillis <=0 || newSkipAfterMillis >  mInLine.mSkipAfterMillis) {
                    mInLine.mSkipAfterMillis = newSkipAfterMillis;
                }
                // Width and height are read with the duration parser, also defaulting to -1.
                mInLine.mAdvertisement.mWidth = Util.parseDuration(attr.getValue("width"), -1);
                mInLine.mAdvertisement.mHeight = Util.parseDuration(attr.getValue("height"), -1);
                return this;
            }

            @Override
            public void endElement(final String value) throws SAXException {
            }
        });


        base.addXmlHandler(mBaseXml + STATIC_RESOURCE, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                // Code 0 is the default for any static resource; lowercasing lets "IMAGE/GIF"
                // match too, giving code 1.
                mInLine.mAdvertisement.mType = 0;
                String types = attr.getValue("creativeType");
                if (types != null && IMAGE_GIF.equals(types.toLowerCase())) {
                    mInLine.mAdvertisement.mType = 1;
                }

                return this;
            }

            @Override
            public void endElement(final String url) throws SAXException {
                // The element text is resolved against the base URL, so relative paths become
                // absolute.
                mInLine.mAdvertisement.mUrl = Util.ConvertUrl(mBaseUrl, url);
            }
        });

        base.addXmlHandler(mBaseXml + HTML_RESOURCE, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                // HTML resources set type code 4 and keep their resolved text in mHtmlData rather
                // than mUrl.
                mInLine.mAdvertisement.mType = 4;
                return this;
            }

            @Override
            public void endElement(final String url) throws SAXException {
                mInLine.mAdvertisement.mHtmlData = Util.ConvertUrl(mBaseUrl, url);
            }
        });
        new ItemParserTrackingEvent(mBaseUrl, mBaseXml + TRACKINGEVENTS, this).registerParser(base);

        base.addXmlHandler(mBaseXml + NONLINEAR_CLICK_TRACKING, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                return this;
            }

            @Override
            public void endElement(final String url) throws SAXException {
                // Every click-tracking element adds one beacon, and duplicates are kept.
                mInLine.mClickBeacons.add(Util.ConvertUrl(mBaseUrl, url));
            }
        });

        base.addXmlHandler(mBaseXml + NONLINEAR_CLICK_THROUTH, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                return this;
            }

            @Override
            public void endElement(final String url) throws SAXException {
                // Each click-through overwrites the previous one, so the last one in the document
                // wins.
                mInLine.mClickAction = Util.ConvertUrl(mBaseUrl, url);
            }
        });

    }

    @Override
    public void onNewTrackingEvent(final AdVastTrackingEvent event) {
        mInLine.mTrackingEvents.add(event);
    }
}
