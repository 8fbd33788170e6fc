/*
 * Streams a dataset as XML text straight to a PrintWriter, one element per row and one child per
 * column named after the column. The caller drives it: beginConvert writes the prolog and the root
 * start tag, beginRow and endRow wrap each row with a convertValue call for every column between
 * them, and endConvert closes the root. The output is well formed only when that order is kept.
 * All settings come from a memento read once in the constructor.
 */
package com.raldaro.toadext.ui.converter;

import com.raldaro.toadext.sql.dataset.DatasetColumn;
import com.raldaro.toadext.sql.dataset.DatasetConversionException;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.sql.dataset.IDatasetConverterStrategy;
import com.raldaro.toadext.util.Str;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.eclipse.ui.IMemento;
import org.znerd.xmlenc.XMLEncoder;

public
class DatasetConverterStrategyXML implements IDatasetConverterStrategy
{
    /**
     * One nesting level of spaces; row tags use it once and value tags twice.
     */
    private final String        indent;
    private final PrintWriter   writer;
    private final XMLEncoder    encoder;
    private final boolean       trimValues;
    private final String        rootTagName;
    private final String        rowTagName;

    public
    DatasetConverterStrategyXML(PrintWriter writer, IMemento memento)
    {
        this.writer = writer;

        try
        {
            // An unknown encoding name makes construction fail with an unchecked exception that
            // wraps the original.
            this.encoder = XMLEncoder.getEncoder(memento.getString("encoding"));
        }
        catch (UnsupportedEncodingException exception)
        {
            // Rethrow as an unchecked exception.
            throw new RuntimeException(exception);
        }

        this.rootTagName = memento.getString("rootTagName");
        this.rowTagName = memento.getString("rowTagName");

        this.trimValues = Boolean.parseBoolean(memento.getString("trimValues"));
        this.indent = Str.lpad("",  memento.getInteger("indentSize"), ' ');
    }

    @Override
    public void
    beginConvert()
    {
        // The declared encoding is the encoder's, so the prolog matches how the text is escaped;
        // the writer must itself write in that encoding.
        this.writer.println("<?xml version=\"1.0\" encoding=\"" + this.encoder.getEncoding() + "\"?>");
        this.writer.println("<" + this.rootTagName + ">");
    }

    @Override
    public void
    beginRow()
    {
        this.writer.println(this.indent + "<" + this.rowTagName + ">");
    }

    @Override
    public void
    convertValue(DatasetColumn column, String value)
            throws DatasetConversionException
    {
        this.writer.print(this.indent + this.indent + "<");
        this.writer.print(column.name);

        // Trim value if we're supposed to.  Value may be null here, but Java
        // is OK with that; the .trim() is only called if the value is not null.
        String outValue = value;
        if (this.trimValues && outValue != null)
            outValue = outValue.trim();

        // A null value, an empty value, or a blank value when trimming is on becomes a
        // self-closing element; for example "   " with trimValues on gives <NAME />. Null and
        // empty therefore look the same in the output.
        if (outValue == null || outValue.length() == 0) {
            this.writer.println(" />");
        }
        else {
            this.writer.print(">");
            try {
                // Only the value text goes through the encoder for escaping, and any encoder
                // failure reaches the caller wrapped in DatasetConversionException.
                this.encoder.text(this.writer, outValue, true);
            }
            catch (Exception exception) {
                throw new DatasetConversionException(exception);
            }
            this.writer.print("</");
            this.writer.print(column.name);
            this.writer.println(">");
        }
    }

    @Override
    public void
    endConvert()
    {
        this.writer.println("</" + this.rootTagName + ">");
    }

    @Override
    public void
    endRow()
    {
        this.writer.println(this.indent + "</" + this.rowTagName + ">");
    }

    @Override
    public List<DatasetColumn>
    getColumns(IDataset dataset)
    {
        // Every dataset column is offered, so this strategy does no column filtering of its own.
        return dataset.getColumns();
    }
}
