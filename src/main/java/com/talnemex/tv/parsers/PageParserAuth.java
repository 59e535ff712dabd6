package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParser;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads an authentication response and tells the listener where to request credentials, with the
 * parent URL for returning afterwards.
 */
public class PageParserAuth extends ItemParser implements SAXParserSpb.XMLHandler {

    /**
     * User authentication data are needed.
     */
    public interface OnNeedAuthListener {

        /**
         * Called when application should request user authentication.
         *
         * @param url       URL with page to request authentication data
         * @param parentUrl Current URL.
         */
        void onNeedAuth(String url, String parentUrl);

        /**
         * Called when application should request user authentication with a reason.
         *
         * @param url       URL with page to request authentication data
         * @param parentUrl Current URL.
         * @param reason    string to be shown to user. It could be null.
         */
        void onNeedUserAuth(String url, String parentUrl, String reason);
    }

    private static final String REASON = "reason";

    private static final String AUTH = "authentication";
    private static final String BASIC = "basic";
    private static final String USER = "tattelecom";

    private final OnNeedAuthListener mListener;

    private String mReason;
    private String mAuthType;
    private URL mBaseUrl;
    private String mParentUrl;

    private static final String WEBVIEW = "webview";

    public PageParserAuth(OnNeedAuthListener listener) {
        mListener = listener;
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        // Without a listener no handlers are registered, so auth elements are ignored.
        if (mListener == null) {
            return;
        }
        mReason = null;
        mAuthType = null;
        mBaseUrl = null;
        mParentUrl = null;
        mParentUrl = base.getUrlString();
        mBaseUrl = base.getUrl();
        base.addXmlHandler(AUTH, new SAXParserSpb.XMLStartHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // The reason must be read before the user element ends, since it is passed on
                // then; a missing attribute gives null.
                mReason = attr.getValue(REASON);
                return null;
            }
        });
        base.addXmlHandler(BASIC, this);
        base.addXmlHandler(WEBVIEW, this);
        base.addXmlHandler(USER, new SAXParserSpb.XMLHandler() {

            @Override
            public void endElement(String text) throws SAXException {
                String targetUrl = Util.ConvertUrl(mBaseUrl, text);
                mListener.onNeedUserAuth(targetUrl, mParentUrl, mReason);
                mBaseUrl = null;
                mParentUrl = null;
            }

            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // Once a user element appears, a later basic element is no longer handled, so only
                // onNeedUserAuth fires for it.
                base.removeXmlHandler(BASIC);
                return this;
            }
        });
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        return this;
    }

    @Override
    public void endElement(String text) throws SAXException {
        String targetUrl = Util.ConvertUrl(mBaseUrl, text);
        mListener.onNeedAuth(targetUrl, mParentUrl);
        // Cleared after one callback, so a second auth element in the same page resolves against a
        // null base and passes a null parent.
        mBaseUrl = null;
        mParentUrl = null;
    }

}
