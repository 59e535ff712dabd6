/*
 * Parses an authorization result page and reports it to a listener. The result element's start
 * reads the status and clears the message, the nested reason element's text becomes the message,
 * and the result element's end calls onAuthResult with the message, the status and the URL given
 * to the constructor.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParser;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.utils.SAXParserSpb;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserAuthResult extends ItemParser implements SAXParserSpb.XMLHandler {

    public interface OnAuthResultListener {

        /**
         * Called when page was parsed.
         *
         * @param message   authorization result message
         * @param status    is user was authorized successfully
         * @param parentUrl URL from which this result page was requested.
         */
        void onAuthResult(String message, boolean status, String parentUrl);
    }

    private static final String RESULT = "result";
    private static final String STATUS = "status";
    private static final String REASON = "reason";

    private static final String TRUE = "true";

    private final OnAuthResultListener mListener;
    /**
     * URL from which result page was requested
     */
    private final String mParentUrl;
    private boolean mStatus;
    private String mMessage;

    public PageParserAuthResult(OnAuthResultListener listener, String parentUrl) {
        mListener = listener;
        mParentUrl = parentUrl;
    }

    @Override
    public void registerParser(SAXPageParser base) {
        base.addXmlHandler(RESULT, this);
        base.addXmlHandler(REASON, new SAXParserSpb.XMLHandler() {

            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                return this;
            }

            @Override
            public void endElement(String text) throws SAXException {
                mMessage = text;
            }
        });
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        // Only the exact string "true" gives success; a missing or different status attribute
        // gives false.
        mStatus = TRUE.equals(attr.getValue(STATUS));
        // Cleared at the start of each result, so a reason element that comes before the result
        // element is discarded; only a reason inside the result survives.
        mMessage = null;
        return this;
    }

    @Override
    public void endElement(String text) throws SAXException {
        // The message is null when no reason element followed the result's start.
        mListener.onAuthResult(mMessage, mStatus, mParentUrl);
    }

}
