/*
 * Builds MarketSubscription objects from subscription elements and their children under the base
 * path, and passes each finished one to a listener. The subscription start callback creates the
 * object in mSubscription. The name, description, channels, unsubscribe and confirmation handlers
 * fill it in, and a nested payment parser appends each payment through OnNewPayment. The end
 * callback delivers the object and clears the field, so every child handler depends on an
 * enclosing subscription element having started first.
 */
package com.talnemex.tv.parsers;

import android.content.res.Resources;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketPayment;
import com.talnemex.tv.market.items.MarketSubscription;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For parsing subscriptions
 */
public class ItemParserSubscription extends ItemParserBase implements ItemParserPayment.OnNewPaymentListener {

    public static interface OnNewSubscriptionListener {
        public void OnNewSubscription(MarketSubscription sub);
    }

    private static final String ID = "id", HREF = "href", TYPE = "type", STATUS = "status", SUBSCRIBED = "subscribed";
    /**
     * Type index used when the type attribute matches no entry of the subscription_types resource
     * array.
     */
    private static final int TYPE_DEFAULT = 5;

    private final OnNewSubscriptionListener mSubListener;
    private MarketSubscription mSubscription;
    /**
     * Entries of the subscription_types string array, where an entry's position is the numeric
     * subscription type.
     */
    private final String[] mTypes;

    private static final String SUBSCRIPTION = XmlConst.makeFullName("subscription");
    private static final String S_NAME = XmlConst.makeFullName("subscription", "name"), //
            S_DESCRIPTION = XmlConst.makeFullName("subscription", "description"), //
            S_CHANNELS = XmlConst.makeFullName("subscription", "channels"), //
            S_PAYMENTS = XmlConst.makeFullName("subscription", "payments"), //
            S_CONFIRMATION = XmlConst.makeFullName("subscription", "unsubscribe", "confirmation"), //
            S_UNSUBSCRIBE = XmlConst.makeFullName("subscription", "unsubscribe");

    public ItemParserSubscription(final URL baseUrl, final String baseXml, final OnNewSubscriptionListener listener) {
        super(baseUrl, baseXml);
        mSubListener = listener;
        Resources res = Application.getAppResources();
        mTypes = res.getStringArray(R.array.subscription_types);
    }

    public void registerParser(final SAXPageParser base) {
        base.addXmlHandler(mBaseXml + SUBSCRIPTION, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                String typeVal = attr.getValue(TYPE);
                int type = TYPE_DEFAULT;
                final int n = mTypes.length;
                // A linear search maps the type text to its array index: if the array's third
                // entry equals the attribute, type becomes 2. TextUtils.equals is used so a null
                // attribute does not throw.
                for (int i = 0; i < n; i++) {
                    if (TextUtils.equals(mTypes[i], typeVal)) {
                        type = i;
                        break;
                    }
                }
                // The href is resolved against the base URL. The subscribed flag is set only when
                // status equals subscribed, ignoring case.
                mSubscription = new MarketSubscription(attr.getValue(ID), type, Util.ConvertUrl(mBaseUrl, attr.getValue(HREF)),
                        SUBSCRIBED.equalsIgnoreCase(attr.getValue(STATUS)));
                return this;
            }

            public void endElement(String body) throws SAXException {
                mSubListener.OnNewSubscription(mSubscription);
                mSubscription = null;
            }
        });
        base.addXmlHandler(mBaseXml + S_NAME, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                return this;
            }

            public void endElement(String body) throws SAXException {
                mSubscription.mName = body;
            }
        });
        base.addXmlHandler(mBaseXml + S_DESCRIPTION, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                return this;
            }

            public void endElement(String body) throws SAXException {
                // Description and channel text are trimmed, while name and confirmation keep their
                // raw body.
                mSubscription.mDescription = body.trim();
            }
        });
        base.addXmlHandler(mBaseXml + S_CHANNELS, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                return this;
            }

            public void endElement(String body) throws SAXException {
                mSubscription.mChannelsPromo = body.trim();
            }
        });
        // Confirmation sits inside the unsubscribe element but has its own registered path. The
        // unsubscribe handler below reads only the href attribute.
        base.addXmlHandler(mBaseXml + S_CONFIRMATION, new SAXParserSpb.XMLHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                return this;
            }

            public void endElement(String body) throws SAXException {
                mSubscription.mConfirmation = body;
            }
        });
        base.addXmlHandler(mBaseXml + S_UNSUBSCRIBE, new SAXParserSpb.XMLStartHandler() {

            public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
                mSubscription.mUnsubscribeHref = Util.ConvertUrl(mBaseUrl, attr.getValue(HREF));
                return null;
            }
        });

        // Payments are parsed by a separate parser rooted at the payments child path, with this
        // object as its listener, so payment elements are expected inside a subscription that has
        // already started.
        new ItemParserPayment(mBaseUrl, mBaseXml + S_PAYMENTS, this).registerParser(base);
    }

    public void OnNewPayment(MarketPayment payment) {
        // Appends to the subscription currently being built, in document order.
        mSubscription.mPayments.add(payment);
    }
}
