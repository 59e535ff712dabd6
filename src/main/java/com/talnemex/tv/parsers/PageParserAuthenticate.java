/*
 * Turns an "authenticate" response into a local broadcast carrying a success flag and a message,
 * with no page sent through sendPage. Two handlers share state through the fields. The "message"
 * handler stores its element text in mMessage. The "authenticate" handler sets mStatusOk from its
 * status attribute when the element opens, and sends the broadcast when it closes. A message is
 * used only if its element ends before authenticate ends. super.registerParser is not called, so
 * mUrl and mBaseUrl stay unset for this parser.
 */
package com.talnemex.tv.parsers;

import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.app.Application;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.utils.SAXParserSpb;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//********************************************************************************************
public class PageParserAuthenticate extends PageParserBase{

    //=============================================================================================
    public static final String  KEY_MESSAGE        = "message";
    /**
     * KEY_STATUS and KEY_MESSAGE name the broadcast extras; INTENT_FILTER is what getIntentFilter
     * reports, and it differs from the action the broadcast is sent with.
     */
    public static final String  KEY_STATUS         = "status";
    public static final String  INTENT_FILTER      = ".user_auth_result";
    private static final String AUTHENTICATE       = "authenticate";
    private static final String STATUS             = "status";
    private static final String MESSAGE            = "message";
    private static final String TRUE               = "true";
    private static final String OK                 = "ok";

    /**
     * mMessage is not reset between authenticate elements, so a message from an earlier element on
     * this instance still takes precedence later.
     */
    private String               mMessage;
    private boolean              mStatusOk;
    private String               mParentUrl;
    public PageParserAuthenticate(com.talnemex.baselib.parsers.OnPageRecievedListener listener, String parentUrl) {
        super(listener);
        mParentUrl = parentUrl;
    }

    @Override
    public void registerParser(SAXPageParser base) {
        base.addXmlHandler(AUTHENTICATE, new SAXParserSpb.XMLHandler() {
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
                // The result goes out through the application's LocalBroadcastManager, so only
                // receivers inside this app process see it.
                Intent intent = new Intent(".handle_user_auth_result");
                intent.putExtra(KEY_STATUS, mStatusOk);

                // When no message was recorded, the value passed for the authenticate element
                // itself becomes the message; for example, <authenticate
                // status="ok">Done</authenticate> with no message element sends status true and
                // "Done".
                if(TextUtils.isEmpty(mMessage)) {
                    intent.putExtra(KEY_MESSAGE, value);
                } else {
                    intent.putExtra(KEY_MESSAGE, mMessage);
                }
                Application.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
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
    }
    //=============================================================================================
    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }
    //=============================================================================================
}
