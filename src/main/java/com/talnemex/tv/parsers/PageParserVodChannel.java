/*
 * Builds a VOD channel page: a VodChannel with id, name, description and videos, sent with a
 * MarketCategory wrapper when the channel element closes. The channel start handler creates the
 * VodChannel that the name, description and video handlers then fill, so those elements have to
 * come inside the channel element. Videos are admitted only while a running size estimate stays
 * under 256000.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parsers.OnPageRecievedListener;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.VodChannel;
import com.talnemex.tv.market.items.VodVideo;
import com.talnemex.tv.market.items.interfaces.ItemBase;
import com.talnemex.utils.SAXParserSpb;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserVodChannel extends PageParserBase implements SAXParserSpb.XMLHandler, ItemParserVodVideo.OnNewVodVideoListener {

    public static final String KEY_VOD_CHANNEL = "vod";

    public static String INTENT_FILTER = ".page_vod_channel";

    private static final String CHANNEL = XmlConst.makeFullName("response", "channel");
    private static final String C_NAME = XmlConst.makeFullName("response", "channel", "name");
    private static final String C_DESCRIPTION = XmlConst.makeFullName("response", "channel", "description");
    private static final String C_ITEMS = XmlConst.makeFullName("response", "channel", "items");

    private VodChannel mVodChannel;
    private int mParcelSize;

    public PageParserVodChannel(final OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        super.registerParser(base);
        //channel parsing handler
        base.addXmlHandler(CHANNEL, this);
        //channel name parse
        base.addXmlHandler(C_NAME, new SAXParserSpb.XMLElementHandler() {
            @Override
            public void endElement(final String text) throws SAXException {
                // Writes into the VodChannel created by startElement.
                mVodChannel.mName = text;
            }
        });
        //channel description parse
        base.addXmlHandler(C_DESCRIPTION, new SAXParserSpb.XMLElementHandler() {
            @Override
            public void endElement(final String text) throws SAXException {
                mVodChannel.mDescription = text;
            }
        });
        new ItemParserVodVideo(base.getUrl(), C_ITEMS, this).registerParser(base);
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(final Attributes attr) {
        mVodChannel = new VodChannel(attr.getValue("id"));
        // Reset for each channel so that the size budget starts from zero for every document.
        mParcelSize = 0;
        return this;
    }

    @Override
    public void endElement(String text) throws SAXException {
        // Sends only when a channel was started. Clearing mVodChannel afterwards means a second
        // end does not send again.
        if (mVodChannel != null) {
            final Bundle page = new Bundle(2);
            page.putParcelable(KEY_VOD_CHANNEL, mVodChannel);
            page.putString("pageId", mVodChannel.mId);
            final ItemBase parent = new MarketCategory(mUrl, mVodChannel.mName, mVodChannel.mDescription, null, mVodChannel.mId, 2);
            page.putParcelable("category", parent);

            sendPage(page);

            mVodChannel = null;
        }
    }

    @Override
    public void onNewVodVideo(final VodVideo item) {
        // stop adding videos once the estimated parcel size reaches the limit
        if (mParcelSize <= (256000)) {
            // Each video costs the value of getParcelSize() plus 100. The first video that brings
            // the total to 256000 or more is dropped, and so is every later one, because the total
            // only grows. Example: estimates of 150000 and 120000 give totals of 150100 (added)
            // and 270200 (dropped), and later calls then fail the outer check.
            mParcelSize += item.getParcelSize() + 100;
            if (mParcelSize < 256000) {
                mVodChannel.mItems.add(item);
            }
        }
    }
}
