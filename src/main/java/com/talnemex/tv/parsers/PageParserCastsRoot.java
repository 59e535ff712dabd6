/*
 * Builds one sorted page of casts per channels/channel element, for responses where that path does
 * not start with a response segment. An anonymous handler and an ItemParserCast share the channel
 * path and the fields. The handler's start opens the list and reads the channel id, onNewCast
 * appends each cast that is reported, and the handler's end sorts the list, sends it and clears
 * it. onNewCast depends on the handler's start having run first for the enclosing channel.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.utils.SAXParserSpb;

import java.util.ArrayList;
import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//*************************************************************************************************
public class PageParserCastsRoot extends PageParserBase implements ItemParserCast.OnNewCastListener{
    //=============================================================================================
    private static final String ID               ="id";
    /**
     * The filter and keys match PageParserCasts, so receivers get the same page shape from either
     * parser.
     */
    public static final String  INTENT_FILTER    =".page_casts";
    public static final String  KEY_CASTS        ="casts";
    public static final String  KEY_INTENT_FILTER="intentFilter";
    public static final String  KEY_CHANNEL_ID   ="chId";
    //=============================================================================================
    private static final String R_CHANNEL     =XmlConst.makeFullName("channels","channel");
    //=============================================================================================
    private ArrayList<Cast>      mCasts;
    private String               mChannelId;
    //=============================================================================================
    public PageParserCastsRoot(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }
    //=============================================================================================
    @Override
    public void registerParser(SAXPageParser base) {
        super.registerParser(base);
        // The anonymous handler writes the outer fields, which is how onNewCast finds the list for
        // the current channel.
        base.addXmlHandler(R_CHANNEL,new SAXParserSpb.XMLHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                mCasts    =new ArrayList<Cast>();
                // The id attribute is required, since it is lowercased directly; "CH1" and "ch1"
                // map to the same page id.
                mChannelId=attr.getValue(ID).toLowerCase();
                return this;
            }
            @Override
            public void endElement(String value) throws SAXException {
                Bundle res=new Bundle();
                // Sorting uses Cast's natural ordering, so arrival order does not matter.
                Collections.sort(mCasts);
                res.putParcelableArrayList(KEY_CASTS, mCasts   );
                res.putString(KEY_CHANNEL_ID,                     mChannelId);
                // An explicit page id keeps sendPage from falling back to the url tail.
                res.putString(KEY_PAGE_ID, mChannelId );

                sendPage(res);
                mCasts=null;
            }
        });
        new ItemParserCast(base.getUrl(),R_CHANNEL, this).registerParser(base);
    }

    //=============================================================================================
    @Override
    public void onNewCast(Cast news) {
        // The list exists only between the handler's start and end for a channel.
        mCasts.add(news);
    }
    //=============================================================================================
    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }
    //=============================================================================================

}
