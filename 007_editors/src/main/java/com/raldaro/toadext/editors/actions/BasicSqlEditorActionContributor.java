package com.raldaro.toadext.editors.actions;

import com.raldaro.toadext.editors.AbstractSqlEditor;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.BasicTextEditorActionContributor;

/**
 * Basic Action Contributor (e.g. Gutter related) for PL/SQL Editors.
 */
public class BasicSqlEditorActionContributor extends BasicTextEditorActionContributor {

    /**
     * Creates the editor action contributor.
     */
    public BasicSqlEditorActionContributor() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setActiveEditor(IEditorPart part) {
        // Only SQL editors own a folding action group. Refreshing it on activation keeps the
        // folding actions' enabled and checked state in step with the newly active editor.
        super.setActiveEditor(part);
        if (part instanceof AbstractSqlEditor) {
            ((AbstractSqlEditor) part).getFoldingActionGroup().updateActionBars();
        }
    }
}
