package com.raldaro.toadext.ui.actions;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

/**
 * Saves the document of a text viewer to a file the user chooses.
 */
public abstract class SaveToFileAction extends ToadextAction {

    private static final String PATH = "path";

    private final ITextViewer viewer;
    private final IDialogSettings settings;

    public SaveToFileAction(ITextViewer viewer, IDialogSettings settings) {
        super("save", "Save to file", "Save to file");
        this.viewer = viewer;
        this.settings = settings;
    }

    protected abstract String[] getFilterExtensions();

    protected abstract String[] getFilterNames();

    protected String getDefaultFileName() {
        return "";
    }

    @Override
    protected void execute() throws Exception {
        FileDialog dialog = new FileDialog(viewer.getTextWidget().getShell(), SWT.SAVE);
        dialog.setOverwrite(true);
        dialog.setFilterExtensions(getFilterExtensions());
        dialog.setFilterNames(getFilterNames());
        dialog.setFileName(getDefaultFileName());
        dialog.setFilterPath(settings.get(PATH));

        String pathname = dialog.open();
        if (pathname == null) {
            return;
        }
        settings.put(PATH, dialog.getFilterPath());

        Writer writer = new FileWriter(new File(pathname));
        try {
            writer.write(viewer.getDocument().get());
        } finally {
            writer.close();
        }
    }
}
