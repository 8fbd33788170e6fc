/*
 * Captures the selected text of a Text or StyledText widget, but only while that widget holds
 * keyboard focus; otherwise text stays null and the selection reports empty.
 */
package com.raldaro.toadext.ui.clipboard;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Text;

public class ControlSelection extends AbstractClipboardSelection {

    public ControlSelection( final Text control )
    {
        if( control.isFocusControl() ) {
            text = control.getSelectionText();
        }
    }

    public ControlSelection( final StyledText control )
    {
        if( control.isFocusControl() ) {
            text = control.getSelectionText();
        }
    }

}
