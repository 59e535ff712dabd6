/*
 * Collects payment data from a payment element and its name, period and price children, then
 * reports a MarketPayment when the payment element ends. The attributes and text of the payment
 * and its children land in the public m_ fields. The end handler builds the payment from whatever
 * those fields hold at that moment. Because children close before their parent, name, period and
 * price are already set when it runs.
 */
package com.talnemex.tv.parsers;

import com.talnemex.baselib.parsers.ItemParserBase;
import com.talnemex.baselib.parsers.SAXPageParser;
import com.talnemex.baselib.parsers.XmlConst;
import com.talnemex.tv.market.items.MarketPayment;
import com.talnemex.tv.market.items.Price;
import com.talnemex.utils.SAXParserSpb;
import com.talnemex.utils.Util;

import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ItemParserPayment extends ItemParserBase {

	private static final String PAYMENT = XmlConst.makeFullName("payment");
	private static final String P_NAME = XmlConst.makeFullName("payment", "name");
	private static final String P_PRICE = XmlConst.makeFullName("payment", "price");
	private static final String P_PERIOD = XmlConst.makeFullName("payment", "period");

	private static final String FORMATTED_PRICE = "formatted_price";
	private static final String PRICE = "price";
	private static final String CURRECNCY = "currency";

	private final OnNewPaymentListener mPayListener;

	/**
	 * State written by the four handlers below and read when a payment element ends.
	 */
	public String m_id;
	public String m_name;
	public String m_type;
	public Price m_price;
	public String m_href;
	public String m_phone;
	public String m_period;

	public static interface OnNewPaymentListener {
		public void OnNewPayment(MarketPayment payment);
	}

	public ItemParserPayment(URL baseUrl, String baseXml, OnNewPaymentListener paymentListener) {
		super(baseUrl, baseXml);
		mPayListener = paymentListener;
	}

	@Override
	public void registerParser(SAXPageParser base) {
		base.addXmlHandler(mBaseXml + PAYMENT, new SAXParserSpb.XMLHandler() {

			@Override
			public void endElement(String str) throws SAXException {
				mPayListener.OnNewPayment(new MarketPayment(m_name, m_type, m_price, m_href, m_id, m_phone, m_period));
			}

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				m_id = attr.getValue("id");
				m_type = attr.getValue("type");
				// The href is resolved against the base URL; id and type are kept as read.
				m_href = Util.ConvertUrl(mBaseUrl, attr.getValue("href"));

				return this;
			}
		});
		base.addXmlHandler(mBaseXml + P_NAME, new SAXParserSpb.XMLHandler() {

			@Override
			public void endElement(String str) throws SAXException {
				m_name = str;
			}

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
		});
		base.addXmlHandler(mBaseXml + P_PERIOD, new SAXParserSpb.XMLHandler() {

			@Override
			public void endElement(String str) throws SAXException {
				m_period = str;
			}

			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				return this;
			}
		});
		base.addXmlHandler(mBaseXml + P_PRICE, new SAXParserSpb.XMLStartHandler() {
			@Override
			public SAXParserSpb.XMLEndHandler startElement(Attributes attr) {
				// Price keeps the formatted text, the raw amount and the currency as separate
				// strings, each null when its attribute is absent.
				String formattedPrice = attr.getValue(FORMATTED_PRICE);
				String price = attr.getValue(PRICE);
				String currency = attr.getValue(CURRECNCY);
				m_price = new Price(formattedPrice, price, currency);
				// Returning null requests no end callback, so the price element's text is not
				// used.
				return null;
			}
		});
	}
}
