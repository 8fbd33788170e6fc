package com.raldaro.toadext.ui.actions;

import com.raldaro.toadext.ui.clipboard.IClipboardSelection;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Copies the clipboard selection of the active part to the clipboard.
 */
public class CopySelectionToClipboardAction extends ToadextAction {

    public CopySelectionToClipboardAction() {
        super("copy", "Copy", "Copy");
    }

    @Override
    protected void execute() {
        /* Get active part adapter */
        copy(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart());
    }

    public static void copy(IWorkbenchPart part) {
        IClipboardSelection selection = part.getAdapter(IClipboardSelection.class);
        if (selection == null || selection.isEmpty()) {
            return;
        }

        /* Set to clipboard */
        Display display = part.getSite().getShell().getDisplay();
        Clipboard cb = new Clipboard(display);
        cb.setContents(new Object[] { selection.toString() }, new Transfer[] { TextTransfer.getInstance() });
        cb.dispose();
    }
}
