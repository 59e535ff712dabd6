/*
 * Parses a rules element of an XML feed into one AdRules object and hands it to a listener.
 * registerParser attaches one handler for the rules element itself and one for each child element,
 * each keyed by its path under mBaseXml. The rules start handler creates a fresh AdRules, the
 * child handlers write into it as their tags are met, and the rules end handler delivers it. Child
 * elements are therefore only handled correctly inside a rules element that has already started.
 */
package com.talnemex.tv.parsers;

import android.text.format.Time;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdRules;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.SAXParserSpb.XMLEndHandler;
import com.talnemex.utils.SAXParserSpb.XMLHandler;
import com.talnemex.utils.SAXParserSpb.XMLStartHandler;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserAdRules extends ItemParserBase
                                implements SAXParserSpb.XMLHandler {

    private static final String RULES = XmlConst.makeFullName("rules");
    private static final String R_DISSALLOWED_CHANNELS = XmlConst.makeFullName("rules", "disallowed-channels");
    private static final String R_ALLOWED_CHANNELS = XmlConst.makeFullName("rules", "allowed-channels");
    private static final String R_VALID = XmlConst.makeFullName("rules", "valid");
    private static final String R_PRIORITY = XmlConst.makeFullName("rules", "priority");
    private static final String R_MIN_DISPLAYED_PERIOD = XmlConst.makeFullName("rules", "min_display_period");
    private static final String R_MIN_DISPLAY_TIME = XmlConst.makeFullName("rules", "min_display_time");
    private static final String R_VIDEO_EMBEDDED = XmlConst.makeFullName("rules", "video_embedded");
    private static final String R_SKIP_ADV_BTN = XmlConst.makeFullName("rules", "skip_adv_btn");

    private static final String END = "end";
    private static final String MAX = "max";
    private static final String START = "start";
    private static final String LEVEL = "level";
    private static final String VALUE = "value";
    private static final String WEIGHT = "weight";
    private static final String MODE = "mode";
    private static final String DELAY = "delay";
    private static final String DISABLED = "disabled";
    private static final String VIDEO_EMBEDDED_INSTREAM_KEY = "instream";
    private static final int VIDEO_EMBEDDED_INSTREAM = 1;
    private static final String VIDEO_EMBEDDED_INPLAYER_KEY = "inplayer";
    private static final int VIDEO_EMBEDDED_INPLAYER = 2;
    private static final String VIDEO_EMBEDDED_LOCALFILE_KEY = "localfile";
    private static final int VIDEO_EMBEDDED_LOCALFILE = 3;

    /**
     * Rules object being filled. It is replaced at each rules start and read by every child
     * handler, so it is null until the first rules element begins.
     */
    private AdRules mRules;
    private final OnNewAdRulesListener mListener;
    /**
     * One UTC Time is reused by the valid handler for both start and end, so each parse overwrites
     * the fields of the previous one before conversion.
     */
    private final Time mTime;

    public ItemParserAdRules(URL baseUrl, String baseXml, OnNewAdRulesListener listener) {
        super(baseUrl, baseXml);
        mListener = listener;
        mTime = new Time(Time.TIMEZONE_UTC);
    }

    @Override
    public void registerParser(SAXPageParser base) {
        base.addXmlHandler(mBaseXml + RULES, this);
        // Reads the validity window and the impression cap from attributes only, so it returns
        // null and asks for no body.
        base.addXmlHandler(mBaseXml + R_VALID, new XMLStartHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                mTime.parse3339(atts.getValue(START));
                // Years above 2037 are clamped because android.text.format.Time works in 32-bit
                // seconds, which cannot go past early 2038. For example, a start of 2099-01-01
                // becomes 2037-01-01 before toMillis.
                if (mTime.year > 2037)
                    mTime.year = 2037;
                mRules.mValidStart = mTime.toMillis(false);
                mTime.parse3339(atts.getValue(END));
                if (mTime.year > 2037)
                    mTime.year = 2037;
                mRules.mValidEnd = mTime.toMillis(false);
                // 0 is the default handed to Util.ParseInt for the max attribute.
                mRules.mMaxImpressions = Util.ParseInt(atts.getValue(MAX), 0);
                return null;
            }
        });
        base.addXmlHandler(mBaseXml + R_PRIORITY, new XMLStartHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                // Level and weight both use 0 as their Util.ParseInt default.
                mRules.mPriorityLevel = Util.ParseInt(atts.getValue(LEVEL), 0);
                mRules.mPriorityWeight = Util.ParseInt(atts.getValue(WEIGHT), 0);
                return null;
            }
        });

        base.addXmlHandler(mBaseXml + R_DISSALLOWED_CHANNELS, new SAXParserSpb.XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                // Returning this asks for the element body, which arrives in endElement.
                return this;
            }

            @Override
            public void endElement(String body) throws SAXException {
                // The comma-separated body is split without trimming, so "a, b" yields "a" and "
                // b", and an empty body adds one empty string. The list is sorted after each
                // append, so two disallowed-channels elements merge into one ordered list.
                Collections.addAll(mRules.mDissallowedChannels, body.split(","));
                Collections.sort(mRules.mDissallowedChannels);
            }});
        base.addXmlHandler(mBaseXml + R_ALLOWED_CHANNELS, new SAXParserSpb.XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                return this;
            }

            @Override
            public void endElement(String body) throws SAXException {
                // Uses the same splitting and sorting as the disallowed list, but writes into
                // mAllowedChannels.
                Collections.addAll(mRules.mAllowedChannels, body.split(","));
                Collections.sort(mRules.mAllowedChannels);
            }});

        base.addXmlHandler(mBaseXml + R_MIN_DISPLAYED_PERIOD, new XMLStartHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                // The default here is -1, unlike the 0 used for priority and max.
                mRules.mMinDisplayPeriod = Util.ParseInt(atts.getValue(VALUE), -1);
                return null;
            }
        });

        base.addXmlHandler(mBaseXml + R_MIN_DISPLAY_TIME, new XMLStartHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                // Also defaults to -1.
                mRules.mMinDisplayTime = Util.ParseInt(atts.getValue(VALUE), -1);
                return null;
            }
        });

        base.addXmlHandler(mBaseXml + R_VIDEO_EMBEDDED, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                return this;
            }

            @Override
            public void endElement(String body) throws SAXException {
                // Matching is exact and case-sensitive. Any other body, such as "InStream", leaves
                // mVideoEmbedded as it was.
                if (VIDEO_EMBEDDED_INSTREAM_KEY.equals(body))
                    mRules.mVideoEmbedded = VIDEO_EMBEDDED_INSTREAM;
                else if (VIDEO_EMBEDDED_INPLAYER_KEY.equals(body))
                    mRules.mVideoEmbedded = VIDEO_EMBEDDED_INPLAYER;
                else if (VIDEO_EMBEDDED_LOCALFILE_KEY.equals(body))
                    mRules.mVideoEmbedded = VIDEO_EMBEDDED_LOCALFILE;
            }
        });

        base.addXmlHandler(mBaseXml + R_SKIP_ADV_BTN, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                // Не парсим атрибут delay, если mode="disabled"
                if (!DISABLED.equals(atts.getValue(MODE)))
                    mRules.mSkipAdvDelay = Util.ParseInt(atts.getValue(DELAY), -1);
                // The endElement below does nothing, so the body is discarded.
                return this;
            }

            @Override
            public void endElement(String body) throws SAXException {

            }
        });
    }

    @Override
    public XMLEndHandler startElement(Attributes atts) {
        // A new object per rules element keeps each delivery separate, and child handlers write
        // into whichever object is current.
        mRules = new AdRules();
        return this;
    }

    @Override
    public void endElement(String body) throws SAXException {
        // Delivers the filled object. mRules is not cleared, so it stays reachable until the next
        // rules element replaces it.
        mListener.onNewAdRules(mRules);
    }

    /**
     * Receives one AdRules for each closed rules element.
     */
    public interface OnNewAdRulesListener {
        void onNewAdRules(AdRules item);
    }

}
