/*
 * Eclipse view that shows a connection's schema through three viewers (tree, categorized and
 * tabbed), each in its own panel under a StackLayout so only one shows at a time. A
 * connection-service adapter routes logon, logoff, activation and schema changes into
 * setConnection, which gives the same input to every viewer. A selection provider forwards the
 * visible viewer's selection to the workbench. Its post-selection events push a single selected
 * object into a DetailBrowser for the connection when one is open and visible.
 */
package com.raldaro.toadext.explorer;

import com.raldaro.toadext.bookmarks.BookmarkList;
import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.browser.DetailBrowserInput;
import com.raldaro.toadext.explorer.viewer.CategorizedSchemaViewer;
import com.raldaro.toadext.explorer.viewer.ISchemaViewer;
import com.raldaro.toadext.explorer.viewer.TabbedSchemaViewer;
import com.raldaro.toadext.explorer.viewer.TreeSchemaViewer;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IUnknownDBO;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.ui.actions.CopySelectionToClipboardAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.services.ActiveConnectionService;
import com.raldaro.toadext.ui.services.ConnectionServiceAdapter;
import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

public class SchemaBrowser extends ViewPart {
    public static final String ID = "com.raldaro.toadext.views.SchemaBrowser";
    private final StackLayout layout = new StackLayout();
    /**
     * viewers and panels are parallel arrays indexed by viewerIndex; createPartControl fills both.
     */
    private final ISchemaViewer[] viewers = new ISchemaViewer[3];
    private final Composite[] panels = new Composite[3];
    private final SchemaBrowserSelectionProvider selectionProvider = 
        new SchemaBrowserSelectionProvider();
    
    private IMConnection cn;
    private int viewerIndex;

    /**
     * Registers the copy action and the selection provider with the site. The ConnectionAdapter is
     * constructed for its side effect, and no reference to it is kept.
     */
    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
        
