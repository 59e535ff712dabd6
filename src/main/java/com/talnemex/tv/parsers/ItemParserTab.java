/*
 * Reads tab elements under the base path into MarketTab objects and reports each to a listener
 * together with its selected flag. The start callback keeps the resolved href, the selected flag
 * and the type attribute in fields. The end callback combines them with the element text.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketTab;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For parsing store catalog categories
 */
public class ItemParserTab extends ItemParserBase {

    public static interface OnNewTabListener {
        public void onNewTab(MarketTab tab, boolean selected);
    }

    private static final String HREF = "href", SELECTED = "selected", TYPE = "type";

    private final OnNewTabListener mListener;
    private String mHref, mType;
    private boolean mSelected;

    private static final String TAB = XmlConst.makeFullName("tab");

    public ItemParserTab(final URL baseUrl, final String baseXml, final OnNewTabListener listener) {
        super(baseUrl, baseXml);
        mListener = listener;
    }

    public void registerParser(final SAXPageParser base) {

        base.addXmlHandler(mBaseXml + TAB, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                mHref = Util.ConvertUrl(mBaseUrl, attr.getValue(HREF));
                // Only the text true, in any case, marks a tab selected; a missing attribute or
                // any other value leaves it unselected.
                mSelected = "true".equalsIgnoreCase(attr.getValue(SELECTED));
                mType = attr.getValue(TYPE);
                return this;
            }

            public void endElement(String body) throws SAXException {
                // The fields are not reset afterward, but each start callback overwrites all three
                // before the matching end.
                mListener.onNewTab(new MarketTab(body, mHref, mType), mSelected);
            }
        });
    }
}
