/*
 * Detail viewer for object types, with tabs for source, uses, used-by, grants and synonyms. The
 * source tab adds a Show Type Body action that opens the type's body when one exists.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.models.IBody;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMType;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.swt.widgets.Composite;

public class TypeViewer extends AbstractStoredProcedureViewer {
    
    private final ProcedureSourceViewer sourceViewer;
    
    public TypeViewer(Composite parent) {
        super(parent);
        StackTabFolder container = getTabFolder();
        sourceViewer = new ProcedureSourceViewer(container) {
            @Override
            protected void createActions() {
                // Unlike the type body viewer, the body is looked up once, when createActions
                // runs, and captured. Later input changes do not reach the action until
                // createActions runs again.
                final IBody body = TypeViewer.this.getType().getBody();
                ToadextAction action = new ToadextAction("type-body", "Show Type Body", "Show Type Body") {
                    protected void execute() throws Exception {
                        DetailBrowser.show(body, true);
                    };
                    public boolean isEnabled() {
                        if (!super.isEnabled()) return false;
                        // Keeps the action disabled for a type with no body, so execute never
                        // calls DetailBrowser.show with null.
                        if (body == null) return false;
                        return true;
                    };
                };
                addAction(action);
            }
        };
        addDetailView(sourceViewer);
        addDetailView(new UsesViewer(container));
        addDetailView(new UsedByViewer(container));
        addDetailView(new GrantsViewer(container));
        addDetailView(new SynonymsViewer(container));
    }
    
    protected Class<? extends ICompilableDBO> getRequiredModelClass() {
        // Accepts any IMType model rather than one concrete class.
        return IMType.class;
    }
    
    private IMType getType() {
        // Casts the base class input; this holds because getRequiredModelClass limits models to
        // IMType.
        return (IMType) getInput();
    }
    
    protected PlSqlSourceViewer getSourceViewer() {
        return (PlSqlSourceViewer) sourceViewer.getViewer();
    }
}
