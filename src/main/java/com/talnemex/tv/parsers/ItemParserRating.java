/*
 * Turns a rating element under the base path into a Rating object handed to a listener. The start
 * callback stores the votes count and the user's own score from attributes in fields. The end
 * callback adds the element text as the overall score, fires the listener and resets both fields.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.Rating;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For parsing ratings
 */
public class ItemParserRating extends ItemParserBase {

    public static interface OnNewRatingListener {
        public void OnNewRating(Rating rating);
    }

    private static final String VOTES = "votes", MY_RATING = "my_rating";

    private final OnNewRatingListener mListener;
    private int mVotes, mMyRating;

    private static final String R_RATING = XmlConst.makeFullName("rating");

    public ItemParserRating(final URL baseUrl, final String baseXml, final OnNewRatingListener listener) {
        super(baseUrl, baseXml);
        mListener = listener;
    }

    public void registerParser(final SAXPageParser base) {
        base.addXmlHandler(mBaseXml + R_RATING, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                mVotes = Util.ParseInt(attr.getValue(VOTES), 0);
                // Scores are kept as whole tenths, rounded half up: a my_rating of 4.26 gives 42.6
                // + 0.5 = 43.1, cast to 43. A missing value takes the 0.0f default and gives 0.
                mMyRating = (int) (Util.ParseFloat(attr.getValue(MY_RATING), 0.0f) * 10 + 0.5f);
                return this;
            }

            public void endElement(String body) throws SAXException {
                // The body goes through the same tenths rounding, so a text of 3.5 becomes 35.
                mListener.OnNewRating(new Rating(mVotes, (int) (Util.ParseFloat(body, 0.0f) * 10 + 0.5f), mMyRating));
                mVotes = 0;
                mMyRating = 0;
            }
        });
    }
}
