/*
 * Extends the opencsv writer with a writeNext that takes a numeric flag for each column. A value
 * is quoted unless quoting is off, or unless its column is numeric and numberInQuot is false, and
 * null values are written as {null}. The constructor keeps its own copies of the settings and a
 * PrintWriter over the same Writer, and writeNext uses both.
 */
package com.raldaro.toadext.ui.converter;

import java.io.PrintWriter;
import java.io.Writer;

public class CSVWriter extends au.com.bytecode.opencsv.CSVWriter {

    private final PrintWriter pw;
    private final char separator;
    private final char quotechar;
    private final char escapechar;
    private final String lineEnd;
    private final boolean numberInQuot;

    public CSVWriter( final Writer writer, final char separator, final char quotechar, final char escapeChar, final String lineEnd, final boolean numberInQuot )
    {
        super( writer, separator, quotechar, escapeChar, lineEnd );
        this.pw = new PrintWriter( writer );
        this.separator = separator;
        this.quotechar = quotechar;
        this.escapechar = escapeChar;
        this.lineEnd = lineEnd;
        this.numberInQuot = numberInQuot;
    }

    public void writeNext( final String[] nextLine, final boolean[] numeric)
    {

        if( nextLine == null ) {
            return;
        }

        final StringBuilder sb = new StringBuilder( INITIAL_STRING_SIZE );
        for( int i = 0; i < nextLine.length; i++ ) {

            if( i != 0 ) {
                sb.append( separator );
            }

            String nextElement = nextLine[ i ];
            if( nextElement == null ) {
                nextElement = "{null}";
            }

            // numeric needs at least nextLine.length entries. E.g. with numberInQuot false, a
            // numeric 5 is written bare while the text a is wrapped in quote characters.
            if( quotechar != NO_QUOTE_CHARACTER && ( this.numberInQuot || !numeric[i] ) ) {
                sb.append( quotechar );
            }

            // The inherited processLine escaping runs only when the value contains the quote or
            // escape character.
            sb.append( stringContainsSpecialCharacters( nextElement ) ? processLine( nextElement ) : nextElement );

            if( quotechar != NO_QUOTE_CHARACTER && ( this.numberInQuot || !numeric[i] ) ) {
                sb.append( quotechar );
            }

        }

        sb.append( lineEnd );
        pw.write( sb.toString() );

    }

    private boolean stringContainsSpecialCharacters( final String line )
    {
        return line.indexOf( quotechar ) != -1 || line.indexOf( escapechar ) != -1;
    }

}
