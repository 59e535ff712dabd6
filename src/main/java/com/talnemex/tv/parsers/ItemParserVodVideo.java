/*
 * Parses video elements under the base path into VodVideo objects and hands each one to an
 * optional listener. The class itself is the handler for the video element: its start callback
 * creates mVodVideo from the attributes, and its end callback reports the object and clears the
 * field. In between, the child handlers registered in registerParser fill in name, description,
 * date, duration, language, stream links, rating, categories and two images. Every child handler
 * writes into mVodVideo, so each relies on an enclosing video element having started.
 */
package com.talnemex.tv.parsers;

import android.os.Build;
import android.text.format.Time;
import android.util.TimeFormatException;

import com.talnemex.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.Image;
import com.talnemex.tv.market.items.Rating;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For parsing VOD videos
 */
public class ItemParserVodVideo extends ItemParserBase implements SAXParserSpb.XMLHandler,
        ItemParserImage.OnNewImageListener {

    public static interface OnNewVodVideoListener {
        public void onNewVodVideo(VodVideo video);
    }

    private static final String ID = "id", HREF = "href", STATUS = "status", BOOKMARKED = "bookmarked",
            FREE = "free", PURCHASED = "purchased", VOTES = "votes", PREVIEW = "preview",
            PARENT_LOGO = "parent_logo";

    /** whether to show lock icon */
    private static final boolean IS_LOCK_ENABLE = ApplicationBase.getInstance().getResources()
            .getBoolean(R.bool.lock_icon_enable);
    /**
     * May be null; endElement checks it before calling.
     */
    private final OnNewVodVideoListener mListener;
    /**
     * A single UTC Time instance shared by every date element this parser sees.
     */
    private final Time mTime;
    private VodVideo mVodVideo;

    private static final String VIDEO = XmlConst.makeFullName("video"), //
            V_NAME = XmlConst.makeFullName("video", "name"), //
            V_DESCRIPTION = XmlConst.makeFullName("video", "description"), //
            V_DATE = XmlConst.makeFullName("video", "date"), //
            V_DURATION = XmlConst.makeFullName("video", "duration"), //
            V_STREAMS = XmlConst.makeFullName("video", "streams"), //
            V_WATCH = XmlConst.makeFullName("video", "watch"), //
            V_RATING = XmlConst.makeFullName("video", "rating"), //
            V_LANGUAGE = XmlConst.makeFullName("video", "language"), //
            V_SUBSCRIPTIONS = XmlConst.makeFullName("video", "subscriptions"), //
            V_C_CATEGORY = XmlConst.makeFullName("video", "categories", "category");

    public ItemParserVodVideo(final URL baseUrl, final String baseXml, final OnNewVodVideoListener listener) {
        super(baseUrl, baseXml);
        mListener = listener;
        mTime = new Time("UTC");
    }

    @SuppressWarnings("deprecation")
    public void registerParser(final SAXPageParser base) {
        base.addXmlHandler(mBaseXml + VIDEO, this);

        base.addXmlHandler(mBaseXml + V_NAME, new SAXParserSpb.XMLElementHandler() {

            public void endElement(String body) throws SAXException {
                mVodVideo.mName = body;
            }
        });
        base.addXmlHandler(mBaseXml + V_DESCRIPTION, new SAXParserSpb.XMLElementHandler() {

            public void endElement(String body) throws SAXException {
                mVodVideo.mDescription = body;
            }
        });
        base.addXmlHandler(mBaseXml + V_DATE, new SAXParserSpb.XMLElementHandler() {

            public void endElement(String body) throws SAXException {
                // Starting at 0 means a date that fails to parse leaves mDate at 0 rather than a
                // value from an earlier video.
                mVodVideo.mDate = 0;
                try {
                    mTime.parse3339(body);
                    // Years after 2037 are pinned to 2037 before conversion, the upper bound of
                    // the Android Time class.
                    if (mTime.year > 2037) {
                        mTime.year = 2037;
                    }
                    mVodVideo.mDate = mTime.toMillis(false);
                } catch (TimeFormatException e) {
                    // On SDK 7 and below the body is retried with .000 inserted after the first 19
                    // characters, the end of the seconds field: YYYY-MM-DDThh:mm:ssZ becomes
                    // YYYY-MM-DDThh:mm:ss.000Z. A second failure also leaves mDate at 0. On newer
                    // versions the first failure is only printed.
                    if (Build.VERSION.SDK_INT <= 7) {
                        try {
                            // older Android versions require fractional seconds
                            StringBuffer str = new StringBuffer(body.length() + 4);
                            str.append(body, 0, 19).append(".000").append(body, 19, body.length());
                            mTime.parse3339(str.toString());
                            if (mTime.year > 2037) {
                                mTime.year = 2037;
                            }
                            mVodVideo.mDate = mTime.toMillis(false);
                        } catch (TimeFormatException e2) {
                            // ignore
                        }
                    } else {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Both image parsers are rooted at the video path and differ only by tag name. Each
        // reports back through onNewImage, which routes on that name.
        ItemParserImage parserImage = new ItemParserImage(mBaseUrl, mBaseXml + VIDEO, PREVIEW, this);
        parserImage.registerParser(base);

        parserImage = new ItemParserImage(mBaseUrl, mBaseXml + VIDEO, PARENT_LOGO, this);
        parserImage.registerParser(base);

        base.addXmlHandler(mBaseXml + V_DURATION, new SAXParserSpb.XMLElementHandler() {

            public void endElement(String body) throws SAXException {
                // Text with a colon is taken as already formatted. Otherwise it is read as
                // seconds, so 5400 goes to Util.getDuration(5400), while 0 or text that yields the
                // 0 default is kept as is.
                if (body.contains(":")) {
                    mVodVideo.mDuration = body;
                } else {
                    int sec = Util.ParseInt(body, 0);
                    if (sec == 0) {
                        mVodVideo.mDuration = body;
                    } else {
                        mVodVideo.mDuration = Util.getDuration(sec);
                    }
                }
            }
        });
        base.addXmlHandler(mBaseXml + V_LANGUAGE, new SAXParserSpb.XMLElementHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // The language id comes from the start attribute and the display text from the
                // body.
                mVodVideo.mLangId = attr.getValue("id");
                return this;
            }

            public void endElement(String body) throws SAXException {
                mVodVideo.mLanguage = body;
            }
        });

        base.addXmlHandler(mBaseXml + V_STREAMS, new SAXParserSpb.XMLStartHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // The streams and watch elements both write mStreamsHref, so when a video has
                // both, whichever starts later in the document wins.
                mVodVideo.mStreamsHref = Util.ConvertUrl(mBaseUrl, attr.getValue(HREF));
                return null;
            }
        });

        base.addXmlHandler(mBaseXml + V_WATCH, new SAXParserSpb.XMLStartHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                mVodVideo.mStreamsHref = Util.ConvertUrl(mBaseUrl, attr.getValue(HREF));
                return null;
            }
        });

        base.addXmlHandler(mBaseXml + V_RATING, new SAXParserSpb.XMLElementHandler() {
            // Per-handler fields carry the votes and the user's score from start to end. Unlike
            // ItemParserRating, the user's score here is read from the rating attribute.
            private int mVotes, mMyRating;

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                mVotes = Util.ParseInt(attr.getValue(VOTES), 0);
                // Tenths rounding again: a rating attribute of 4.26 gives 42.6 + 0.5 = 43.1, cast
                // to 43.
                mMyRating = (int) (Util.ParseFloat(attr.getValue("rating"), 0.0f) * 10 + 0.5f);
                return this;
            }

            public void endElement(String body) throws SAXException {
                mVodVideo.mRating = new Rating(mVotes, (int) (Util.ParseFloat(body, 0.0f) * 10 + 0.5f), mMyRating);
                mVotes = 0;
                mMyRating = 0;
            }
        });

        base.addXmlHandler(mBaseXml + V_C_CATEGORY, new SAXParserSpb.XMLStartHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                String id = attr.getValue(ID);
                // Each category element adds its id attribute to mCategories; its body is not
                // read.
                mVodVideo.mCategories.add(id);
                return null;
            }
        });
    }

    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        // The href is resolved against the base URL before the VodVideo is built from id and href.
        String href = Util.ConvertUrl(mBaseUrl, attr.getValue(HREF));
        String id = attr.getValue(ID);
        String status = attr.getValue(STATUS);
        mVodVideo = new VodVideo(id, href);
        mVodVideo.mIsBookmarked = "true".equalsIgnoreCase(attr.getValue(BOOKMARKED));
        // Free if the free attribute is true or status is free; subscribed if status is subscribed
        // or purchased is true, all compared ignoring case. A video that is neither is locked only
        // when lock_icon_enable is on.
        mVodVideo.mIsFree = "true".equalsIgnoreCase(attr.getValue(FREE)) || "free".equalsIgnoreCase(status);
        mVodVideo.mIsSubscribed = "subscribed".equalsIgnoreCase(status) || "true".equalsIgnoreCase(attr.getValue(PURCHASED));
        // it is important to set whether item is locked after isFree and isSubscribed
        mVodVideo.mIsLocked = IS_LOCK_ENABLE && !mVodVideo.mIsFree && !mVodVideo.mIsSubscribed;
        return this;
    }

    @Override
    public void endElement(String body) throws SAXException {
        // The listener is optional, and mVodVideo is cleared afterward in either case, so a
        // finished item is not modified by later handlers.
        if (mListener != null) {
            mListener.onNewVodVideo(mVodVideo);
        }
        mVodVideo = null;
    }

    public void onNewImage(String tagName, Image image) {
        // Only the parent_logo tag, ignoring case, sets mParentLogo. Any other tag, here preview,
        // replaces mPreview and is also appended to mLogos, so with several previews the last one
        // stays in mPreview and each is added to mLogos.
        if (PARENT_LOGO.equalsIgnoreCase(tagName)) {
            mVodVideo.mParentLogo = image;
        } else {
            mVodVideo.mPreview = image;
            mVodVideo.mLogos.add(image);
        }
    }
}