        IActionBars actionBars = site.getActionBars();
        actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), 
                                          new CopySelectionToClipboardAction());
        actionBars.updateActionBars();

        new ConnectionAdapter(this);
        site.setSelectionProvider(selectionProvider);
    }
    
    /**
     * Cycles to the next panel, wrapping after the last one: from index 2 it goes to 0. Raises
     * that panel, points the selection provider at its viewer and lays out again. The panels must
     * already exist, so createPartControl has to have run.
     */
    public int incrementIndex() {
        if(++viewerIndex > panels.length - 1) {
            viewerIndex = 0;
        }
        
        layout.topControl = panels[viewerIndex];
        selectionProvider.setViewer(getViewer());
        layout.topControl.getParent().layout(true, true);
        
        return viewerIndex;
    }
    
    /**
     * Shows viewer i by setting the index one below and letting incrementIndex step to it. For i =
     * 2 the index becomes 1, then 2; for i = 0 it becomes -1, then 0.
     */
    public void setViewerIndex(int i) {
        viewerIndex = i - 1;
        incrementIndex();
    }
    
    public void createPartControl(Composite composite) {
        PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.raldaro.toadext.doc.schema_browser");
        composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        
        Composite composite1 = new Composite(composite, SWT.FLAT | SWT.NO_FOCUS);
        composite1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite1.setLayout(layout);
        
        // Each panel gets its own grid layout and is a child of composite1, whose StackLayout
        // decides which panel is on top.
        for(int i = 0; i < panels.length; i++) {
            panels[i] = new Composite(composite1, SWT.FLAT | SWT.NO_FOCUS);
            panels[i].setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        }

        viewers[0] = new TreeSchemaViewer(panels[0], this);
        viewers[1] = new CategorizedSchemaViewer(panels[1], this);
        viewers[2] = new TabbedSchemaViewer(panels[2], this);
        
        // Each post-selection change from the visible viewer refreshes the detail browser.
        selectionProvider.addPostSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                setBrowserSelection();
            }
        });
        
        // Loads the already active connection. Until incrementIndex runs, viewerIndex is 0 and the
        // selection provider has no viewer, so its selection is empty.
        setConnection(ActiveConnectionService.getDefault().getConnection());
    }

    private ISchemaViewer getViewer() {
        return viewers[viewerIndex];
    }
    
    public void setFocus() {
        TreeViewer treeViewer = getTreeViewer();
        
        if(treeViewer != null) {
            treeViewer.getControl().setFocus();
        }
    }
    
    public TreeViewer getTreeViewer() {
        return getViewer().getTreeViewer();
    }
    
    private IMConnection getConnection() {
        return cn;
    }
        
    /**
     * Does nothing, not even storing cn, when the current viewer has no tree viewer. Otherwise
     * redraw is suspended on that tree while every viewer gets the connection, or null when there
     * is none or it is not logged on. The finally block re-enables redraw even if setInput throws.
     */
    private void setConnection(IMConnection cn) {
        TreeViewer treeViewer = getViewer().getTreeViewer();
        
        if(treeViewer != null) {
            Tree tree = treeViewer.getTree();
            
            try {
                tree.setRedraw(false);
                
                this.cn = cn;

                for(ISchemaViewer viewer : viewers) {
                    viewer.setInput(cn != null && cn.isLoggedOn() ? cn : null);
                }
            } finally {
                tree.setRedraw(true);
            }
        }
    }

    /**
     * Acts only on a selection of exactly one element. A DBO is used as is, and a bookmark is
     * resolved to its object.
     */
    private void setBrowserSelection() {
        IStructuredSelection selection = selectionProvider.getSelection();
        
        if(selection.size() == 1) {
            Object firstElement = selection.getFirstElement();
            AbstractDBO dbo = null;
            
            if(firstElement instanceof AbstractDBO) {
                dbo = (AbstractDBO)firstElement;
            } else if(firstElement instanceof BookmarkList.Bookmark) {
                dbo = ((BookmarkList.Bookmark)firstElement).getDBO();
            }
            if(dbo == null) {
                /* Unknown selections show an empty page in the detail browser. */
                dbo = new NoObject(cn);
            }
            
            IWorkbenchPage page = getSite().getPage();
            // The editor is found by an input built from cn, the connection this view shows.
            DetailBrowser browser = (DetailBrowser)page.findEditor(new DetailBrowserInput(cn));
            
            /* Only update the editor if it already exists and it's visible. */
            if(browser != null && page.isPartVisible(browser)) {
                /* Resolve the object's collections asynchronously. */
                cn.asyncResolveCollections((IModel)dbo);
                // The object is shown right after the asynchronous resolve starts, without waiting
                // for it to finish.
                browser.showDBO(dbo, null, false);
            }
        }
    }
    
    /**
     * Clipboard requests get a selection wrapper over the visible tree viewer. Connection requests
     * get the current connection, and collection requests go to the visible viewer.
     */
    public Object getAdapter(Class adapterType) {
        if(adapterType == IClipboardSelection.class) {
            TreeViewer treeViewer = getTreeViewer();
            
            return new ViewerSelection(treeViewer);
        } else if(adapterType == IMConnection.class) {
            return getConnection();
        } else if(adapterType == IModelCollection.class) {
            return getViewer().getAdapter(adapterType);
        } else {
            return super.getAdapter(adapterType);
        }
    }
    
    /**
     * This setting and the category visibility below are applied to all three viewers, so
     * switching viewers keeps them.
     */
    public void setShowAllSchemas(boolean show) {
        for(ISchemaViewer viewer : viewers) {
            viewer.setShowAllSchemas(show);
        }
    }
    
    public void setCategoryVisible(String category, boolean visible) {
        for(ISchemaViewer viewer : viewers) {
            viewer.setCategoryVisible(category, visible);
        }
    }
    
    private static final class ConnectionAdapter extends ConnectionServiceAdapter {
        private final SchemaBrowser browser;

        private ConnectionAdapter(SchemaBrowser browser) {
            super(browser);
            this.browser = browser;
        }
        
        /**
         * Logon loads the connection and then focuses the visible tree.
         */
        protected void handleLogon(IMConnection connection) {
            browser.setConnection(connection);
            browser.setFocus();
        }

        /**
         * setConnection gives the viewers null once the connection reports it is not logged on.
         */
        protected void handleLogoff(IMConnection connection) {
            browser.setConnection(connection);
        }
        
        /**
         * Skips reloading when the activated connection is already the one shown.
         */
        protected void handleActivateConnection(IMConnection connection) {
            if(browser.getConnection() != connection) {
                browser.setConnection(connection);
            }
        }

        /**
         * Reloads only when the schema property of the shown connection changes.
         */
        protected void handlePropertyChanged(IMConnection connection, ModelProperty property) {
            if(browser.getConnection() == connection && property == MConnection.IConnectionProperties.SCHEMA) {
                browser.setConnection(connection);
            }
        }
    }
    
    /** Placeholder shown in the DetailBrowser for unknown selections */
    private static class NoObject extends AbstractDBO implements IUnknownDBO {
        NoObject(IMConnection connection) {
            super(connection, "unknown", ModelType.UNDEFINED);
        }
    }   
}
