/*
 * Shows the grants of one grantable database object as a four-column table, with Grant and Revoke
 * actions on the viewer's toolbar. setInput binds the object's grant collection to the table
 * through ModelCollectionContentProvider, which follows later changes to that collection. Row
 * selection is re-published with this viewer as the event source and drives updateToolBar. The
 * model field is set by setInput and read by updateToolBar to decide which actions are enabled.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.actions.GrantAction;
import com.raldaro.toadext.browser.actions.RevokeAction;
import com.raldaro.toadext.models.AbstractGrantableDBO;
import com.raldaro.toadext.models.MGrant;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class GrantsViewer extends AbstractDetailViewer
{
    private final TableViewer viewer;
    private final Table table;
    /**
     * Object whose grants are listed; it stays null until setInput first receives a non-null
     * object.
     */
    private AbstractGrantableDBO model;
    private final ToadextAction actionRevoke = new RevokeAction();
    private final ToadextAction actionGrant = new GrantAction();

    public GrantsViewer(Composite parent)
    {
        super(parent);
        
        Composite composite = getContentArea();
        // One column with no margins or spacing, so the table fills the whole content area.
        composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));

        viewer = new TableViewer(composite, SWT.FLAT | SWT.MULTI);

        table = viewer.getTable();
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setHeaderVisible(true);
        new TableColumn(table, SWT.LEFT).setText("Granted to");
        new TableColumn(table, SWT.LEFT).setText("Privilege");
        new TableColumn(table, SWT.LEFT).setText("Grantable");
        new TableColumn(table, SWT.LEFT).setText("Grantor");

        // Column 0 is the grantee, 1 the privilege's display name, 2 the grant option as Yes/No
        // and 3 the grantor; only column 0 gets an icon, looked up from the grant itself.
        viewer.setLabelProvider(new SimpleTableLabelProvider()
        {

            public String getColumnText(Object element, int column)
            {
                MGrant grant = (MGrant) element;
                switch (column)
                {
                case 0:
                    return grant.getGrantee();
                case 1:
                    return grant.getPrivilege().getDisplayName();
                case 2:
                    return grant.isGrantOption() ? "Yes" : "No";
                case 3:
                    return grant.getGrantor();
                default:
                    return "";
                }
            }

            public Image getColumnImage(Object element, int columnIndex)
            {
                return columnIndex == 0 ? IconFactory.get(element) : null;
            }
        });
        viewer.setContentProvider(new ModelCollectionContentProvider(viewer));

        // Orders rows by the string key grantee + "." + privilege name, so all grants to one
        // grantee sit together, e.g. "SCOTT.INSERT" before "SCOTT.SELECT".
        viewer.setSorter(new ViewerSorter()
        {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2)
            {
                return super.compare(
                    viewer,
                    ((MGrant) e1).getGrantee() + "." + ((MGrant) e1).getPrivilege().getName(),
                    ((MGrant) e2).getGrantee() + "." + ((MGrant) e2).getPrivilege().getName());
            }
        });

        // Re-fires the table's selection with GrantsViewer as the source, so listeners on this
        // detail viewer see the change, then re-checks which actions apply.
        viewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                fireSelectionChanged(new SelectionChangedEvent(GrantsViewer.this, event.getSelection()));
                updateToolBar();
            }
        });

        createActions();
    }

    public String getTitle()
    {
        return "Grants";
    }

    private void createActions()
    {
        addAction(actionRevoke);
        addAction(actionGrant);
    }

    public boolean setFocus()
    {
        return table.setFocus();
    }

    public void setInput(final Object dbo)
    {
        // Clearing the rows and setting a null input first makes the content provider detach its
        // listener from the previous grant collection.
        viewer.getTable().clearAll();
        viewer.setInput(null);
        if (dbo != null)
        {
            model = (AbstractGrantableDBO) dbo;
            viewer.setInput(model.getGrants());
            // Columns are packed once per input, after the rows exist, so widths fit the new data.
            ViewerUtil.packAllColumns(viewer.getTable(), -1);
            if (viewer.getTable().getItemCount() > 0)
            {
                // Selecting on the SWT table raises no selection event, which is why the selection
                // is fired by hand at the end.
                viewer.getTable().setSelection(0);
            }
        }
        updateToolBar();
        fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
    }

    protected void updateToolBar()
    {
        // Revoke needs a model and at least one selected row; Grant only needs a model.
        actionRevoke.setEnabled(model != null && table.getSelectionCount() > 0);
        actionGrant.setEnabled(model != null);
    }

    public Object getInput()
    {
        return model;
    }

    protected Viewer getViewer()
    {
        return viewer;
    }

    @Override
    public IClipboardSelection getClipboardSelection()
    {
        return new ViewerSelection(viewer);
    }
}
