/*
 * Watches for a redirect element and reports its target to the listener as soon as the element
 * starts.
 */
package com.talnemex.tv.parsers;

import android.text.TextUtils;

import com.talnemex.baselib.parsers.ItemParser;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import org.xml.sax.Attributes;

public class PageParserRedirect extends ItemParser {

    private static final String REDIRECT = "redirect";
    private static final String HREF = "href";
    
    public interface OnRedirectListener {
        public void redirect(String url, String urlOld);
    }
    
    private final OnRedirectListener mListener;    
    
    public PageParserRedirect(OnRedirectListener listener) {
        mListener = listener;
    }
    
    @Override
    public void registerParser(final SAXPageParser base){
        base.addXmlHandler(REDIRECT, new SAXParserSpb.XMLStartHandler() {            
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                // A relative href is resolved against the current page URL, and the current URL
                // string is passed as the old URL; an element without an href is ignored.
                String url = attr.getValue(HREF);
                if (!TextUtils.isEmpty(url)) {
                    mListener.redirect(Util.ConvertUrl(base.getUrl(), url), base.getUrlString());
                }
                // Returning null means no end handler is used for this element.
                return null;
            }
        });
    }
}
