/*
 * Routes SAX events to handlers looked up per element, keeping a stack of end handlers that
 * follows element nesting. Each start tag extends a lowercase path such as "/feed/item/title". A
 * handler registered for the full path wins, and the bare element name is the fallback. Text is
 * collected only while the innermost element has an end handler. Subclasses must fill
 * m_xmlElements with lowercase keys before parsing.
 */
package com.talnemex.utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SAXParserSpb extends DefaultHandler {

	protected static final String TAG = "XmlParser";
	protected static final String STR_EMPTY = "";

	protected final StringBuilder m_elementText = new StringBuilder();
	protected final StringBuilder m_qualifiedElementName = new StringBuilder();

	protected final ArrayList<XMLEndHandler> m_endHandlers = new ArrayList<XMLEndHandler>(8);
	protected HashMap<String, XMLStartHandler> m_xmlElements;

	public static interface XMLHandler extends XMLStartHandler, XMLEndHandler {
	}

	public static interface XMLStartHandler {
		public XMLEndHandler startElement(Attributes attr);
	}

	public static interface XMLEndHandler {
		public void endElement(String elementText) throws SAXException;
	}

	/**
	 * Returns itself from startElement, so one object handles both the start and the end of an
	 * element.
	 */
	public static abstract class XMLElementHandler implements XMLStartHandler, XMLEndHandler {
		@Override
		public XMLEndHandler startElement(final Attributes attr) {
			return this;
		}
	}

	public SAXParserSpb() {
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		final String nameLowerCase = localName.toLowerCase();
		m_qualifiedElementName.append("/" + nameLowerCase);
		XMLStartHandler startHandler = m_xmlElements.get(m_qualifiedElementName.toString());
		if (startHandler == null) {
			startHandler = m_xmlElements.get(nameLowerCase);
		}
		// A null is pushed when nothing matches, so the stack depth still equals the element depth
		// and endElement pops the right entry.
		m_endHandlers.add(startHandler == null ? null : startHandler.startElement(attributes));
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {

		if (getEndHandler() != null) {
			m_elementText.append(ch, start, length);
		}
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		final XMLEndHandler endHandler = popEndHandler();
		if (endHandler != null) {
			endHandler.endElement(m_elementText.length() > 0 ? m_elementText.toString().trim() : STR_EMPTY);
		}
		// Cleared at every end tag, so a handler sees only the text since the last element closed.
		m_elementText.setLength(0);
		// Removes "/" plus the local name, undoing the append made in startElement.
		m_qualifiedElementName.delete(m_qualifiedElementName.length() - localName.length() - 1, m_qualifiedElementName.length());
	}

	protected XMLEndHandler getEndHandler() {
		final int iLast = m_endHandlers.size() - 1;
		return iLast >= 0 ? m_endHandlers.get(iLast) : null;
	}

	protected XMLEndHandler popEndHandler() {
		final int iLast = m_endHandlers.size() - 1;
		return iLast >= 0 ? m_endHandlers.remove(iLast) : null;
	}
}
