/*
 * Common base for the page parsers. registerParser records the response url in string and URL
 * form. Subclasses build a Bundle and pass it to sendPage, which adds the intent filter, the url
 * and a page id before handing it to the listener. Subclasses that call the super registerParser
 * have mUrl and mBaseUrl set before their own handlers read them.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parsers.ItemParser;
import com.talnemex.baselib.parsers.SAXPageParser;

import java.net.URL;

//*************************************************************************************************
public abstract class PageParserBase extends ItemParser {

    //=============================================================================================
    protected static final  int    MAX_PARCEL_SIZE_BYTES=256000;
    protected static final  int    MAX_VIDEOS_COUNT     =150;
    protected static final  int    PARCELABLE_NAME_SIZE =100;

                            //common keys
    public static final String  KEY_INTENT_FILTER        = "intentFilter";
    public static final String  KEY_CREATE_TIME          = "crTime";
    public static final String  KEY_PAGE_ID              = "pageId";
    //=============================================================================================
    protected         URL        mBaseUrl;
    /**
     * mUrl is the string form reported in every page; mBaseUrl is the URL object that subclasses
     * resolve relative links against.
     */
    protected         String     mUrl; //full url string
    private final com.talnemex.baselib.parsers.OnPageRecievedListener mListener;
    //=============================================================================================
    public PageParserBase(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        mListener=listener;
    }
    //=============================================================================================
    @Override
    public void registerParser(SAXPageParser base) {
        mUrl    =base.getUrlString();
        mBaseUrl=base.getUrl();
    }
    //=============================================================================================
    public abstract String getIntentFilter();
    //=============================================================================================
    public void sendPage(Bundle page){
        // With no listener the page is dropped. A null page is replaced by an empty Bundle, so the
        // common keys are still delivered.
        if(mListener!=null){
            if( page==null ) page=new Bundle();
            // These keys are written last and overwrite any same-named values a subclass put in
            // the page.
            page.putString(KEY_INTENT_FILTER, getIntentFilter());
            page.putString("url"            , mUrl);

            // The fallback id applies only when the subclass set no page id. It is the url tail
            // from the last slash, slash included: for ".../tv/channels" the id is "/channels".
            if(!page.containsKey(KEY_PAGE_ID) && (mUrl!=null)){
                page.putString(KEY_PAGE_ID  ,mUrl.substring(mUrl.lastIndexOf("/")));
            }
            mListener.onPageRecieved(page);
        }
    }
    //=============================================================================================
}
