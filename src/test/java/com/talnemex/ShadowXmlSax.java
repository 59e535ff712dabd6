/*
 * Replaces the static Xml.parse(InputStream, Encoding, ContentHandler) with a JDK SAX reader that
 * feeds the given handler directly. A new factory and reader are made on every call, so parses
 * share no state.
 */
package com.talnemex;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Robolectric has no Expat, which android.util.Xml's SAX parsing runs on; this shadow parses with
 * the JDK's SAX parser, namespace-aware like Expat.
 */
@Implements(Xml.class)
public class ShadowXmlSax {
    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            final InputSource source = new InputSource(in);
            // Xml.Encoding constants use underscores (UTF_8, ISO_8859_1), while InputSource takes
            // hyphenated names, so UTF_8 becomes UTF-8.
            source.setEncoding(encoding.name().replace('_', '-'));
            reader.parse(source);
        } catch (ParserConfigurationException e) {
            // Wrapped so the method still throws only the IOException and SAXException that
            // Xml.parse declares.
            throw new SAXException(e);
        }
    }
}
