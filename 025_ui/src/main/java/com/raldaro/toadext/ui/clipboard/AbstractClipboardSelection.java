/*
 * Stores text set by subclasses; empty means null or zero-length, and toString returns that text
 * unchanged, even null.
 */
package com.raldaro.toadext.ui.clipboard;

public abstract class AbstractClipboardSelection implements IClipboardSelection {

    protected String text = null;

    @Override
    public final boolean isEmpty()
    {
        return text == null || text.length() == 0;
    }

    @Override
    public final String toString()
    {
        return text;
    }

}
