package com.raldaro.toadext.ui.clipboard;

import org.eclipse.jface.viewers.ISelection;

/**
 * Specialized ISelection interface for objects that can be copied to clipboard.
 *
 */
public interface IClipboardSelection extends ISelection {

    /**
     * Must return a String of the same data type.
     *
     * @see java.lang.Object#toString()
     */
    public abstract String toString();

}
