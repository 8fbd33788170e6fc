/*
 * Builds the tab set for a stored procedure in the base class's tab folder: the source tab first,
 * then the uses, used-by, grants and synonyms tabs. getRequiredModelClass limits the input to
 * MProcedure, and getSourceViewer reaches the source tab's inner PlSqlSourceViewer by casting
 * getViewer's result.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.MProcedure;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

public class ProcedureViewer extends AbstractStoredProcedureViewer
{
    private final ProcedureSourceViewer sourceViewer;

    public ProcedureViewer(Composite parent)
    {
        super(parent);
        StackTabFolder folder = getTabFolder();

        sourceViewer = new ProcedureSourceViewer(folder);
        addDetailView(sourceViewer);

        addDetailView(new UsesViewer(folder));
        addDetailView(new UsedByViewer(folder));
        addDetailView(new GrantsViewer(folder));
        addDetailView(new SynonymsViewer(folder));
    }

    protected Class<? extends ICompilableDBO> getRequiredModelClass()
    {
        return MProcedure.class;
    }


    protected PlSqlSourceViewer getSourceViewer()
    {
        return (PlSqlSourceViewer) sourceViewer.getViewer();
    }
}
