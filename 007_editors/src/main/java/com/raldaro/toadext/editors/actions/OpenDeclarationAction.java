/*
 * Editor action that, for SQL editors, asks the editor's PL/SQL source viewer to open its current
 * hyperlink while a busy cursor is shown.
 */
package com.raldaro.toadext.editors.actions;

import com.raldaro.toadext.editors.AbstractSqlEditor;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.ui.util.Hourglass;

import java.util.ResourceBundle;

import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

/**
 * Opens declaration {@link org.eclipse.jface.action.IAction} for PL/SQL Editor
 *
 */
public final class OpenDeclarationAction extends TextEditorAction {

    /**
     * {@inheritDoc}
     */
    public OpenDeclarationAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
        super(bundle, prefix, editor);
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        // Nothing runs when the input-state check fails or when the editor is not an
        // AbstractSqlEditor, since only that type exposes the PL/SQL viewer.
        if (!validateEditorInputState()) {
            return;
        }
        ITextEditor editor = getTextEditor();
        if (!(editor instanceof AbstractSqlEditor)) {
            return;
        }
        Hourglass.on();
        try {
            AbstractSqlEditor sqlEditor = (AbstractSqlEditor) editor;
            IPlSqlSourceViewer viewer = sqlEditor.getPlSqlSourceViewer();
            viewer.openCurrentHyperlink();
        } finally {
            // Restored in finally, so an exception from the viewer does not leave the busy cursor
            // on.
            Hourglass.off();
        }
   }
}
