/*
 * Collects token records from XML as a SAX callback. Each element named token, in any letter case,
 * becomes one QP5Token built from its attributes. After a parse, getTokens returns the accumulated
 * list.
 */
package com.raldaro.toadext.qp5.internal.xml;

import com.raldaro.toadext.qp5.Token;
import com.raldaro.toadext.qp5.internal.QP5Token;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class TokenHandler extends DefaultHandler
{

    private final List<Token> tokens = new ArrayList<Token>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        if (qName.equalsIgnoreCase("token"))
        {
            String value = attributes.getValue("value");
            // Missing or non-numeric attributes yield -1 instead of failing the parse.
            // Integer.parseInt also throws NumberFormatException on null, so an absent attribute
            // gives -1 too.
            int line = parseInt(attributes.getValue("line"));
            int column = parseInt(attributes.getValue("col"));
            int size = parseInt(attributes.getValue("size"));
            int offset = parseInt(attributes.getValue("offset"));
            String category = attributes.getValue("cat");
            tokens.add(new QP5Token(value, line, column, size, offset, category));
        }
    }

    private int parseInt(String input)
    {
        try
        {
            return Integer.parseInt(input);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Returns the live list, not a copy, so reusing one handler for another parse appends to the
     * earlier tokens.
     */
    public List<Token> getTokens()
    {
        return tokens;
    }
}
