/*
 * Parses a stream element into a page of stream entries, using state inherited from
 * PageParserStreams. startElement records the source id and content path and passes the element's
 * attributes to parseStream. endElement packs the collected streams, ids and path into a Bundle,
 * sends it and clears the fields.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserStream extends PageParserStreams implements SAXParserSpb.XMLHandler {
    
    private static final String TAG = "PageParserStream";

    public static final String INTENT_FILTER = ".page_stream";
    public static final String PAGE_ID_VALUE = "stream.xml";
        
    private static final String STREAM = XmlConst.makeFullName("response", "stream");

    public PageParserStream(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public void registerParser(SAXPageParser base){
        mUrl = base.getUrlString();
        // The base URL kept here is what startElement passes to parseStream.
        mBaseUrl = base.getUrl();
        super.registerParser(base);
        base.addXmlHandler(STREAM, this);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        mStreams = new ArrayList<>();
        mSourceId = attr.getValue("source_id");
        String path = attr.getValue("content_path");
        if (!TextUtils.isEmpty(path)) {
            // A path such as /a/b splits into an empty first segment followed by a and b;
            // removeFromArray is then called with an empty string as the value to remove.
            mContentPath = path.split("/");
            mContentPath = Util.removeFromArray(mContentPath, "");
        }
        parseStream(attr, mBaseUrl);
        return this;
    }
    
    @Override
    public void endElement(String text) throws SAXException {
        Bundle bb = new Bundle();
        bb.putParcelableArrayList("streams", mStreams);
        bb.putString("pageId", PAGE_ID_VALUE);
        bb.putString("contId", mSourceId);
        // The content path key is present only when the element had a non-empty content_path.
        if (mContentPath != null) {
            bb.putStringArray("contPath", mContentPath);
        }
        sendPage(bb);
        mContentPath = null;
        mStreams = null;
        mSourceId = null;
    }
}
