/*
 * Builds one Advertisement per ad element and hands it to the listener when the element closes.
 * startElement creates mAd from the ad's attributes. The anonymous handlers for url, beacon,
 * video, external_xml and html_data fill that object as their elements close. ItemParserAdAction
 * and ItemParserAdRules call back into this class to attach actions and rules. Every child handler
 * and callback writes through mAd, so it relies on the parser delivering them between the ad's
 * start and end, while mAd is set.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.baselib.parcelables.AdAction;
import com.talnemex.tv.market.items.AdRules;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.utils.SAXParserSpb.XMLEndHandler;
import com.talnemex.utils.SAXParserSpb.XMLHandler;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserAdvertisement extends ItemParserBase implements
        ItemParserAdAction.OnNewAdActionListener, ItemParserAdRules.OnNewAdRulesListener, XMLHandler {

    private static final String AD_TYPE_IMG = "IMG";
    private static final String AD_TYPE_VIDEO = "VIDEO";
    private static final String AD_TYPE_VAST = "VAST";
    private static final String AD_TYPE_HTML = "HTML";
    private static final int AD_TYPE_DEFAULT = -1;
    
    private static final String A_AD = XmlConst.makeFullName("ad");
    private static final String A_ACTIONS = XmlConst.makeFullName("ad", "actions");
    private static final String A_URL = XmlConst.makeFullName("ad", "url");
    private static final String A_BEACON = XmlConst.makeFullName("ad", "beacons", "beacon");
    private static final String A_VIDEO = XmlConst.makeFullName("ad", "video");
    private static final String A_HTML_DATA = XmlConst.makeFullName("ad", "html_data");
    private static final String A_EXTERNAL_XML = XmlConst.makeFullName("ad", "external_xml");
    
    private static final String SX = "sx";
    private static final String SY = "sy";
    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String CACHING = "caching";
    private static final String DURATION = "duration";
    private static final String USE_DIRECT_URL = "use_direct_url";
	private static final String TRUE = "true";
	private static final String PRECACHE = "precache";
    
    private static final int SX_DEFAULT = 300;
    private static final int SY_DEFAULT = 250;

    private static final String GIF = "gif";
	
	static public interface OnNewAdvertisementListener{
        public void onNewAdvertisement(Advertisement ad);	    
	}
	
	/**
	 * Receives each finished ad; it is called once per closed ad element and never null-checked.
	 */
	private final OnNewAdvertisementListener mAdListener;
	
    /**
     * The ad being built; set in startElement and cleared in endElement, so it is null outside an
     * ad element.
     */
    private Advertisement mAd;
    
	public ItemParserAdvertisement(URL baseUrl, String baseXml, OnNewAdvertisementListener adListener) {
		super(baseUrl, baseXml);
		mAdListener = adListener;
	}
	
	@Override
	public void registerParser(SAXPageParser parser) {
		parser.addXmlHandler(mBaseXml + A_AD, this);
		parser.addXmlHandler(mBaseXml + A_URL, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                return this;
            }
            
            @Override
            public void endElement(String value) throws SAXException {
                // The URL is resolved against mBaseUrl before the gif check, so the suffix test
                // runs on the converted string; "BANNER.GIF" matches because of toLowerCase.
                String url = Util.ConvertUrl(mBaseUrl, value);
                // an image ad pointing to a gif gets its own type
                if (mAd.mType == 0 && url.toLowerCase().endsWith(GIF))
                    mAd.mType = 1;
                mAd.mUrl = url;
            }
	    });
        parser.addXmlHandler(mBaseXml + A_BEACON, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                return this;
            }
            
            @Override
            public void endElement(String value) throws SAXException {
                // Beacons accumulate, so an ad with three beacon elements ends with three entries
                // in mBeacons, in document order.
                mAd.mBeacons.add(Util.ConvertUrl(mBaseUrl, value));
            }
        });
        parser.addXmlHandler(mBaseXml + A_VIDEO, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                // Both attributes are read at the start tag because the element text is only
                // available in endElement; a missing duration is passed to ParseInt with a default
                // of 0.
                mAd.mVideoDuration = Util.ParseInt(attr.getValue(DURATION), 0);
                // Case-insensitive, so "TRUE" or "True" enables direct URLs; a missing attribute
                // gives false.
                mAd.mUseDirectUrl = TRUE.equalsIgnoreCase(attr.getValue(USE_DIRECT_URL));
                return this;
            }
            
            @Override
            public void endElement(String value) throws SAXException {
                mAd.mVideo = Util.ConvertUrl(mBaseUrl, value);
            }
        });
        parser.addXmlHandler(mBaseXml + A_EXTERNAL_XML, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                return this;
            }
            
            @Override
            public void endElement(String value) throws SAXException {
                mAd.mExternalXml = Util.ConvertUrl(mBaseUrl, value);
            }
        });
        parser.addXmlHandler(mBaseXml + A_HTML_DATA, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                return this;
            }
            
            @Override
            public void endElement(String value) throws SAXException {
                // Stored as raw text, unlike the other children, which go through Util.ConvertUrl.
                mAd.mHtmlData = value;
            }
        });
        
        // Action elements under ad/actions come back through onNewAdAction, which appends them to
        // the current ad.
        new ItemParserAdAction(mBaseUrl, mBaseXml + A_ACTIONS, this).registerParser(parser);
        // The rules parser gets the ad element's own path and reports through onNewAdRules, which
        // sets the current ad's rules.
        new ItemParserAdRules(mBaseUrl, mBaseXml + A_AD, this).registerParser(parser);
	}

    @Override
    public XMLEndHandler startElement(Attributes attr) {
        // Type strings map case-insensitively: IMG to 0, VIDEO to 2, VAST to 3, HTML to 4. A
        // missing or unknown type keeps AD_TYPE_DEFAULT (-1), since equalsIgnoreCase(null) is
        // false.
        String typeStr = attr.getValue(TYPE);
        int type = AD_TYPE_DEFAULT;
        if(typeStr != null)
            typeStr = typeStr.toUpperCase();
        if(AD_TYPE_IMG.equalsIgnoreCase(typeStr))
            type = 0;
        else if(AD_TYPE_VIDEO.equalsIgnoreCase(typeStr))
            type = 2;
        else if(AD_TYPE_VAST.equalsIgnoreCase(typeStr))
            type = 3;
        else if(AD_TYPE_HTML.equalsIgnoreCase(typeStr))
            type = 4;
        
        // Util.ParseInt is given 300 and 250 as the defaults for the sx and sy attributes.
        final int sx = Util.ParseInt(attr.getValue(SX), SX_DEFAULT);
        final int sy = Util.ParseInt(attr.getValue(SY), SY_DEFAULT);
        final String id = attr.getValue(ID);
        // Unlike use_direct_url, these checks are case-sensitive: caching="True" yields false and
        // only the exact string "true" yields true.
        final boolean caching = TRUE.equals(attr.getValue(CACHING));
		final boolean precache = TRUE.equals(attr.getValue(PRECACHE));
        mAd = new Advertisement(type, caching, precache, id, sx, sy);
        return this;
    }

    @Override
    public void endElement(String body) throws SAXException {
        // The listener receives the object itself, then the reference is dropped so the next ad
        // starts from a fresh instance.
        mAdListener.onNewAdvertisement(mAd);
        mAd = null;
    }
    
	@Override
	public void onNewAdAction(AdAction action) {
		mAd.mActions.add(action);
	}

	@Override
	public void onNewAdRules(AdRules rules) {
	    mAd.mAdRules = rules;
	}

}
