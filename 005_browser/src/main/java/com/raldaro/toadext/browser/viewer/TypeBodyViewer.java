/*
 * Detail viewer for type bodies, accepting only MTypeBody models. It has a source tab whose
 * toolbar adds a Show Type action that opens the body's parent type, and a Uses tab.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.MTypeBody;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

public class TypeBodyViewer extends AbstractStoredProcedureViewer {
    
    private final ProcedureSourceViewer sourceViewer;
    
    public TypeBodyViewer(Composite parent) {
        super(parent);
        StackTabFolder container = getTabFolder();
        sourceViewer = new ProcedureSourceViewer(container) {
            @Override
            protected void createActions() {
                // The action reads sourceViewer's input only when it executes, so it always opens
                // the parent of the body being shown at that moment.
                ToadextAction action = new ToadextAction("type", "Show Type", "Show Type") {
                    protected void execute() throws Exception {
                        DetailBrowser.show(((MTypeBody) sourceViewer.getInput()).getParent(), true);
                    }
                };
                addAction(action);
            }
        };
        addDetailView(sourceViewer);
        addDetailView(new UsesViewer(container));
    }
    
    protected Class<? extends ICompilableDBO> getRequiredModelClass() {
        return MTypeBody.class;
    }
    
    protected PlSqlSourceViewer getSourceViewer() {
        // Exposes the source tab's inner viewer, cast to the PL/SQL viewer type the base class
        // expects.
        return (PlSqlSourceViewer) sourceViewer.getViewer();
    }
}
