/*
 * Handles a "forbidden" response by deciding whether to ask the app to open a profile page. Three
 * handlers share the fields: "profile" stores its url attribute, "message" stores its element
 * text, and "forbidden" sets mStatusOk from its status attribute when it opens. When forbidden
 * closes, a request to open the resolved profile url is broadcast only if the status was not
 * successful and a profile url was seen. A profile element is used only if it opens before
 * forbidden closes.
 */
package com.talnemex.tv.parsers;

import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//********************************************************************************************
public class PageParserForbidden extends PageParserBase{

    //=============================================================================================
    public static final String  KEY_MESSAGE        ="message";
    public static final String  KEY_STATUS         ="status";
    public static final String  INTENT_FILTER      =".user_auth_result";
    private static final String FORBIDDEN          ="forbidden";
    private static final String PROFILE            ="profile";
    private static final String STATUS             ="status";
    /**
     * URL is the attribute name that the profile handler reads.
     */
    private static final String URL                ="url";
    private static final String MESSAGE            ="message";
    private static final String TRUE               ="true";
    private static final String OK                 ="ok";

    private String               mMessage;
    private boolean              mStatusOk;
    /**
     * The fields are not reset between elements, so a profile url seen earlier on this instance
     * still counts for a later forbidden element.
     */
    private String               mProfileUrl;
    private String               mParentUrl;
    public PageParserForbidden(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public void registerParser(SAXPageParser base) {
        // The url fields are set here directly instead of through the super registerParser.
        mParentUrl=base.getUrlString();
        mBaseUrl  =base.getUrl();

        base.addXmlHandler(FORBIDDEN, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // A missing status attribute counts as failure; "true" and "ok" count as success,
                // ignoring case.
                String status = attr.getValue(STATUS) == null ? "" : attr.getValue(STATUS).toLowerCase();

                if(TRUE.equals(status)) {
                    mStatusOk = true;
                } else if(OK.equals(status)) {
                    mStatusOk = true;
                } else {
                    mStatusOk = false;
                }
                return this;
            }
            @Override
            public void endElement(String value) throws SAXException {

                // For example, status="false" with a profile url="/user/profile" broadcasts that
                // path resolved against mBaseUrl, while status="ok" or a missing profile url sends
                // nothing.
                if(!mStatusOk && !TextUtils.isEmpty(mProfileUrl)) {
                    Intent intent = new Intent(".page_send_url");
                    intent.putExtra("url"            , Util.ConvertUrl(mBaseUrl, mProfileUrl));
                    intent.putExtra("getPar"         , 2);
                    intent.putExtra("postPar"        , 0);
                    ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
                }
            }
        });
        base.addXmlHandler(MESSAGE, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                return this;
            }
            @Override
            public void endElement(String value) throws SAXException {
                mMessage = value;
            }
        });

        base.addXmlHandler(PROFILE, new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // A missing url attribute leaves mProfileUrl null, which blocks the redirect in
                // the forbidden handler.
                mProfileUrl = attr.getValue(URL);
                return this;
            }
            @Override
            public void endElement(String value) throws SAXException {
            }
        });
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }
    //=============================================================================================
}
