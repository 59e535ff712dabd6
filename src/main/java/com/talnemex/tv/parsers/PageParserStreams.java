/*
 * Turns a streams response into one Bundle of stream descriptions plus optional analytics
 * settings, and hands it to the listener. registerParser hooks three handlers into the shared SAX
 * parser. The streams element resets the stream list and reads the source id and content path.
 * Each stream element becomes a Stream appended to that list, and the analytics element records a
 * URL and an interval. endParsing packs the collected fields, sends the page, then nulls every
 * field so the same instance can parse the next document.
 */
package com.talnemex.tv.parsers;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.parsers.OnPageRecievedListener;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.Stream;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class PageParserStreams extends PageParserBase implements SAXParserSpb.XMLStartHandler {

    public static final String INTENT_FILTER = ".page_streams";

    public static final String KEY_INTENT_FILTER = "intentFilter";
    public static final String KEY_ANALYTICS = "analytics";
    public static final String KEY_STREAMS = "streams";
    public static final String KEY_PARENT_ID = "parentId";
    public static final String KEY_CONTENT_PATH = "contPath";
    public static final String KEY_CONTENT_ID = "contId";

    public static final String PAGE_ID_VALUE = "streams.xml";

    private static final String TAG = "PageParserStreams";

    private static final String STREAMS = "streams";
    /**
     * Full element paths built from nested names, unlike the streams handler, which is registered
     * under the bare name STREAMS.
     */
    private static final String STREAM = XmlConst.makeFullName("response", STREAMS, "stream");
    private static final String ANALYTICS = XmlConst.makeFullName("response", "services", "analytics", "http");


    protected static final String SOURCE_ID = "source_id";
    protected static final String REDIRECT = "redirect";
    protected static final String BITRATE = "bitrate";
    protected static final String QUALITY = "quality";
    protected static final String HREF = "href";
    protected static final String VIDEO_CODEC = "video_codec";
    protected static final String FORMAT = "format";
    protected static final String AUDIO_CODEC = "audio_codec";
    protected static final String DEFAULT_CODEC_VIDEO = "h264";
    protected static final String DEFAULT_CODEC_AUDIO = "mp4a";
    protected static final String PROTOCOL = "protocol";
    protected static final String INTERVAL = "interval";
    protected static final String APP_ID = "app_id";
    protected static final String USER_ID = "user_id";
    protected static final String DEVICE_ID = "device_id";
    protected static final String WATCH_ID = "watch_id";
    protected static final String WATCH_ITEM_ID = "watch_item_id";
    protected static final String WATCH_ITEM_TYPE = "watch_item_type";
    /**
     * Chosen once when the class loads: devices below API level 11 get "rtsp", newer ones get
     * "http_live".
     */
    protected static final String used_protocol = Build.VERSION.SDK_INT < 11 ?
            ("rtsp") : ("http_live");

    protected String mSourceId;
    protected String[] mContentPath;
    protected ArrayList<Stream> mStreams;
    private String mAnalyticsUrl;
    private String mAnalyticsInterval;

    /**
     * @param listener - listener to receive an event from parser
     */
    public PageParserStreams(final OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        super.registerParser(base);

        // Captured so that the stream handler can pass the page URL with each href to
        // Util.ConvertUrl.
        final URL url = base.getUrl();

        //streams parsing handler
        base.addXmlHandler(STREAMS, this);

        //one stream parsing handler
        final SAXParserSpb.XMLStartHandler streamHandler = new SAXParserSpb.XMLStartHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                parseStream(attr, url);
                // Returning null asks for no end-of-element callback, because all stream data sits
                // in the attributes.
                return null;
            }
        };
        base.addXmlHandler(STREAM, streamHandler);

        //analytics parsing handler
        final SAXParserSpb.XMLStartHandler analyticsHandler = new SAXParserSpb.XMLStartHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
                parseAnalytics(attr);
                return null;
            }
        };
        base.addXmlHandler(ANALYTICS, analyticsHandler);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
        // A fresh list for each streams element, so streams from an earlier document are not
        // carried over.
        mStreams = new ArrayList<Stream>();
        mSourceId = attr.getValue(SOURCE_ID);
        final String path = attr.getValue("content_path");
        if (!TextUtils.isEmpty(path)) {
            // Example: "/movies/drama/" splits into {"", "movies", "drama"}, since split drops
            // trailing empties but keeps the leading one. The pieces are then passed with "" to
            // Util.removeFromArray. A missing or empty path leaves mContentPath as it was, which
            // is null after endParsing.
            mContentPath = path.split("/");
            mContentPath = Util.removeFromArray(mContentPath, "");
        }

        return null;
    }

    @Override
    public void endParsing() {
        final Bundle res = new Bundle();
        res.putParcelableArrayList(KEY_STREAMS, mStreams);
        // The analytics sub-bundle is added only when an analytics element supplied an href. The
        // interval goes in as read and may be null.
        if (mAnalyticsUrl != null) {
            Bundle analyticsRes = new Bundle();
            analyticsRes.putString(HREF, mAnalyticsUrl);
            analyticsRes.putString(INTERVAL, mAnalyticsInterval);
            res.putBundle(KEY_ANALYTICS, analyticsRes);
        }
        res.putString("pageId", PAGE_ID_VALUE);
        res.putString(KEY_CONTENT_ID, mSourceId);
        if (mContentPath != null) {
            res.putStringArray(KEY_CONTENT_PATH, mContentPath);
        }
        sendPage(res);
        // Reset after sending so a reused parser starts the next document with no leftovers.
        mContentPath = null;
        mStreams = null;
        mSourceId = null;
        mAnalyticsUrl = null;
        mAnalyticsInterval = null;
    }

    protected void parseStream(final Attributes attr, final URL url) {
        // Only the exact string "true" counts, so a missing attribute or "TRUE" gives false.
        final boolean redirect = "true".equals(attr.getValue(REDIRECT));
        // A missing bitrate or quality falls back to the default 0 passed to Util.ParseInt.
        final int bitrate = Util.ParseInt(attr.getValue(BITRATE), 0);
        final int quality = Util.ParseInt(attr.getValue(QUALITY), 0);
        final String href = Util.ConvertUrl(url, attr.getValue(HREF));
        final String protocol = Util.safeToLowerCase(attr.getValue(PROTOCOL));
        String videoCodec = Util.safeToLowerCase(attr.getValue(VIDEO_CODEC));
        // Without video_codec, the lowercased format attribute is mapped instead. For example,
        // "Video/MPEG4" becomes "video/mpeg4" and then "mp4v". Anything unrecognised, including a
        // missing format, becomes "h264".
        if (TextUtils.isEmpty(videoCodec)) {
            videoCodec = Util.safeToLowerCase(attr.getValue(FORMAT));
            if (TextUtils.equals(videoCodec, "video/h264")) {
                videoCodec = "h264";
            } else if (TextUtils.equals(videoCodec, "video/mpeg4")) {
                videoCodec = "mp4v";
            } else {
                videoCodec = DEFAULT_CODEC_VIDEO;
            }
        }
        String audioCodec = Util.safeToLowerCase(attr.getValue(AUDIO_CODEC));
        if (TextUtils.isEmpty(audioCodec)) {
            // A missing or empty audio_codec becomes "mp4a".
            audioCodec = DEFAULT_CODEC_AUDIO;
        }

        LogTv.i(TAG, protocol + " " + videoCodec + " " + bitrate + " " + quality);

        final Stream stream = new Stream(protocol, videoCodec, audioCodec, bitrate, quality, href, redirect);
        // Relies on startElement of the enclosing streams element having created mStreams.
        mStreams.add(stream);
    }

    protected void parseAnalytics(final Attributes attr) {
        // A later analytics element overwrites an earlier one, so only the last one seen is sent.
        mAnalyticsUrl = attr.getValue(HREF);
        mAnalyticsInterval = attr.getValue(INTERVAL);
    }
}
