/*
 * Parses an XML string with SAX through a static helper that feeds events to a caller-supplied
 * handler. One shared factory is built when the class loads, with external entity and external DTD
 * loading switched off. Each parse call creates a fresh parser from that factory.
 */
package com.raldaro.toadext.qp5.internal.xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XMLParser
{

    private XMLParser()
    {
        // unused
    }

    private static SAXParserFactory factory = newFactory();

    private static SAXParserFactory newFactory()
    {
        SAXParserFactory result = SAXParserFactory.newInstance();
        // External entities and DTDs are never needed to read the token XML
        setFeature(result, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(result, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeature(result, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return result;
    }

    /**
     * Feature names the parser implementation rejects are ignored, so the factory is still
     * created.
     */
    private static void setFeature(SAXParserFactory target, String name, boolean value)
    {
        try
        {
            target.setFeature(name, value);
        }
        catch (Exception e)
        {
            // feature not supported by this parser implementation
        }
    }

    public static void parse(String input, DefaultHandler handler) throws SAXException
    {
        try
        {
            SAXParser sp = factory.newSAXParser();
            sp.parse(new InputSource(new StringReader(input)), handler);
        }
        catch (Exception e)
        {
            // Every failure, including a SAXException thrown by the handler or by malformed input,
            // is wrapped in a new SAXException, so callers see only one exception type.
            throw new SAXException(e);
        }
    }
}
