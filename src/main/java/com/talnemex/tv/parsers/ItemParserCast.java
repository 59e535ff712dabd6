/*
 * Turns each cast element into a Cast with begin and end times in UTC milliseconds. The start tag
 * parses the begin and end attributes with one shared Time and keeps the results and the href in
 * fields. When the element closes, those fields and the element text go to the listener. The
 * fields carry state from the start tag to the end tag, so they must be read before the next cast
 * starts.
 */
package com.talnemex.tv.parsers;

import android.text.format.Time;
import android.util.TimeFormatException;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.utils.SAXParserSpb.XMLEndHandler;
import com.talnemex.utils.SAXParserSpb.XMLHandler;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserCast extends ItemParserBase {

    public interface OnNewCastListener {
        public void onNewCast(Cast cast);
    }
    
    private static final String CAST = XmlConst.makeFullName("cast");

    private static final String BEGIN = "begin";
    private static final String END = "end";
    private static final String HREF = "href";
    
    /**
     * Reused for every conversion, so it is only valid within one parse-and-convert sequence.
     */
    private final Time mTime;
    
	private final OnNewCastListener mListener;

    private long mBegin;
    private long mEnd;
    private String mHref;

	public ItemParserCast(URL baseUrl, String baseXml,
			OnNewCastListener listener) {
		super(baseUrl, baseXml);
		mListener = listener;
		mTime = new Time("UTC");
	}

	@Override
	public void registerParser(SAXPageParser parser) {
	    parser.addXmlHandler(mBaseXml + CAST, new XMLHandler() {
            @Override
            public XMLEndHandler startElement(Attributes attr) {
                try {
                    // Years above 2037 are clamped before conversion, so "2040-03-01T10:00:00Z" is
                    // stored as the millis for 2037-03-01T10:00:00Z.
                    mTime.parse3339(attr.getValue(BEGIN));
                    if (mTime.year > 2037)
                        mTime.year = 2037;
                    mTime.switchTimezone("UTC");
                    mBegin = mTime.toMillis(false);
                    mTime.parse3339(attr.getValue(END));
                    if (mTime.year > 2037)
                        mTime.year = 2037;
                    mTime.switchTimezone("UTC");
                    mEnd = mTime.toMillis(false);
                    mHref = makeHref(attr.getValue(HREF));
                } catch(TimeFormatException tfe) {
                    tfe.printStackTrace();
                }
                return this;
            }
            
            @Override
            public void endElement(String value) throws SAXException {
                mListener.onNewCast(new Cast(value, mBegin, mEnd, mHref));
            }
        });
	}

}
