/*
 * Parses a message element, either at the document root or under response, into a Bundle with
 * text, title, blocking flag and button actions. startElement resets the per-message state, the
 * text and button handlers fill it while the children are read, and endElement sends the Bundle.
 * Button actions are collected into mActions, which exists only after startElement has run for the
 * enclosing message.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserMessage extends PageParserBase implements SAXParserSpb.XMLHandler {
    
    public static final String INTENT_FILTER = ".page_message";
    public static final String KEY_INTENT_FILTER = "intentFilter";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_ACTIONS = "actions";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE_BLOCKING = "blocking";
    
    private static final String MESSAGE = XmlConst.makeFullName("message");
    private static final String R_MESSAGE = XmlConst.makeFullName("response", "message");
    private static final String M_TEXT = XmlConst.makeFullName("response", "message", "text");
    private static final String M_BUTTON = XmlConst.makeFullName("response", "message", "buttons", "button");
        
    private static final String OK = "ok";
    private static final String CANCEL = "cancel";

    private static final String TITLE = "title";
    private static final String ACTION = "action";
    private static final String BLOCKING = "blocking";
    
    public static final String PAGE_ID_VALUE = "message";
    private ArrayList<Action> mActions;
    private String mMessage;
    private String mTitle;
    private boolean mIsBlocking;

    public PageParserMessage(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public void registerParser(SAXPageParser base){
        super.registerParser(base);
        base.addXmlHandler(MESSAGE, this);
        base.addXmlHandler(R_MESSAGE, this);
        // In endElement, text from a text child wins over the message element's own text.
        base.addXmlHandler(M_TEXT, new SAXParserSpb.XMLElementHandler() {
            @Override
            public void endElement(String text) throws SAXException {
                mMessage = text;
            }
        });
        final URL baseUrl = base.getUrl();
        base.addXmlHandler(M_BUTTON, new SAXParserSpb.XMLStartHandler() {
            
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                int action;
                String title = attr.getValue("title");
                // The href is resolved against the page URL before the emptiness check picks the
                // action code.
                String href = Util.ConvertUrl(baseUrl, attr.getValue("href"));
                // a button with a link gets action 6, otherwise the action attribute decides
                if (TextUtils.isEmpty(href)) {
                    String actionString = attr.getValue(ACTION);
                    if (TextUtils.equals(actionString, OK)) {
                        action = 7;
                    } else if (TextUtils.equals(actionString, CANCEL)) {
                        action = 8;
                    } else {
                        // Any other action value, including none, gives -1 with no link.
                        action = -1;
                    }
                } else {
                    action = 6;
                }
                Action act = new Action(action, title, href, 0);
                mActions.add(act);
                return null;
            }
        });
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        mTitle = attr.getValue(TITLE); 
        String blocking = attr.getValue(BLOCKING);
        // A missing attribute means blocking, and so does the exact string true. Both false and
        // TRUE give a non-blocking message.
        mIsBlocking = blocking == null || Boolean.TRUE.toString().equals(blocking);
        mActions = new ArrayList<Action>();
        // An empty message lets endElement fall back to the message element's own text when no
        // text child was read.
        mMessage = "";
        return this;
    }

    @Override
    public void endElement(String text) throws SAXException {
        Bundle res = new Bundle();
        if (TextUtils.isEmpty(mMessage)) {
            mMessage = text;
        }
        res.putString(KEY_MESSAGE, mMessage);
        res.putBoolean(KEY_MESSAGE_BLOCKING, mIsBlocking);
        res.putString(KEY_TITLE, mTitle);
        // The actions key is written only when at least one button was read.
        if (mActions.size()>0) {
            res.putParcelableArrayList(KEY_ACTIONS, mActions);
            mActions = null;
        }
        // The fixed page id marks this Bundle as a message page.
        res.putString("pageId", PAGE_ID_VALUE);
        sendPage(res);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }
}
