/*
 * Hands a parsed page to the parser registered for its response type, and attaches fixed parsers
 * to chosen root elements. registerParser walks mRootParsers once, so root parsers added
 * afterwards get no handler, while mResponseParsers is read only when a response element starts.
 * The response's non_iphone_type attribute, or type when that is absent, is the lookup key; the
 * chosen parser registers its own handlers on the same SAXPageParser, and its endParsing runs when
 * the element ends.
 */
package com.talnemex.baselib.parsers;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.SAXParserSpb;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PagesParserResponse extends ItemParser {

    private static final String TAG = "PagesParserResponse";

    public static final String RESPONSE = "response";
    public static final String TYPE = "type";
    public static final String NEWTYPE = "non_iphone_type";

    protected final Map<String, ItemParser> mResponseParsers = new HashMap<String, ItemParser>();
    private final Map<String, ItemParser> mRootParsers = new HashMap<String, ItemParser>();

    public void registerParser(final SAXPageParser base) {

        base.addXmlHandler(RESPONSE, new SAXParserSpb.XMLHandler() {

            // Reset on every response start, so a later response element replaces it; stays null
            // when the type has no parser, which skips both registration and endParsing.
            ItemParser mResponseParser;

            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attrs) {
                String type = attrs.getValue(NEWTYPE);
                if(type == null)
                    type = attrs.getValue(TYPE);
                LogTv.d(TAG, "type: " + type);
                mResponseParser = mResponseParsers.get(type);
                if(mResponseParser != null)
                    mResponseParser.registerParser(base);
                return this;
            }

            @Override
            public void endElement(String data) throws SAXException {
                if(mResponseParser != null) {
                    mResponseParser.endParsing();
                }
            }

        });

        for(final String key : mRootParsers.keySet()) {
            base.addXmlHandler(key, new SAXParserSpb.XMLStartHandler() {
                @Override
                public SAXParserSpb.XMLEndHandler startElement(Attributes attrs) {
                    ItemParser pp = mRootParsers.get(key);
                    // A root parser that also implements XMLStartHandler sees the element's
                    // attributes first; it is returned as the end handler only if it implements
                    // XMLEndHandler, otherwise null is returned.
                    if(pp instanceof SAXParserSpb.XMLStartHandler) {
                        ((SAXParserSpb.XMLStartHandler)pp).startElement(attrs);
                    }
                    pp.registerParser(base);
                    return (pp instanceof SAXParserSpb.XMLEndHandler) ? (SAXParserSpb.XMLEndHandler)pp : null;
                }
            });
        }

    }

    public void addPageParser(String type, ItemParser parser) {
        mResponseParsers.put(type, parser);
    }

    public void addRootParser(String postfix, ItemParser parser) {
        mRootParsers.put(postfix, parser);
    }

}
