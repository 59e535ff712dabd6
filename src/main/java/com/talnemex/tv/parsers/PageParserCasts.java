/*
 * Gathers the casts inside each response/channels/channel element into one sorted page per
 * channel. This object and an ItemParserCast are both registered on the same channel path.
 * startElement opens a fresh list and reads the channel id, onNewCast appends each cast the item
 * parser reports, and endElement sorts the list, sends it keyed by the channel id and drops it.
 * onNewCast therefore needs startElement to have already run for the enclosing channel.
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
public class PageParserCasts extends PageParserBase implements ItemParserCast.OnNewCastListener, SAXParserSpb.XMLHandler{
    //=============================================================================================
    private static final String ID               ="id";
    public static final String  INTENT_FILTER    =".page_casts";
    public static final String  KEY_CASTS        ="casts";
    /**
     * This has the same value as the base KEY_INTENT_FILTER, which it hides.
     */
    public static final String  KEY_INTENT_FILTER="intentFilter";
    public static final String  KEY_CHANNEL_ID   ="chId";
    //=============================================================================================
    private static final String R_CHANNEL     =XmlConst.makeFullName("response","channels","channel");
    //=============================================================================================
    private ArrayList<Cast>      mCasts;
    private String               mChannelId;
    //=============================================================================================
    public PageParserCasts(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
    }
    //=============================================================================================
    @Override
    public void registerParser(SAXPageParser base) {
        super.registerParser(base);
        base.addXmlHandler(R_CHANNEL, this);
        new ItemParserCast(base.getUrl(),R_CHANNEL, this).registerParser(base);
    }
    //=============================================================================================
    @Override
    public void onNewCast(Cast news) {
        // Appends to the list opened by startElement for the current channel.
        mCasts.add(news);
    }
    //=============================================================================================
    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }
    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        mCasts    =new ArrayList<Cast>();
        // The id attribute must be present, since toLowerCase is called on it. Lowercasing makes
        // "CH1" and "ch1" produce the same id.
        mChannelId=attr.getValue(ID).toLowerCase();
        return this;
    }
    @Override
    public void endElement(String value) throws SAXException {
        Bundle res=new Bundle();
        // Casts are put in their own natural order before sending, whatever order they arrived in.
        Collections.sort(mCasts);
        res.putParcelableArrayList(KEY_CASTS, mCasts   );
        res.putString(KEY_CHANNEL_ID,                     mChannelId);
        // Setting the page id to the channel id prevents sendPage from deriving one from the url.
        res.putString(KEY_PAGE_ID, mChannelId );

        sendPage(res);
        // The list is dropped once sent, so each channel page carries only that channel's casts.
        mCasts=null;
    }
    //=============================================================================================

}
