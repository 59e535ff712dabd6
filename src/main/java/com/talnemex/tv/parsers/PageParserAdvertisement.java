/*
 * Collects advertisements and generic ad rules from a response page and sends them in one Bundle
 * when parsing ends. registerParser creates the bundle and the ads list, then registers the
 * generic-rules item parser on the response element and the advertisement item parser on the ads
 * element; both report back through listener callbacks. The ads element's start reads the expiry
 * period. endParsing fills unset per-ad values from the generic rules, publishes the bundle and
 * clears all state, so registerParser must run again before the next parse.
 */
package com.talnemex.tv.parsers;

import android.os.Bundle;

import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdRulesGeneric;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PageParserAdvertisement extends PageParserBase implements ItemParserAdvertisement.OnNewAdvertisementListener,
        ItemParserAdRulesGeneric.OnNewAdRulesGenericListener, SAXParserSpb.XMLHandler {

    public static final String INTENT_FILTER = ".page_advertisement";

    public static final String KEY_ADS = "ads";
    public static final String KEY_ADS_EXPIRES_PERIOD = "exp";
    public static final String KEY_RULES_GENERIC = "genRules";
    /**
     * The key to get current value of videoUrlParam after PageParserAdvertisement parsing.
     */
    public static final String KEY_VIDEO_URL_PARAM = "videoUrlParam";

    private static final String RESPONSE = XmlConst.makeFullName("response");
    private static final String ADS = XmlConst.makeFullName("response", "ads");
    private static final String EXPIRE_PERIOD = "expire_period";

    private ArrayList<Advertisement> mAds;
    private AdRulesGeneric mGenericRules;
    private Bundle mRes;

    public PageParserAdvertisement(com.talnemex.baselib.parsers.OnPageRecievedListener mListener) {
        super(mListener);
    }

    @Override
    public void registerParser(SAXPageParser base) {
        super.registerParser(base);
        final URL baseUrl = base.getUrl();
        if (mRes == null) {
            mRes = new Bundle();
        }
        // Created before any element is read, because onNewAdvertisement adds to this list.
        mAds = new ArrayList<Advertisement>();
        new ItemParserAdRulesGeneric(baseUrl, RESPONSE, this).registerParser(base);
        base.addXmlHandler(ADS, this);
        new ItemParserAdvertisement(baseUrl, ADS, this).registerParser(base);
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        // The expire_period attribute is parsed as an int with 0 passed as the fallback.
        mRes.putInt(KEY_ADS_EXPIRES_PERIOD, Util.ParseInt(attr.getValue(EXPIRE_PERIOD), 0));
        return this;
    }

    /**
     * Nothing is sent at the closing tag; the page is published in endParsing, so rules reported
     * anywhere in the document are included.
     */
    @Override
    public void endElement(String text) throws SAXException {

    }

    @Override
    public String getIntentFilter() {
        return INTENT_FILTER;
    }

    @Override
    public void onNewAdvertisement(Advertisement ad) {
        mAds.add(ad);
    }

    @Override
    public void onNewAdRulesGeneric(AdRulesGeneric item) {
        mGenericRules = item;
    }

    @Override
    public void endParsing() {
        // Defaults are applied before the list goes into the bundle, so receivers see the
        // filled-in values.
        applyDefaultValues(mAds, mGenericRules);
        mRes.putParcelableArrayList(KEY_ADS, mAds);
        mRes.putString("pageId", "ads.xml");
        if (mGenericRules != null) {
            mRes.putParcelable(KEY_RULES_GENERIC, mGenericRules);
            mRes.putString(KEY_VIDEO_URL_PARAM, mGenericRules.mVideoUrlParam);
        }
        sendPage(mRes);
        mRes = null;
        mAds = null;
        mGenericRules = null;
    }

    /**
     * Does nothing if there are no generic rules or no ads.
     */
    private void applyDefaultValues(List<Advertisement> ads, AdRulesGeneric generic) {
        if (generic == null || ads == null) {
            return;
        }
        int minDisplayTime = mGenericRules.mMinDisplayPeriodIMG;
        int maxPrepareTime = mGenericRules.mMaxPrepareTime;

        for (Advertisement ad : ads) {
            // A value of zero or less on the ad means unset, e.g. generic 5 with ad 0 gives 5,
            // while an ad value of 3 is kept.
            if (maxPrepareTime > 0 && ad.getMaxPrepareTime() <= 0) {
                ad.setMaxPrepareTime(maxPrepareTime);
            }
            // The minimum display time is filled in only for ads whose mType is 0.
            if (minDisplayTime > 0 && ad.mType == 0 && ad.getMinDisplayTime() <= 0) {
                ad.setMinDisplayTime(minDisplayTime);
            }
            // An ad without rules of its own gets no embedding or skip delay from the generic ones.
            if (ad.mAdRules == null) {
                continue;
            }

            // For embedding, 0 means unset; for the skip delay, -1 means unset, and a generic -1
            // is never copied.
            if (mGenericRules.mVideoEmbedded != 0 && ad.mAdRules.mVideoEmbedded == 0) {
                ad.mAdRules.mVideoEmbedded = mGenericRules.mVideoEmbedded;
            }

            if (mGenericRules.mSkipAdvDelay != -1 && ad.mAdRules.mSkipAdvDelay == -1) {
                ad.mAdRules.mSkipAdvDelay = mGenericRules.mSkipAdvDelay;
            }
        }
    }
}
