/*
 * Collects the fields of a broadcast description from child elements and emits one CastDescription
 * when the broadcast element closes. The start tag records the id. The start, end, name,
 * description, genre and production handlers store their text in fields. The closing handler
 * copies those fields into a new object. All paths are registered as they are, without the
 * mBaseXml prefix.
 */
package com.talnemex.tv.parsers;

import android.text.TextUtils;
import android.text.format.Time;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.CastDescription;
import com.talnemex.utils.SAXParserSpb.XMLEndHandler;
import com.talnemex.utils.SAXParserSpb.XMLHandler;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserCastDescription extends ItemParserBase {
	
    private static final String BROADCAST = XmlConst.makeFullName("response", "broadcast");
	public static final String START = XmlConst.makeFullName("response", "broadcast", "start");
    public static final String NAME = XmlConst.makeFullName("response", "broadcast", "name");
    public static final String END = XmlConst.makeFullName("response", "broadcast", "end");
	public static final String DESCRIPTION = XmlConst.makeFullName("response", "broadcast", "description");
    public static final String GENRE = XmlConst.makeFullName("response", "broadcast", "genre");
    public static final String PRODUCTION = XmlConst.makeFullName("response", "broadcast", "production");
	
	public static interface OnNewBroadcastListener{
		public void onNewBroadcast(CastDescription desc);
	}

	private final OnNewBroadcastListener mListener;
    /**
     * Shared by every parseTime call and set to UTC.
     */
    private final Time mTime;

	/**
	 * Only the id is read at the start tag. The other fields are never reset between broadcasts,
	 * so a broadcast missing, for example, a genre element inherits the previous broadcast's
	 * genre.
	 */
	private String mId;
	private long mStart;
	private long mEnd;
	private String mDescription;
	private String mName;
    private String mGenre;
    private String mProduction;

	public ItemParserCastDescription(URL baseUrl, String baseXml, OnNewBroadcastListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
		mTime = new Time("UTC");
	}
	
	@Override
	public void registerParser(SAXPageParser parser) {
	    parser.addXmlHandler(BROADCAST, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                mId = attr.getValue("id");
                return this;
            }
            
            @Override
            public void endElement(String value) throws SAXException {
                // A broadcast with a missing or empty id is dropped silently, though its children
                // have still overwritten the stored fields.
                if (!TextUtils.isEmpty(mId)) {
                    CastDescription desc = new CastDescription(mId);
                    desc.setBegin(mStart);
                    desc.setEnd(mEnd);
                    desc.setGenre(mGenre);
                    desc.setProduction(mProduction);
                    desc.setDescription(mDescription);
                    desc.setName(mName);
                    // A null listener is tolerated here: descriptions are built but discarded.
                    if (mListener != null)
                        mListener.onNewBroadcast(desc);
                }
            }
        });
	    parser.addXmlHandler(START, new XMLHandler() {
	        @Override
	        public void endElement(String value) throws SAXException {
	            // A malformed time throws TimeFormatException, a runtime exception, out of
	            // parseTime; there is no catch here, unlike ItemParserCast.
	            mStart = parseTime(value);
	        }
	        
	        @Override
	        public XMLEndHandler startElement(Attributes attr) {
	            return this;
	        }
	    });
	    parser.addXmlHandler(END, new XMLHandler() {
            @Override
            public void endElement(String value) throws SAXException {
                mEnd = parseTime(value);
            }
            
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                return this;
            }
        });
	    parser.addXmlHandler(NAME, new XMLHandler() {
            @Override
            public void endElement(String value) throws SAXException {
                mName = value;
            }
            
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                return this;
            }
        });
	    parser.addXmlHandler(DESCRIPTION, new XMLHandler() {
            @Override
            public void endElement(String value) throws SAXException {
                mDescription = value;
            }
            
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                return this;
            }
        });
	    parser.addXmlHandler(GENRE, new XMLHandler() {
            @Override
            public void endElement(String value) throws SAXException {
                mGenre = value;
            }
            
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                return this;
            }
        });
	    parser.addXmlHandler(PRODUCTION, new XMLHandler() {
            @Override
            public void endElement(String value) throws SAXException {
                mProduction = value;
            }
            
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                return this;
            }
        });
	}

    /**
     * Parses an RFC 3339 string, caps the year at 2037, normalises to UTC and returns epoch
     * millis. For example, "2045-01-01T00:00:00Z" yields the millis for 2037-01-01T00:00:00Z.
     */
    private long parseTime(final String time) {
        mTime.parse3339(time);
        if (mTime.year > 2037)
            mTime.year = 2037;
        mTime.switchTimezone("UTC");
        return mTime.toMillis(false);
    }

}
