/*
 * Shows a table's columns in a grid, with the table comment and the selected column's comment in
 * two text areas below it, and a toolbar of column actions. setInput builds a map from primary-key
 * column names to their key positions, and the label provider reads that map to fill the "Pk"
 * column. Each selection change, and each setInput, refreshes the column comment, notifies
 * listeners and re-evaluates which actions are enabled. The "Save Comments" button writes both
 * text areas back to the model objects.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.DetailBrowser;
import com.raldaro.toadext.browser.actions.AddColumnAction;
import com.raldaro.toadext.browser.actions.DropColumnAction;
import com.raldaro.toadext.browser.actions.RenameColumnAction;
import com.raldaro.toadext.models.DataType;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.MIndexColumn;
import com.raldaro.toadext.models.MTableIndex;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.AbstractToggleAction;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.ControlSelection;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.controls.BorderComposite;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;
import com.raldaro.toadext.util.OraUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class TableColumnsViewer extends AbstractDetailViewer
{

    /**
     * Declared with its full name because this package also has a class called TableViewer (the
     * object viewer that hosts this one).
     */
    private final org.eclipse.jface.viewers.TableViewer viewer;
	/**
	 * Current input, null when none is set; updateToolBar, the save button and ShowClusterAction
	 * read it.
	 */
	private IMTable table;
	private final Text tabComment;
	private final Text colComment;

    final private ToadextAction actionDrop = new DropColumnAction();
    final private ToadextAction actionRename = new RenameColumnAction();
    final private ToadextAction actionAdd = new AddColumnAction();
    final private ToadextAction actionCluster = new ShowClusterAction();
    
    /**
     * Column name to its 1-based position in the primary key, e.g. a key on (ID, VERSION) gives
     * ID=1 and VERSION=2. It is rebuilt on each setInput and read by both label provider methods.
     */
    private final Map<String, Integer> pkeyColumn = new HashMap<String, Integer>();
    
    public TableColumnsViewer(Composite parent)
    {
        super(parent);

        GridData gd;
        
        Composite contentArea = getContentArea();
        contentArea.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));

        SashForm sash = new SashForm(contentArea, SWT.VERTICAL);
        sash.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        viewer = new org.eclipse.jface.viewers.TableViewer(sash, SWT.MULTI | SWT.FLAT);
        viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        viewer.getTable().setHeaderVisible(true);
        
        // Column indexes 0 to 6 here must match the case numbers in getColumnText and
        // getColumnImage.
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Column name                              ");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Pk");
        new TableColumn(viewer.getTable(), SWT.RIGHT).setText("Data type");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Size   ");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Nullable");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Default");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Comment");
        
        viewer.setLabelProvider(new SimpleTableLabelProvider()
        {
            @Override
            public String getColumnText(Object element, int c)
            {
                MColumn col = (MColumn) element;
                String colName = col.getName();
                
                switch (c)
                {
                case 0:
                    return colName;
                    
                case 1:
                	// Columns outside the key get eight spaces rather than an empty string; key
                	// columns show their position, e.g. "2".
                	return pkeyColumn.get(colName) == null ? "        " : pkeyColumn.get(colName).toString();
                    
                case 2:
                {
                    String type = col.getDataType().getType();
                    IMSchema owner = col.getDataType().getOwner();
                    // A type with an owner is shown qualified, e.g. owner display name plus "."
                    // plus the type's display name; built-in types without an owner show the raw
                    // type name.
                    return (owner != null)
                            ? owner.getDisplayName() + "." + OraUtil.makeDisplayName(type)
                            : type;
                }

                case 3:
                {
                    String size = "";
                    DataType dt = col.getDataType();
                    // A size of 0 or less yields an empty cell, and scale and unit are then
                    // ignored. Size 10 with scale 2 gives "10,2"; size 20 with unit "B" gives "20
                    // Byte", and any other non-null unit gives "20 Char".
                    if (dt.getSize() > 0)
                    {
                        size += dt.getSize();
                        if (dt.getScale() > 0)
                        {
                            size += "," + dt.getScale();
                        }
                        if (dt.getUnit() != null)
                        {
                            size += dt.getUnit().equals("B") ? " Byte" : " Char";
                        }
                    }
                    return size;
                }

                case 4:
                    return col.isNullable() ? "" : "Not null ";

                case 5:
                    return col.getDefaultValue();
                
                case 6:
                    return col.getComment();
                
                default:
                    return "";
                }
            }

            @Override
            public Image getColumnImage(Object element, int c)
            {
            	MColumn col;
                switch (c)
                {
                case 0:
                    return IconFactory.get(element);
                    
                case 1:
                	col = (MColumn) element;
                	// A column outside the key drops through to the default case and gets no
                	// image.
                	if (pkeyColumn.get(col.getName()) != null)
                		return IconFactory.getImage("primary-key");
                    
                default:
                    return null;
                }
            }
        });
        // The input is the table's column collection, passed in setInput.
        viewer.setContentProvider(new ModelCollectionContentProvider(viewer));

        viewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                // With no rows, nothing can be selected, so the column comment is cleared.
                // Otherwise showColumnComment only updates it when the selection is non-empty, so
                // clearing the selection leaves the last text shown.
                if (viewer.getTable().getItemCount() == 0)
                {
                    colComment.setText("");
                }
                else
                {
                    showColumnComment();
                }
                fireSelectionChanged(event);
                // Needed on every change because drop and rename enablement depend on how many
                // rows are selected.
                updateToolBar();
            }
        });
        
        Composite commentComposite = new Composite(sash, SWT.FLAT);
        // Two equal-width columns: the two labels form the first row, the two comment areas the
        // second, and the button sits below them.
        GridLayout gl = LayoutFactory.createGridLayout(2, 2, 8, 2, 2);
        gl.makeColumnsEqualWidth = true;
        commentComposite.setLayout(gl);

        Label l;
        l = new Label(commentComposite, SWT.NONE);
        l.setText("Table comment:");
        gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
        l.setLayoutData(gd);
        
        l = new Label(commentComposite, SWT.NONE);
        l.setText("Column comment:");
        gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
        l.setLayoutData(gd);

        BorderComposite borderComposite;
        borderComposite = new BorderComposite(commentComposite, false);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        borderComposite.setLayoutData(gd);
        tabComment = new Text(borderComposite.getContentArea(), SWT.FLAT | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);

        borderComposite = new BorderComposite(commentComposite, false);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        borderComposite.setLayoutData(gd);
        colComment = new Text(borderComposite.getContentArea(), SWT.FLAT | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        
        Button button = new Button(commentComposite, SWT.PUSH);
        button.setText("Save Comments");
        button.setLayoutData(LayoutFactory.createGridData(94, SWT.RIGHT, SWT.BOTTOM, 2));
        button.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent event)
        	{
        		// Only the first selected column's comment is saved, even when several rows are
        		// selected.
        		IStructuredSelection selection =  (IStructuredSelection) viewer.getSelection();
                MColumn column = (MColumn)selection.getFirstElement();
                // With no column selected, only the table comment is written, and only if an input
                // is set.
                if (column == null)
                {
                    if (table != null)
                        table.modifyComment(tabComment.getText());
                    return;
                }
                // With a selection, the table comment goes to the column's parent table rather
                // than to the table field.
                IMTable table = (IMTable)column.getParent();
                table.modifyComment(tabComment.getText());
                column.modifyComment(colComment.getText());

        	}});

        // The grid takes 70% of the height and the comment area 30%.
        sash.setWeights(new int[] {70, 30});
        createActions();
    }

    @Override
    public String getTitle()
    {
        return "Columns";
    }

    private void showColumnComment()
    {
    	// An empty selection leaves the column comment as it is.
    	if (!viewer.getSelection().isEmpty())
    	{
			IStructuredSelection selection =  (IStructuredSelection) viewer.getSelection();
			MColumn column = (MColumn)selection.getFirstElement();
			colComment.setText(column.getComment());
    	}
    }
    
    public void setInput(Object dbo)
    {
    	// Cleared before the null check, so a null input also drops the previous table's key
    	// positions.
    	pkeyColumn.clear();
        if (dbo != null)
        {
            table = (IMTable) dbo;
            for (Iterator ic = table.getIndexes().iterator(); ic.hasNext();)
            {
            	MTableIndex index = (MTableIndex) ic.next();
            	// Each primary-key index adds its columns with positions counted from 1. If two
            	// such indexes name the same column, the later one's position wins.
            	if (MTableIndex.isPrimaryKeyIndex(index))
            	{
		            for (int i = 0; i < index.getColumns().size(); i++)
		            {
		            	MIndexColumn col = index.getColumns().get(i);
		            	pkeyColumn.put(col.getName(), i + 1);
		            }
            	}
            }
            
            viewer.setInput(table.getColumns());
            ViewerUtil.packAllColumns(viewer.getTable(), -1);
            
            if (viewer.getTable().getItemCount() > 0)
            {
                // Programmatic selection on the SWT table sends no selection event, so the comment
                // is shown directly here and listeners are notified explicitly at the end.
                viewer.getTable().setSelection(0);
                showColumnComment();
            }
            tabComment.setText(table.getComment());
        }
        else
        {
            viewer.setInput(null);
            table = null;
            tabComment.setText("");
            colComment.setText("");
        }
        updateToolBar();
        // Sent for both branches so listeners see the new selection, or an empty one after a null
        // input.
        fireSelectionChanged(new SelectionChangedEvent(this, viewer.getSelection()));
    }

    public Object getInput()
    {
        return table;
    }

    /**
     * Toolbar order: drop | rename, sort, add | cluster. The sort toggle is not kept in a field,
     * so updateToolBar never disables it.
     */
    private void createActions()
    {
        addAction(actionDrop);
        addSeparator();
        addAction(actionRename);
        addAction(new SortColumnsAction());
        addAction(actionAdd);
        addSeparator();
        addAction(actionCluster);
    }

    protected void updateToolBar()
    {
        if (table == null)
        {
            actionDrop.setEnabled(false);
            actionRename.setEnabled(false);
            actionAdd.setEnabled(false);
            actionCluster.setEnabled(false);
            return;
        }

        int selectionCount = viewer.getTable().getSelectionCount();
        boolean dropEnabled = selectionCount > 0;
        // Drop needs at least one selected row and not all of them, e.g. with 5 columns it is
        // enabled for 1 to 4 selected rows.
        dropEnabled = dropEnabled && (selectionCount < viewer.getTable().getItemCount());
        actionDrop.setEnabled(dropEnabled);
        
        // Rename needs exactly one selected column and a server version of at least 9.0.
        actionRename.setEnabled(selectionCount == 1
                && table.getConnection().getSqlExecutor().getVersion() >= 9.0);
        
        actionAdd.setEnabled(true);
        
        // Only clustered tables enable this, which guards ShowClusterAction's use of
        // table.getCluster().
        actionCluster.setEnabled(table.isClustered());
    }

    public IClipboardSelection getClipboardSelection()
    {
        // Returns a clipboard source for whichever of the grid or the two comment areas has focus,
        // or null if none does.
        if (viewer.getControl().isFocusControl())
            return new ViewerSelection(viewer);
        
        if (tabComment.isFocusControl())
            return new ControlSelection(tabComment);
        
        if (colComment.isFocusControl())
            return new ControlSelection(colComment);
        
        return null;
    }
    
    @Override
    protected Viewer getViewer()
    {
        return viewer;
    }

    private class ShowClusterAction extends ToadextAction
    {
        ShowClusterAction()
        {
            super("cluster", "Show Cluster", "Show Cluster");
        }

        @Override
        protected void execute() throws Exception
        {
            // Opens the table's cluster in the detail browser.
            DetailBrowser.show(table.getCluster(), true);
        }
    }
    
    private class SortColumnsAction extends AbstractToggleAction
    {
        private SortColumnsAction()
        {
            super("sort", "Sort columns alphabetically", "Sort columns alphabetically");
        }

        @Override
        protected void execute() throws Exception
        {
            // When checked, rows are ordered by comparing column names; when unchecked, the sorter
            // is removed and the collection's own order returns.
            if (isChecked())
            {
                viewer.setSorter(new ViewerSorter()
                {
                    @Override
                    public int compare(Viewer paramViewer, Object obj1, Object obj2)
                    {
                        return super.compare(paramViewer, ((MColumn) obj1).getName(), ((MColumn) obj2).getName());
                    }
                });
            }
            else
            {
                viewer.setSorter(null);
            }
            // The selection is saved before the refresh and then restored and revealed, so the
            // same columns stay selected and visible after reordering.
            ISelection selection = viewer.getSelection();
            viewer.refresh();
            viewer.setSelection(selection, true);
        }
    }
}
