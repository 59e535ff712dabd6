/*
 * Rule tests on in-memory documents like those the back-end sends. A VAST ad parser and a content
 * page parser each parse an XML string through SAXPageParser. Each finished page Bundle is handed
 * to a callback that collects it in mPages. A player Filter is read from JSON with Gson and
 * BundleDeserializer, in the way the app reads player filters, and then checked against the
 * current device.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.talnemex.baselib.parsers.ItemParser;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.tv.market.items.AdVast;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.tv.parsers.PageParserAdVast;
import com.talnemex.tv.parsers.PageParserContent;
import com.talnemex.tv.player.info.Device;
import com.talnemex.tv.player.info.Filter;
import com.talnemex.utils.json.BundleDeserializer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules that the pages' parsers and the player filters follow, on documents the back-end may send.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRulesTest {

    /**
     * Parsers deliver each finished page here through the mPages::add callback. JUnit builds a new
     * instance per test, so the list starts empty in each test.
     */
    private final List<Bundle> mPages = new ArrayList<>();

    /**
     * run() parses on the calling thread, so the page is already collected when it returns. Only
     * the first page is returned, and get(0) throws if the parser produced none.
     */
    private Bundle parse(ItemParser parser, String xml) {
        new SAXPageParser(parser, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "http://localhost:8190/page.xml").run();
        return mPages.get(0);
    }

    @Test
    public void vastSkipTimeOfTheExtensionsHoldsWithoutASkipOffset() {
        // The InLine element has no skipoffset, so the skip time can only come from the
        // SkipAfterSeconds extension. Its 2 seconds are expected as 2 × 1000 = 2000 milliseconds.
        final Bundle page = parse(new PageParserAdVast(mPages::add), "<VAST version=\"2.0\"><Ad id=\"a\"><InLine><AdTitle>t</AdTitle>"
                + "<Extensions><SkipAfterSeconds>2</SkipAfterSeconds></Extensions></InLine></Ad></VAST>");
        assertEquals(2000, ((AdVast) page.getParcelable(PageParserAdVast.KEY_AD)).mInLine.mSkipAfterMillis);
    }

    @Test
    public void categoryTypedVideosHoldsVideosWithoutAVideosElement() {
        // The outer content is typed "categories" and has no videos element. Only the item
        // category typed "videos" can make it a page of video categories.
        final Bundle page = parse(new PageParserContent(mPages::add), "<response type=\"content\"><content title=\"Films\" type=\"categories\">"
                + "<category id=\"films\"/><items><category id=\"drama\" href=\"/content/drama.xml\" type=\"videos\"><name>Drama</name></category>"
                + "</items></content></response>");
        // a category of videos among the items makes the page a list of video categories
        assertEquals(MarketCategory.CONTENT_TYPE_VIDEO_CATEGORIES, ((MarketCategory) page.getParcelable(PageParserContent.KEY_CATEGORY)).mContentType);
    }

    /**
     * The "1.x" in ">=1.x" cannot be read as a version.
     */
    @Test
    public void playerFilterWithAnUnreadableAppVersionFitsNoDevice() {
        // read as the app reads the player filters
        final Filter filter = new GsonBuilder().registerTypeAdapter(Bundle.class, new BundleDeserializer()).create().fromJson("{\"app_ver\":[\">=1.x\"]}", Filter.class);
        // The unreadable version rule makes the filter reject even the current device.
        assertFalse(filter.deviceFits(Device.init()));
    }
}
