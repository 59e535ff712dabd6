/*
 * Builds a channel details page. An ItemParserChannel on the response path reports the channel to
 * onNewContent, which sends a page holding the channel, a localized title and the channel id as
 * page id. When the vod_in_channels_details_enabled resource flag is true, an ItemParserVodVideo
 * on response/channel/items also feeds videos through onNewVodVideo into the inherited addItem.
 * mItems is set to null after each channel page, and onNewVodVideo recreates it whenever it is
 * null.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.VodVideo;

import java.net.URL;
import java.util.ArrayList;

//*************************************************************************************************
public class PageParserChannel extends PageParserItemsBase implements ItemParserChannel.OnNewContentListener, ItemParserVodVideo.OnNewVodVideoListener {
    //=============================================================================================
    public static final String              INTENT_FILTER    =".page_channel";
    /**
     * This has the same value as the base KEY_INTENT_FILTER, which it hides.
     */
    public static final String              KEY_INTENT_FILTER="intentFilter";
    public static final String              KEY_CHANNEL      ="channel"      ;
    public static final String              KEY_TITLE        ="title"        ;
    public static final String              KEY_ITEMS        ="items"        ;

    private static final String              RESPONSE   =XmlConst.makeFullName("response");
    private static final String              ITEMS      =XmlConst.makeFullName("response", "channel", "items");

    /**
     * The title string is read from resources once, when the parser is constructed, and is reused
     * for every page.
     */
    private final        String              mChannelDetailsTitle;
    //=============================================================================================
    public interface OnChannelPageRecieveListener {
        void onChannelPage(MarketChannel channelDetails);
    }
    //=============================================================================================
    public PageParserChannel(com.talnemex.baselib.parsers.OnPageRecievedListener listener) {
        super(listener);
        mChannelDetailsTitle = Application.getAppResources().getString(R.string.channel_details);
    }

    //=============================================================================================
    @Override
    public void registerParser(SAXPageParser base) {
        super.registerParser(base);
        URL url= base.getUrl();
        new ItemParserChannel(url, RESPONSE, this).registerParser(base);
        // The flag is checked at each registration, so videos are parsed only when the resource
        // enables them.
        if (Application.getAppResources().getBoolean(R.bool.vod_in_channels_details_enabled)) {
            new ItemParserVodVideo(url, ITEMS, this).registerParser(base);
        }
    }
    //=============================================================================================
    @Override
    public void onNewContent(MarketChannel content) {
        Bundle bb=new Bundle();
        bb.putParcelable(KEY_CHANNEL, content);
        // The same channel object is stored under both "channel" and "category", so readers of
        // either key receive it.
        bb.putParcelable("category", content);
        bb.putString(KEY_TITLE, mChannelDetailsTitle);
        // A null channel leaves the page id unset, and sendPage then derives it from the url.
        if(content!=null)
            bb.putString(KEY_PAGE_ID, content.mId );
        sendPage(bb);

        // After the page is sent, the next video starts a new list through onNewVodVideo.
        mItems   =null   ;
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public void onNewVodVideo(VodVideo item) {
        // The list is created lazily: before the first video, and again after onNewContent has
        // cleared it.
        if( mItems==null ) {
            mItems=new ArrayList<>();
        }
        addItem(item);
    }
    //=============================================================================================
}
