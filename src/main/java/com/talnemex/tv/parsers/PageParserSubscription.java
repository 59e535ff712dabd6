/*
 * Collects the channels and categories listed under a subscription and sends them, with the
 * subscription itself and a localized title, as one page. registerParser creates the shared list
 * and registers three item parsers whose callbacks land here. Channel and category callbacks
 * append to the list in the order they fire. The subscription callback builds and sends the
 * Bundle, then drops the list.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;
import android.os.Parcelable;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.baselib.parsers.OnPageRecievedListener;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.MarketSubscription;

import java.net.URL;
import java.util.ArrayList;

public class PageParserSubscription extends PageParserBase
        implements ItemParserSubscription.OnNewSubscriptionListener, ItemParserChannel.OnNewContentListener,
        ItemParserCategory.OnNewCategoryListener {

    public static final String KEY_TITLE = "title";
    public static final String KEY_CHANNELS = "channels";
    public static final String KEY_SUBSCRIPTION = "subscription";
    public static final String KEY_INTENT_FILTER = "intentFilter";

    private static final String SUBSCRIPTION = XmlConst.makeFullName("response");
    private static final String ITEMS = XmlConst.makeFullName("response", "subscription", "items");

    public static final String INTENT_FILTER = ".page_subscription";

    private final String mSubscriptionDetailsTitle;

    private ArrayList<Parcelable> mChannels;


    public PageParserSubscription(final OnPageRecievedListener listener) {
        super(listener);
        // Resolved from the app resources once per parser instance.
        mSubscriptionDetailsTitle = Application.getAppResources().getString(R.string.subscription_details);
    }

    @Override
    public void registerParser(final SAXPageParser base) {
        super.registerParser(base);
        final URL url = base.getUrl();
        // Created before the item parsers are registered, so it exists before they report
        // anything.
        mChannels = new ArrayList<Parcelable>();
        new ItemParserSubscription(url, SUBSCRIPTION, this).registerParser(base);
        new ItemParserChannel(url, ITEMS, this).registerParser(base);
        // Channels and categories share the ITEMS path and the same list, so the page holds both
        // kinds mixed in callback order.
        new ItemParserCategory(url, ITEMS, this).registerParser(base);
    }

    @Override
    public void OnNewSubscription(final MarketSubscription subs) {
        final Bundle res = new Bundle();
        res.putParcelable(KEY_SUBSCRIPTION, subs);
        // Holds only the channels and categories reported before this callback.
        res.putParcelableArrayList(KEY_CHANNELS, mChannels);
        res.putString(KEY_TITLE, mSubscriptionDetailsTitle);
        if (subs != null) {
            // Without a subscription the page carries no pageId.
            res.putString("pageId", subs.mId);
        }
        sendPage(res);
        mChannels = null;
    }

    @Override
    public void onNewContent(final MarketChannel content) {
        mChannels.add(content);
    }

    @Override
    public void onNewCategory(final MarketCategory category) {
        mChannels.add(category);
    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }
}
