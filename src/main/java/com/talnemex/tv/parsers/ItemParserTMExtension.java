/*
 * Reads the rules block of a custom ad extension into an AdVastInLine during a SAX page parse.
 * Each rule element gets its own handler registered under the base path. Most handlers act only on
 * the element's text at its end, while skip mode also reads attributes at its start and keeps them
 * in the handler until the end. The rules set how video is embedded, where clicks open, skip
 * behaviour, a maximum prepare time, an extra error tracking URL and a transcoder URL. The
 * play-through and prepare-time handlers write through mAdvertisement.mAdRules without a null
 * check, so it must already exist.
 */
package com.talnemex.tv.parsers;

import android.text.TextUtils;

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

public class ItemParserTMExtension extends ItemParserBase {
    private final AdVastInLine mInLine;
    /**
     * Embedding codes written to mVideoEmbedded; each of the first two is reached from two text
     * keys, the local-file code from one.
     */
    private final static int VIDEO_EMBEDDED_INSTREAM = 1;
    private final static int VIDEO_EMBEDDED_INPLAYER = 2;
    private final static int VIDEO_EMBEDDED_LOCALFILE = 3;
    private final static String VIDEO_EMBEDDED_STREAM_KEY = "stream";
    private final static String VIDEO_EMBEDDED_LOCALFILE_KEY = "localfile";
    private final static String VIDEO_EMBEDDED_INSTREAM_KEY = "instream";
    private final static String VIDEO_EMBEDDED_INPLAYER_KEY = "inplayer";
    private final static String VIDEO_EMBEDDED_PLAYER_KEY = "player";
    private final static String USE_AS_MAX = "use_as_max";
    private final static String MAX_SKIP_OFFSET = "maxSkipOffset";
    private final static String STRATEGY = "strategy";
    private final static String DISABLED = "disabled";
    private final static String WEBVIEW = "webview";
    private final static String PLAY_THROUGH = XmlConst.makeFullName("rules", "playthrough");
    private final static String MAX_PREPARE_TIME2 = XmlConst.makeFullName("rules", "maxpreparetime");
    private final static String TARGET_CONTAINER = XmlConst.makeFullName("rules", "targetcontainer");
    private final static String SKIP_MODE = XmlConst.makeFullName("rules", "skipmode");
    private final static String DETAILED_ERROR = XmlConst.makeFullName("rules", "detailederror");
    private final static String TRANSCODER_URL = XmlConst.makeFullName("rules", "transcoderurl");
    public static final int MAX_PREPARE_TIME_DEFAULT = 5000;

    public ItemParserTMExtension(final URL baseUrl, final String baseXml, final AdVastInLine inLine) {
        super(baseUrl, baseXml);
        mInLine = inLine;
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        base.addXmlHandler(mBaseXml + PLAY_THROUGH, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                return this;}
            @Override
            public void endElement(String value) throws SAXException {
                // "instream" and "stream" give 1, "inplayer" and "player" give 2, and "localfile"
                // gives 3; any other text leaves the earlier value.
                if (VIDEO_EMBEDDED_INSTREAM_KEY.equals(value)) {
                    mInLine.mAdvertisement.mAdRules.mVideoEmbedded = VIDEO_EMBEDDED_INSTREAM;
                } else
                if (VIDEO_EMBEDDED_INPLAYER_KEY.equals(value)) {
                    mInLine.mAdvertisement.mAdRules.mVideoEmbedded = VIDEO_EMBEDDED_INPLAYER;
                } else
                if (VIDEO_EMBEDDED_LOCALFILE_KEY.equals(value)) {
                    mInLine.mAdvertisement.mAdRules.mVideoEmbedded = VIDEO_EMBEDDED_LOCALFILE;
                } else
                if (VIDEO_EMBEDDED_PLAYER_KEY.equals(value)) {
                    mInLine.mAdvertisement.mAdRules.mVideoEmbedded = VIDEO_EMBEDDED_INPLAYER;
                } else
                if (VIDEO_EMBEDDED_STREAM_KEY.equals(value)) {
                    mInLine.mAdvertisement.mAdRules.mVideoEmbedded = VIDEO_EMBEDDED_INSTREAM;
                }
            }
        });
        base.addXmlHandler(mBaseXml + TARGET_CONTAINER, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                return this;}
            @Override
            public void endElement(String value) throws SAXException {
                // Only the exact text "webview" keeps clicks out of the browser; any other value,
                // including null, sets this to true.
                mInLine.mHandleClickInBrouser = !WEBVIEW.equals(value);
            }
        });
        base.addXmlHandler(mBaseXml + SKIP_MODE, new SAXParserSpb.XMLHandler() {
            // Attribute values live in the handler object, so each skipmode start overwrites those
            // of the previous element.
            int skipOffset = -1;
            String strategy;
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                // An absent or unparsable maxSkipOffset gives -1, which later leaves mSkipStrategy
                // untouched.
                skipOffset = Util.parseDuration(attr.getValue(MAX_SKIP_OFFSET), -1);
                strategy = attr.getValue(STRATEGY);
                return this;}
            @Override
            public void endElement(String value) throws SAXException {
                if (!DISABLED.equals(value)){
                    if (skipOffset >= 0 ) {
                        // The sign carries the strategy: with an offset of 5000, an empty or
                        // "use_as_max" strategy stores 5000 and any other stores -5000; an offset
                        // of 0 stores 0 either way.
                        if (TextUtils.isEmpty(strategy) || USE_AS_MAX.equals(strategy)) {
                            mInLine.mSkipStrategy = skipOffset;
                        } else {
                            mInLine.mSkipStrategy = - skipOffset;
                        }
                    }
                } else {
                    // The text "disabled" clears every skip setting: no skip time, no skip delay,
                    // and strategy 0.
                    mInLine.mSkipAfterMillis = -1;
                    if (mInLine.mAdvertisement.mAdRules != null) {
                        mInLine.mAdvertisement.mAdRules.mSkipAdvDelay = -1;
                    }
                    mInLine.mSkipStrategy = 0;
                }
            }
        });

        base.addXmlHandler(mBaseXml + MAX_PREPARE_TIME2, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                return this;}
            @Override
            public void endElement(String value) throws SAXException {
                // Non-numeric text gives -1.
                mInLine.mAdvertisement.mAdRules.mMaxPrepareTime =
                        Util.ParseInt(value,-1);
            }
        });

        base.addXmlHandler(mBaseXml + DETAILED_ERROR, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                return this;}
            @Override
            public void endElement(String value) throws SAXException {
                // Stored as a tracking event with code -1, so it sits in the same list as the
                // regular VAST events.
                mInLine.mTrackingEvents.add(new AdVastTrackingEvent(-1, Util.ConvertUrl(mBaseUrl, value)));
            }
        });
        base.addXmlHandler(mBaseXml + TRANSCODER_URL, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                return this;}
            @Override
            public void endElement(String value) throws SAXException {
                // Resolved against the base URL like the other URL rules.
                mInLine.mTranscoderUrl = Util.ConvertUrl(mBaseUrl, value);
            }
        });
    }
}
