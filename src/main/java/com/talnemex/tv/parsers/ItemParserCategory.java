/*
 * Builds a MarketCategory for each category element from its attributes, its name child, its
 * optional videos child and its logo image. The start tag resets the per-category fields and reads
 * href, id and type. Child handlers and the image callback fill in the rest. The closing tag emits
 * the category and clears the logo. Fields are shared across categories, so the reset at start and
 * the clear at end keep one category's values from leaking into the next.
 */
package com.talnemex.tv.parsers;

import android.text.TextUtils;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.Image;
import com.talnemex.tv.market.items.MarketCategory;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.SAXParserSpb.XMLElementHandler;
import com.talnemex.utils.SAXParserSpb.XMLHandler;
import com.talnemex.utils.SAXParserSpb.XMLStartHandler;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserCategory extends ItemParserBase implements ItemParserImage.OnNewImageListener, XMLHandler {

	public static interface OnNewCategoryListener{
		public void onNewCategory(MarketCategory category);
	}
	
    private static final String UI_TYPE = "ui_type";
    private static final String VIDEOS = "videos";
    
	private static final String CATEGORY = XmlConst.makeFullName("category");
	private static final String C_NAME = XmlConst.makeFullName("category", "name");
	private static final String C_VIDEOS = XmlConst.makeFullName("category", "videos");

    private static final int DEFAULT_CONTENT_TYPE = 0;
	
	private final OnNewCategoryListener mListener;
	
    /**
     * Set by the image parser's callback and cleared after each category, so a category without a
     * logo gets null rather than the previous logo.
     */
    private Image mLogo;
	
    private String mHref;
	private String mName;
	private String mContentHref;
    private String mId;
    private int mContentType;
    
	public ItemParserCategory(URL baseUrl, String baseXml, OnNewCategoryListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
	}

	@Override
	public void registerParser(SAXPageParser parser) {
	    parser.addXmlHandler(mBaseXml + CATEGORY, this);
	    parser.addXmlHandler(mBaseXml + C_NAME, new XMLElementHandler() {
			@Override
			public void endElement(String value) throws SAXException {
				mName = value;
			}
		});
	    parser.addXmlHandler(mBaseXml + C_VIDEOS, new XMLStartHandler() {
            @Override
            public SAXParserSpb.XMLEndHandler startElement(
                    Attributes attr) {
                // A videos child overrides the type attribute. Its href becomes the content href
                // and the content type is forced to 2, even if the category's type attribute was
                // empty or different.
                mContentHref = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
                mContentType = 2;
                // No end handler is needed because all data comes from the attributes.
                return null;
            }

        });
        // Logo images under the category element report through onNewImage. The name argument is
        // ignored, so if several images are reported, the last one wins.
        new ItemParserImage(mBaseUrl, mBaseXml + CATEGORY, "logo", this).registerParser(parser);
	}

    @Override
    public void onNewImage(String name, Image logo) {
        mLogo = logo;
    }

    @Override
    public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
        // Name and content href are reset to empty strings, so a category without a name or videos
        // child emits "" rather than null or the previous category's values.
        mHref = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));
        mName = "";
        mContentHref = "";
        mId = attr.getValue("id");
        String type = attr.getValue("type");
        if (TextUtils.isEmpty(type))
            mContentType = DEFAULT_CONTENT_TYPE;
        else
            if (TextUtils.equals(type, VIDEOS)) {
                mContentType = 2;
            } else
                mContentType = DEFAULT_CONTENT_TYPE;
        return this;
    }

    @Override
    public void endElement(String body) throws SAXException {
        // The fourth constructor argument is always passed as an empty string.
        final MarketCategory cat = new MarketCategory(mHref, mContentHref, mName, "", mLogo, mId, mContentType);
        mListener.onNewCategory(cat);
        mLogo = null;
    }

}
