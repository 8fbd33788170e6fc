/*
 * Shows a package in tabs for its source, uses, used-by, grants and synonyms. The source tab
 * carries an action that opens the package's body. The base viewer is given the model class to
 * accept and the PL/SQL source viewer to use.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.models.IBody;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

public class PackageViewer extends AbstractStoredProcedureViewer
{
    private final ProcedureSourceViewer sourceViewer;

    public PackageViewer(Composite parent)
    {
        super(parent);
        StackTabFolder tabFolder = getTabFolder();
        sourceViewer = new ProcedureSourceViewer(tabFolder)
        {
            protected void createActions()
            {
                // The body is read once, when createActions runs, and kept by the action.
                final IBody body = ((IMPackage)getInput()).getBody();
                addAction(new ToadextAction("package-body", "Show Package Body", "Show Package Body")
                {
                    protected void execute() throws Exception
                    {
                        DetailBrowser.show(body, true);
                    }

                    // The action is enabled only while the captured body is non-null, so packages
                    // without a body leave it disabled.
                    public boolean isEnabled()
                    {
                        return super.isEnabled() && body != null;
                    }
                });
            }
        };
        addDetailView(sourceViewer);
        addDetailView(new UsesViewer(tabFolder));
        addDetailView(new UsedByViewer(tabFolder));
        addDetailView(new GrantsViewer(tabFolder));
        addDetailView(new SynonymsViewer(tabFolder));
    }

    protected Class<? extends ICompilableDBO> getRequiredModelClass()
    {
        return IMPackage.class;
    }

    protected PlSqlSourceViewer getSourceViewer()
    {
        return (PlSqlSourceViewer) sourceViewer.getViewer();
    }
}
