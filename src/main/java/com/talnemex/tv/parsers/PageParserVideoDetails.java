/*
 * Sends a video details page: the video, its description, a localized title and the subscriptions
 * listed for it. Subscription callbacks accumulate into a lazily created list. The video callback
 * packs that list into the Bundle and sends it, so only subscriptions reported before that
 * callback reach the page. The list is cleared after every video callback, whether or not a page
 * was sent.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.baselib.parsers.OnPageRecievedListener;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.tv.market.items.VodVideo;

import java.net.URL;
import java.util.ArrayList;

public class PageParserVideoDetails extends PageParserBase implements ItemParserVodVideo.OnNewVodVideoListener, ItemParserSubscription.OnNewSubscriptionListener {

    public static final String INTENT_FILTER = ".page_vod_details";

    public static final String KEY_TITLE = "title";
    public static final String KEY_VIDEO = "video";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_ITEMS = "items";

    public static final String PAGE_ID = "Vod Details page";

    private static final String RESPONSE = XmlConst.makeFullName("response");
    private static final String ITEMS = XmlConst.makeFullName("response", "video", "subscriptions");

    //Variables, used in parsing
    public ArrayList<MarketSubscription> mSubs;

    public PageParserVideoDetails(final OnPageRecievedListener listener) {
        super(listener);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        super.registerParser(base);
        final URL url = base.getUrl();
        //vodvideo parsing handler
        new ItemParserVodVideo(url, RESPONSE, this).registerParser(base);
        // Subscriptions are read from response/video/subscriptions, below the response element
        // watched by the video parser.
        new ItemParserSubscription(url, ITEMS, this).registerParser(base);
    }

    @Override
    public void onNewVodVideo(final VodVideo item) {
        if (item != null) {
            //send item as a plain page to the activity
            final Bundle page = new Bundle();
            page.putString(KEY_DESCRIPTION, item.mDescription);
            page.putParcelable(KEY_VIDEO, item);
            page.putString(KEY_TITLE, Application.getAppResources().getString(R.string.video_description));
            // Null if no subscription callback ran before this one.
            page.putParcelableArrayList(KEY_ITEMS, mSubs);
            if (item != null) {
                page.putString("pageId", item.mId);
            }
            sendPage(page);
        }

        //clear variables used in parsing
        mSubs = null;
    }

    @Override
    public void OnNewSubscription(final MarketSubscription subs) {
        // Created on the first subscription callback. Null subscriptions are skipped, but they
        // still cause the list to be created.
        if (mSubs == null) {
            mSubs = new ArrayList<MarketSubscription>();
        }
        if (subs != null) {
            mSubs.add(subs);
        }
    }
}
