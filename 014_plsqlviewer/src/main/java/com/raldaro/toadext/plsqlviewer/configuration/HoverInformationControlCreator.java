/*
 * Creates the browser popup for hovers. With gotFocus it builds the resizable variant; otherwise
 * it builds one whose status line tells the user that F2 gives the popup focus.
 */
package com.raldaro.toadext.plsqlviewer.configuration;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.widgets.Shell;

/**
 * Used to create a PL/SQL information control.
 * 
 */
class HoverInformationControlCreator implements IInformationControlCreator {
    private final boolean gotFocus;

    public HoverInformationControlCreator(boolean gotFocus) {
        this.gotFocus = gotFocus;
    }

    /*
     * @see IInformationControlCreator#createInformationControl(Shell)
     */
    @Override
    public IInformationControl createInformationControl(Shell parentShell) {
        if (gotFocus) {
            return new BrowserInformationControl(parentShell);
        }
        return new BrowserInformationControl(parentShell, "Press 'F2' for focus.");
    }
}
