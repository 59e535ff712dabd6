/*
 * Parses one page's XML stream on whichever thread calls run, sending each element to a handler
 * looked up by name in a map that item parsers fill. The constructor creates that map before
 * calling pagePI.registerParser(this), so the page parser can add handlers at once, and handlers
 * can add or remove entries while parsing goes on. The page URL is kept both as text and as a URL;
 * the URL is null when the text is malformed, and the error is only logged.
 */
package com.talnemex.baselib.parsers;

import android.os.Bundle;
import android.util.Xml;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.SAXParserSpb;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class SAXPageParser extends SAXParserSpb implements Runnable {

    private final Bundle mExtras;
    private final URL mBaseUrl;
    private final String mUrl;
    private final InputStream mStream;

    public SAXPageParser(ItemParser pagePI, InputStream in, String url) {
        this(pagePI, in, url, null);
    }

    public SAXPageParser(ItemParser pagePI, InputStream in, String url, Bundle extras) {
        super();
        // Null extras become Bundle.EMPTY, so getTaskExtras never returns null.
        mExtras = (extras != null) ? extras : Bundle.EMPTY;
        mStream = in;
        URL baseUrl;
        try {
            baseUrl = new URL(url);
        }
        catch (MalformedURLException e) {
            baseUrl = null;
            LogTv.e(this, e);
        }
        mBaseUrl = baseUrl;
        mUrl = url;
        m_xmlElements = new HashMap<String, XMLStartHandler>();
        pagePI.registerParser(this);
    }

    public Bundle getTaskExtras() {
        return mExtras;
    }

    public void addXmlHandler(String element, XMLStartHandler handler) {
        m_xmlElements.put(element, handler);
    }

    public void removeXmlHandler(String element) {
        m_xmlElements.remove(element);
    }

    public URL getUrl() {
        return mBaseUrl;
    }

    public String getUrlString() {
        return mUrl;
    }

    /**
     * A page that fails to parse is logged and thrown on, so the caller can report it as failed.
     */
    @Override
    public void run() {
        try {
            Xml.parse(mStream, Xml.Encoding.UTF_8, this);
        }
        catch (Throwable e) {
            LogTv.e(this, e);
            throw new RuntimeException(e);
        }
    }

}
