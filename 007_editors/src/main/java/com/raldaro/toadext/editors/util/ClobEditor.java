/*
 * Shows a string in a resizable modal dialog with a scrolling styled text box, either editable or
 * read-only. The edited text is kept only when OK is pressed. The caller opens the dialog and then
 * reads getText, which returns the input string unchanged after Cancel or Close.
 */
package com.raldaro.toadext.editors.util;

import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ClobEditor extends Dialog
{
    private final String title;
    private StyledText styledText;
    private String text;
    private final boolean readonly;

    public ClobEditor(String title, String text, boolean readonly)
    {
        // Display.getCurrent is null off the UI thread, so the dialog must be constructed on that
        // thread.
        super(Display.getCurrent().getActiveShell());

        this.title = title;
        this.text = text;
        this.readonly = readonly;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);

        shell.setText(title);
        shell.setImage(IconFactory.getImage("edit"));
        shell.setSize(700, 600);
    }

    @Override
    protected int getShellStyle()
    {
        return SWT.RESIZE | super.getShellStyle();
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 10, 10, 10, 0));

        // READ_ONLY is added only in read-only mode; otherwise the style gets no extra bit.
        styledText = new StyledText(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | (readonly ? SWT.READ_ONLY : 0));
        styledText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        styledText.setText(text);

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        super.createButtonsForButtonBar(parent);

        // A read-only view has nothing to save, so OK is hidden and Cancel becomes the single
        // Close button, which leaves text untouched.
        if (readonly)
        {
            getButton(IDialogConstants.OK_ID).setVisible(false);
            getButton(IDialogConstants.CANCEL_ID).setText("Close");
        }
    }

    @Override
    protected void okPressed()
    {
        // The text is copied before super.okPressed closes the dialog and disposes the widget.
        text = styledText.getText();

        super.okPressed();
    }

    public String getText()
    {
        return text;
    }
}
