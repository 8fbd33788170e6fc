/*
 * Lists the database objects that the input stored object depends on. It runs a dictionary query
 * bound to the object's owner, name and type, then resolves each row to a model object through the
 * connection's visible schemas. Subclasses change only getSql to run a different query through the
 * same loading path. Double-clicking a row opens that object in DetailBrowser.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ISpec;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class UsesViewer extends AbstractDetailViewer {

    /**
     * The NOT IN filter compares OWNER.NAME strings, so a row with owner SYS and name DUAL becomes
     * 'SYS.DUAL' and is dropped. The three binds must be supplied as owner, name, type.
     */
    private static final String USES =
        "SELECT /*+ RULE */ O.OBJECT_TYPE,O.OBJECT_NAME,O.OWNER\n" +
        " FROM PUBLIC_DEPENDENCY D,ALL_OBJECTS O\n" +
        " WHERE D.OBJECT_ID=(SELECT OBJECT_ID FROM ALL_OBJECTS WHERE OWNER=? AND OBJECT_NAME=? AND OBJECT_TYPE=?)\n" +
        "   AND D.REFERENCED_OBJECT_ID=O.OBJECT_ID\n" +
        "   AND O.OWNER||'.'||O.OBJECT_NAME NOT IN ('SYS.STANDARD','SYS.DUAL','SYS.DBMS_STANDARD')\n" +
        " ORDER BY O.OBJECT_NAME";
    
    private final TableViewer viewer;
    /**
     * Shared by setInput and the content provider. getElements ignores its input and returns this
     * list, so the list must be filled before viewer.setInput.
     */
    private final List<INamedModel> models = new ArrayList<INamedModel>();
    private AbstractStoredDBO model;
    
    public UsesViewer(Composite parent) {
        super(parent);
        final Composite composite = getContentArea();
        composite.setLayout(new FillLayout());
        viewer = new TableViewer(composite, SWT.FLAT);
        viewer.getTable().setHeaderVisible(true);
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Name");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Type");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Owner");
        viewer.setLabelProvider(new SimpleTableLabelProvider() {
            public String getColumnText(Object element, int columnIndex) {
                AbstractDBO dbo = (AbstractDBO) element;
                switch (columnIndex) {
                    case 0: return dbo.getName();
                    case 1: return dbo.getType().getDisplayName();
                    case 2: return dbo.getOwnerName();
                    // Only three columns are created, so any other index is a programming error.
                    default: throw new IllegalArgumentException("unknown column index " + columnIndex);
                }
            }
            public Image getColumnImage(Object element, int columnIndex) {
                return columnIndex == 0 ? IconFactory.get(element) : null;
            }
        });
        viewer.setContentProvider(new SimpleTableContentProvider() {
            public Object[] getElements(Object inputElement) {
                return models.toArray();
            }
        });
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                // With SWT.FLAT and no MULTI style only one row can be selected; the first element
                // is the double-clicked object.
                if (!selection.isEmpty()) {
                    AbstractDBO dbo = (AbstractDBO) selection.getFirstElement();
                    if (dbo != null) {
                        DetailBrowser.show(dbo, true);
                    }
                }
            }
        });
    }
    
    public String getTitle() {
        return "Uses";
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setInput(Object input) {
        // Cleared first so that a null or non-stored input ends with an empty table, because the
        // content provider returns this list even when the viewer input is null.
        models.clear();
        // The instanceof test alone already rejects null.
        if (input != null && input instanceof AbstractStoredDBO) {
            model = (AbstractStoredDBO) input;
            // The order must match the query's placeholders: schema name, object name, type name.
            final Object[] bindParames = new Object[] { model.getSchema().getName(), model.getName(), model.getType().getName() };
            final IMConnection connection = model.getConnection(); 
            IDataset dataset = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(getSql(), bindParames));
            // A null dataset from fetch is treated as no rows.
            while (dataset != null && dataset.next()) {
                IMSchema schema = connection.getVisibleSchemas().get(dataset.getString("OWNER"));
                // Rows whose owner is not among the connection's visible schemas are skipped.
                if (schema != null) {
                    final String type = dataset.getString("OBJECT_TYPE");
                    Object object = schema.getObjectMap().get(dataset.getString("OBJECT_NAME"), type);
                    // bodies are reached through their spec
                    if (type.endsWith("BODY") && object instanceof ISpec) object = ((ISpec) object).getBody();
                    // Rows that resolve to no model object are dropped. The raw cast lets a body,
                    // which is not statically an INamedModel, join the list.
                    if (object != null) ((List) models).add(object);
                }
            }
            Table table = viewer.getTable();
            // Called after the list is filled, so the viewer reads the complete result.
            viewer.setInput(models);
            ViewerUtil.packAllColumns(table, 250);
            // Selects the first result when there is one; like any programmatic SWT selection,
            // this sends no selection event.
            if (table.getItemCount() > 0) table.setSelection(0);
        } else {
            viewer.setInput(null);
            model = null;
        }
    }
    
    /**
     * Override point for subclasses; the returned SQL must take owner, name and type binds in that
     * order.
     */
    protected String getSql() {
        return USES;
    }
    
    public Object getInput() {
        return model;
    }
    
    public IClipboardSelection getClipboardSelection() {
        return new ViewerSelection(viewer);
    }
}
