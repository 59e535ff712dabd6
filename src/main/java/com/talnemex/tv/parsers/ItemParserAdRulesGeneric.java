/*
 * Parses a rules element into an AdRulesGeneric value and passes it to a listener. Each setting is
 * kept in its own parser field. The rules start handler resets them to defaults, the child
 * handlers registered under mBaseXml overwrite them as tags appear, and the rules end handler
 * builds a new AdRulesGeneric from their current values. Child tags must therefore sit inside
 * rules, after its start, to affect the result.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.AdRulesGeneric;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.SAXParserSpb.XMLEndHandler;
import com.talnemex.utils.SAXParserSpb.XMLHandler;
import com.talnemex.utils.SAXParserSpb.XMLStartHandler;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserAdRulesGeneric extends ItemParserBase implements SAXParserSpb.XMLHandler {
	
	/**
	 * Used both as the reset value at each rules start and as the fallback for a max_prepare_time
	 * element without a usable value attribute.
	 */
	public static final int MAX_PREPARE_TIME_DEFAULT = 5000;
	/**
	 * These -1 defaults are also the Util.ParseInt fallbacks below, so an absent attribute and a
	 * missing element give the same value.
	 */
	private static final int UPDATE_INTERVAL_DEFAULT = -1;
	private static final int DISPLAY_PERIOD_IMG_DEFAULT = -1;
    private static final int MODE_DEFAULT = 0;
	
	private static final String RULES = XmlConst.makeFullName("rules");
    private static final String R_ADVXML = XmlConst.makeFullName("rules", "advxml");
    private static final String R_MAX_PREPARE_TIME = XmlConst.makeFullName("rules", "max_prepare_time");
    private static final String R_MIN_DISPLAY_PERIOD = XmlConst.makeFullName("rules", "min_display_period");
    private static final String R_VIDEO_CLICK = XmlConst.makeFullName("rules", "video_click");
    private static final String R_VIDEO_URL_PARAM = XmlConst.makeFullName("rules", "video_url_param"); 
    private static final String R_VIDEO_EMBEDDED = XmlConst.makeFullName("rules", "video_embedded");
    private static final String R_SKIP_ADV_BTN = XmlConst.makeFullName("rules", "skip_adv_btn");

    private static final String MODE = "mode";
    private static final String MODE_1CLICK_KEY = "1click";
    private static final String MODE_2CLICK_KEY = "2click";
    private static final String MODE_1CLICK_SILENT_KEY = "1click_silent";
    /**
     * Click-mode codes do not follow key order: 1click is 0, 2click is 1 and 1click_silent is 2.
     * MODE_DEFAULT equals the 1click code.
     */
    private static final int MODE_1CLICK_VALUE = 0;
    private static final int MODE_1CLICK_SILENT_VALUE = 2;
    private static final int MODE_2CLICK_VALUE = 1;

    private static final String UPDATE_INTERVAL = "update_interval";

    private static final String TYPE = "type";
    private static final String AD_TYPE_IMG = "IMG";
    
    private static final String VALUE = "value";
    private static final String DELAY = "delay";
    private static final String DISABLED = "disabled";

    private static final String VIDEO_EMBEDDED_INSTREAM_KEY = "instream";
    private static final int VIDEO_EMBEDDED_INSTREAM = 1;
    private static final String VIDEO_EMBEDDED_INPLAYER_KEY = "inplayer";
    private static final int VIDEO_EMBEDDED_INPLAYER = 2;
    private static final String VIDEO_EMBEDDED_LOCALFILE_KEY = "localfile";
    private static final int VIDEO_EMBEDDED_LOCALFILE = 3;
    private static final int VIDEO_EMBEDDED_DEFAULT = 0;

	private final OnNewAdRulesGenericListener mListener;

	/**
	 * Per-element settings. All of them except mVideoUrlParam are reset in startElement.
	 */
	private int mMaxPrepareTime;
	private int mUpdateInterval;
	private int mMinDisplayPeriodImg;
	private String mVideoUrlParam;
	private int mVideoClickMode;
	private int mVideoEmbedded;
	private int mSkipAdvDelay;
	
	public ItemParserAdRulesGeneric(URL baseUrl, String baseXml, OnNewAdRulesGenericListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml + RULES, this);
		base.addXmlHandler(mBaseXml + R_MAX_PREPARE_TIME, new XMLStartHandler() {
			
			@Override
			public XMLEndHandler startElement(Attributes atts) {
				mMaxPrepareTime = Util.ParseInt(atts.getValue(VALUE), MAX_PREPARE_TIME_DEFAULT);
				return null;
			}
		});
		base.addXmlHandler(mBaseXml + R_ADVXML, new XMLStartHandler() {
			
			@Override
			public XMLEndHandler startElement(Attributes atts) {
				// update_interval is read from the attributes of the advxml element, and its body
				// is not used.
				mUpdateInterval = Util.ParseInt(atts.getValue(UPDATE_INTERVAL), UPDATE_INTERVAL_DEFAULT);
				return null;
			}
		});
		base.addXmlHandler(mBaseXml + R_MIN_DISPLAY_PERIOD, new XMLStartHandler() {
			
			@Override
			public XMLEndHandler startElement(Attributes atts) {
				String type = atts.getValue(TYPE);
				// Only type="IMG", matched case-sensitively, sets the image period. Other types
				// are ignored, so type="img" leaves the -1 default.
				if (AD_TYPE_IMG.equals(type)) {
					mMinDisplayPeriodImg = Util.ParseInt(atts.getValue(VALUE), DISPLAY_PERIOD_IMG_DEFAULT);
				}
				return null;
			}
		});
        base.addXmlHandler(mBaseXml + R_VIDEO_CLICK, new XMLStartHandler() {

            @Override
            public XMLEndHandler startElement(Attributes atts) {
                String mode = atts.getValue(MODE);
                // An unknown or missing mode falls back to MODE_DEFAULT, so mode="3click" gives 0
                // and mode="2click" gives 1.
                if (MODE_1CLICK_KEY.equals(mode))
                    mVideoClickMode = MODE_1CLICK_VALUE;
                else if (MODE_2CLICK_KEY.equals(mode))
                    mVideoClickMode = MODE_2CLICK_VALUE;
                else if (MODE_1CLICK_SILENT_KEY.equals(mode))
                    mVideoClickMode = MODE_1CLICK_SILENT_VALUE;
                else
                    mVideoClickMode = MODE_DEFAULT;
                return null;
            }
        });
        base.addXmlHandler(mBaseXml + R_VIDEO_URL_PARAM, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                return this;
            }

            @Override
            public void endElement(String body) throws SAXException {
                // The body is stored verbatim. It is not reset between rules elements, so a later
                // rules element without this tag carries this value.
                mVideoUrlParam = body;
            }
        });

        base.addXmlHandler(mBaseXml + R_VIDEO_EMBEDDED, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                return this;
            }

            @Override
            public void endElement(String body) throws SAXException {
                // Only exact matches count. Any other body keeps the current value, normally the 0
                // set at rules start.
                if (VIDEO_EMBEDDED_INSTREAM_KEY.equals(body))
                    mVideoEmbedded = VIDEO_EMBEDDED_INSTREAM;
                else if (VIDEO_EMBEDDED_INPLAYER_KEY.equals(body))
                    mVideoEmbedded = VIDEO_EMBEDDED_INPLAYER;
                else if (VIDEO_EMBEDDED_LOCALFILE_KEY.equals(body))
                    mVideoEmbedded = VIDEO_EMBEDDED_LOCALFILE;
            }
        });

        base.addXmlHandler(mBaseXml + R_SKIP_ADV_BTN, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes atts) {
                // Не парсим атрибут delay, если mode="disabled"
                if (!DISABLED.equals(atts.getValue(MODE)))
                    mSkipAdvDelay = Util.ParseInt(atts.getValue(DELAY), -1);
                // Returned only to fit the handler shape; the empty endElement discards the body.
                return this;
            }

            @Override
            public void endElement(String body) throws SAXException {

            }
        });
    }

	@Override
	public XMLEndHandler startElement(Attributes atts) {
		// Resets the settings before child tags run, so values from an earlier rules element do
		// not carry into this one.
		mMaxPrepareTime = MAX_PREPARE_TIME_DEFAULT;
		mUpdateInterval = UPDATE_INTERVAL_DEFAULT;
		mMinDisplayPeriodImg = DISPLAY_PERIOD_IMG_DEFAULT;
		mVideoClickMode = MODE_DEFAULT;
		mVideoEmbedded = VIDEO_EMBEDDED_DEFAULT;
        // Stays -1 if skip_adv_btn is absent or has mode="disabled", because that handler then
        // skips the assignment.
        mSkipAdvDelay = -1;
		return this;
	}

	@Override
	public void endElement(String body) throws SAXException {
		// The argument order is prepare time, update interval, click mode, image period, URL
		// param, embedded mode, skip delay. Swapping two int arguments would still compile.
		mListener.onNewAdRulesGeneric(new AdRulesGeneric(mMaxPrepareTime, mUpdateInterval, mVideoClickMode, mMinDisplayPeriodImg, mVideoUrlParam, mVideoEmbedded, mSkipAdvDelay));
	}

	/**
	 * Receives one AdRulesGeneric for each closed rules element.
	 */
	public interface OnNewAdRulesGenericListener {
		public void onNewAdRulesGeneric(AdRulesGeneric item);
	}

}
