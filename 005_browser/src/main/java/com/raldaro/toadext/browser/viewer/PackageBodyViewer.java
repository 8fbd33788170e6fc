/*
 * Shows a package body as source and uses tabs, with the source tab carrying an action that opens
 * the body's package. The base stored-procedure viewer is told which model class to accept and
 * which source viewer to use.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.MPackageBody;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

public class PackageBodyViewer extends AbstractStoredProcedureViewer
{
    private final ProcedureSourceViewer sourceViewer;

    public PackageBodyViewer(Composite parent)
    {
        super(parent);
        StackTabFolder tabFolder = getTabFolder();

        sourceViewer = new ProcedureSourceViewer(tabFolder){
            protected void createActions()
            {
                // The package is read from the current input when createActions runs, so the
                // action opens the package belonging to the input at that time.
                final IMPackage pkg = ((MPackageBody)getInput()).getParent();
                addAction(new ToadextAction("package", "Show Package", "Show Package")
                {
                    protected void execute() throws Exception
                    {
                        DetailBrowser.show(pkg, true);
                    }
                });
            }
        };

        addDetailView(sourceViewer);
        addDetailView(new UsesViewer(tabFolder));
    }

    protected Class<? extends ICompilableDBO> getRequiredModelClass()
    {
        return MPackageBody.class;
    }

    protected PlSqlSourceViewer getSourceViewer()
    {
        return (PlSqlSourceViewer) sourceViewer.getViewer();
    }
}
