/*
 * Lists the indexes of a table as one row per index column, with a statistics table below it in a
 * vertical sash. Columns of all indexes are flattened into one list and sorted by index name and
 * position. Only a column's first row shows the index name and owner, and the arrow keys jump
 * between these first rows. Selecting a row loads the owning index's row from ALL_INDEXES into the
 * lower table, caching the last index shown so that the query is skipped for the same index. A
 * listener on the index collection refreshes the rows and the statistics whenever an index is
 * added, removed or changed.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.actions.AnalyzeIndexAction;
import com.raldaro.toadext.browser.actions.CreateIndexAction;
import com.raldaro.toadext.browser.actions.DropIndexAction;
import com.raldaro.toadext.browser.actions.RenameIndexAction;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MIndex;
import com.raldaro.toadext.models.MIndexColumn;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.util.ModelCollectionAdapterUI;
import com.raldaro.toadext.ui.viewer.PropertiesViewer;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class IndexesViewer extends AbstractDetailViewer
{
    /**
     * Static, so these four action objects are shared by every IndexesViewer instance;
     * updateToolBar in any instance sets their enabled state.
     */
    private final static ToadextAction actionDrop = new DropIndexAction();
    private final static ToadextAction actionRename = new RenameIndexAction();
    private final static ToadextAction actionAnalyze = new AnalyzeIndexAction();
    private final static ToadextAction actionCreate = new CreateIndexAction();

    /**
     * Table model whose indexes are shown; it is read by getIndexStats for the table name and
     * connection.
     */
    private IMTable table;
    private final TableViewer viewer;
    private final TableViewer details;
    /**
     * Index whose statistics are currently in the details table; showIndexStats compares against
     * it to skip repeated queries.
     */
    private MIndex lastIndex = null;

    public IndexesViewer(Composite parent)
    {
        super(parent);

        Composite composite = getContentArea();
        composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));

        SashForm sash = new SashForm(composite, SWT.VERTICAL);
        sash.setLayoutData(new GridData(GridData.FILL_BOTH));
        // After every refresh the viewer fires its own selection-changed event, so the listener
        // added below updates the statistics and toolbar even when the rows changed without a user
        // click.
        viewer = new TableViewer(sash, SWT.FLAT | SWT.MULTI)
        {
            public void refresh()
            {
                super.refresh();
                fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
            }
        };

        // This local SWT table shadows the table model field inside the constructor.
        final Table table = viewer.getTable();
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setHeaderVisible(true);
        table.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                // Only unmodified arrow keys are taken over; with Shift or Ctrl the default
                // multi-selection behaviour stays.
                if (e.stateMask == 0)
                {
                    if (e.keyCode == SWT.ARROW_DOWN)
                    {
                        // Moves down to the next row whose first cell is non-empty, i.e. the first
                        // column of the next index; e.g. rows A(1), blank(2), B(1) with row 0
                        // selected skip row 1 and land on row 2.
                        e.doit = false;
                        for (int i = table.getSelectionIndex() + 1; ; i++)
                        {
                            // Past the last row the selection stays put and the last row is only
                            // scrolled into view.
                            if (i >= table.getItemCount())
                            {
                                if (table.getItemCount() > 0)
                                {
                                    table.showItem(table.getItem(table.getItemCount() - 1));
                                }
                                break;
                            }
                            if (!table.getItem(i).getText(0).equals(""))
                            {
                                selectionChanged(table, i);
                                break;
                            }
                        }
                    }
                    else if (e.keyCode == SWT.ARROW_UP)
                    {
                        // Mirrors the down case toward row 0; if no earlier index row exists,
                        // nothing changes.
                        e.doit = false;
                        for (int i = table.getSelectionIndex() - 1; i >= 0; i--)
                        {
                            if (!table.getItem(i).getText(0).equals(""))
                            {
                                selectionChanged(table, i);
                                break;
                            }
                        }
                    }
                }
            }

            // SWT's setSelection raises no event, so the statistics for the new row's index are
            // shown directly, forced even if that index is already cached.
            private boolean selectionChanged(final Table table, int i)
            {
                MIndexColumn column = (MIndexColumn) table.getItem(i).getData();
                table.setSelection(i);
                showIndexStats(column.getParent(), true);
                return true;
            }
        });
        new TableColumn(table, SWT.LEFT).setText("Name");
        new TableColumn(table, SWT.RIGHT).setText("Pos.");
        new TableColumn(table, SWT.LEFT).setText("Column name");
        new TableColumn(table, SWT.LEFT).setText("Index owner");

        // A blank first cell marks a continuation row of the same index: the index name and owner
        // appear only where position is 1. The column name cell shows the expression when one
        // exists, otherwise the column name.
        viewer.setLabelProvider(new SimpleTableLabelProvider()
        {
            public String getColumnText(Object element, int columnIndex)
            {
                MIndexColumn column = (MIndexColumn) element;
                String text = "";
                switch (columnIndex)
                {
                case 0:
                    if (column.getPosition() == 1)
                    {
                        text = column.getParent().getName();
                    }
                    break;
                case 1:
                    text = String.valueOf(column.getPosition());
                    break;
                case 2:
                    text = column.getExpression() == null ? column.getName() : column.getExpression();
                    break;
                case 3:
                    if (column.getPosition() == 1)
                        text = column.getParent().getSchema().getName();
                    break;
                default:
                    break;
                }
                return text;
            }

            public Image getColumnImage(Object element, int columnIndex)
            {
                MIndexColumn column = (MIndexColumn) element;
                switch (columnIndex)
                {
                case 0:
                    // The index icon appears only beside the index name, and each column row gets
                    // an ascending or descending sort icon.
                    return column.getPosition() == 1 ? IconFactory.get(element) : null;
                case 2:
                    return IconFactory.getImage(column.isAscending() ? "sort-asc" : "sort-desc");
                }
                return null;
            }
        });

        // Every add, remove or change on the index collection goes through collectionChanged; the
        // index passed in is re-queried with force because its statistics may have changed.
        ModelCollectionAdapterUI<MIndex> modelChangedListener = new ModelCollectionAdapterUI<MIndex>(table)
        {
            protected void modelChanged(MIndex model, ModelProperty property)
            {
                collectionChanged(model);
            }

            public void modelRemoved(IModelCollection<MIndex> collection, MIndex index)
            {
                collectionChanged(index);
            }

            public void modelAdded(IModelCollection<MIndex> collection, MIndex model)
            {
                collectionChanged(model);
            }

            private void collectionChanged(MIndex model)
            {
                final TableViewer viewer = IndexesViewer.this.getViewer();

                Table table = viewer.getTable();

                // The row index is saved before refresh so a lost selection can be put back near
                // the same place.
                int previous = table.getSelectionIndex();
                viewer.refresh();
                IndexesViewer.this.showIndexStats(model, true);
                // If the refresh dropped the selection, the same row position is reselected,
                // clamped to the last row; e.g. row 6 selected and 3 rows left gives row 2.
                if (table.getSelectionCount() == 0 && table.getItemCount() > 0)
                {
                    table.setSelection(Math.min(previous, table.getItemCount() - 1));
                    // Setting the viewer's own selection back to itself publishes the row chosen
                    // on the SWT table to selection listeners.
                    viewer.setSelection(viewer.getSelection());
                }
            }
        };

        // Supplies MIndexColumn rows, not indexes: the columns of each index in the collection are
        // appended in collection order, and the sorter then reorders them.
        viewer.setContentProvider(new SimpleTableContentProvider()
        {
            IModelCollection<MIndex> indexes;

            public Object[] getElements(Object element)
            {
                List<MIndexColumn> result = new ArrayList<MIndexColumn>();
                if (indexes != null)
                {
                    for (MIndex model : indexes)
                    {
                        result.addAll(model.getColumns().getModels());
                    }
                }
                return result.toArray();
            }

            // Moves the collection listener from the old index collection to the new one, so only
            // the displayed collection drives refreshes.
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
            {
                if (oldInput != null)
                {
                    ((IModelCollection<MIndex>) oldInput).removeListener((IModelCollectionListener) modelChangedListener);
                }
                if (newInput != null)
                {
                    indexes = (IModelCollection) newInput;
                    indexes.addListener((IModelCollectionListener) modelChangedListener);
                }
            }
        });

        // Sorts by the string index name + "." + position, grouping the columns of each index
        // under its name.
        viewer.setSorter(new ViewerSorter()
        {
            @Override
            public int compare(Viewer viewer, Object e1, Object e2)
            {
                return super.compare(
                    viewer,
                    ((MIndexColumn) e1).getParent().getName() + "." + ((MIndexColumn) e1).getPosition(),
                    ((MIndexColumn) e2).getParent().getName() + "." + ((MIndexColumn) e2).getPosition());
            }
        });
        // Shows the statistics of the first selected row's index without forcing, so moving inside
        // one index runs no query; the event is then forwarded and the toolbar updated.
        viewer.addSelectionChangedListener(new ISelectionChangedListener()
        {
            public void selectionChanged(SelectionChangedEvent event)
            {
                MIndexColumn column = (MIndexColumn) ((IStructuredSelection) event.getSelection()).getFirstElement();
                if (column != null)
                {
                    showIndexStats(column.getParent(), false);
                }
                fireSelectionChanged(event);
                updateToolBar();
            }
        });

        details = new PropertiesViewer(sash, SWT.FLAT | SWT.FULL_SELECTION);
        details.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        details.getTable().setHeaderVisible(true);

        // The two weights always total 100, so the index list takes getIndexViewerHeight percent
        // of the sash; 50 gives an even split and an override of 70 would give 70/30.
        sash.setWeights(new int[] { getIndexViewerHeight(), 100 - getIndexViewerHeight() });
        createActions();
    }

    /**
     * Percentage of the sash given to the index list; subclasses may override it.
     */
    protected int getIndexViewerHeight()
    {
        return 50;
    }

    protected TableViewer getViewer()
    {
        return viewer;
    }

    public String getTitle()
    {
        return "Indexes";
    }

    public boolean setFocus()
    {
        return viewer.getTable().setFocus();
    }

    public void setInput(final Object dbo)
    {
        table = (IMTable) dbo;
        // A null input first detaches the listener from the previous index collection and empties
        // the rows.
        viewer.setInput(null);
        viewer.getTable().clearAll();

        if (table != null)
        {
            viewer.setInput(table.getIndexes());
            ViewerUtil.packAllColumns(viewer.getTable(), -1);
            if (viewer.getTable().getItemCount() > 0)
            {
                viewer.getTable().setSelection(0);
                // Row 0 was selected on the SWT table, so its index's statistics are loaded here
                // rather than through the selection listener.
                MIndexColumn column = (MIndexColumn) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
                showIndexStats(column.getParent(), false);
            }
            else
            {
                showIndexStats(null, false);
            }
        }
        updateToolBar();
        fireSelectionChanged(new SelectionChangedEvent(this, viewer.getSelection()));
    }

    /**
     * A null index clears the statistics and the cache; otherwise the query runs unless the index
     * equals lastIndex and forceUpdate is false.
     */
    protected final void showIndexStats(MIndex index, boolean forceUpdate)
    {
        if (index == null)
        {
            details.getTable().clearAll();
            lastIndex = null;
        }
        else
        {
            if (!forceUpdate && index == lastIndex)
            {
                return;
            }
            lastIndex = index;
            IDataset dataset = getIndexStats(index);
            details.setInput(dataset);
        }
        updateToolBar();
    }

    protected IDataset getIndexStats(MIndex index)
    {
        // The argument order matches the three placeholders in INDEX_STATS: index owner, table
        // name, index name.
        final Object[] args = { index.getSchema().getName(), table.getName(), index.getName() };
        return SqlRunnable.fetch(table.getConnection().getSqlExecutor(), new SqlCommand(INDEX_STATS, args));
    }

    private static final String INDEX_STATS = "SELECT * FROM ALL_INDEXES WHERE OWNER=? AND TABLE_NAME=? AND INDEX_NAME=?";

    public Object getInput()
    {
        return table;
    }

    protected void createActions()
    {
        addAction(actionDrop);
        addSeparator();
        addAction(actionRename);
        addAction(actionAnalyze);
        addAction(actionCreate);
    }

    protected void updateToolBar()
    {
        // Drop and Analyze need a table with at least one index row, Rename needs exactly one
        // selected row, and Create is left as it is.
        boolean tableSelected = table != null && viewer.getTable().getItemCount() > 0;
        actionDrop.setEnabled(tableSelected);
        actionRename.setEnabled(tableSelected && viewer.getTable().getSelectionCount() == 1);
        actionAnalyze.setEnabled(tableSelected);
    }

    @Override
    public IClipboardSelection getClipboardSelection()
    {
        return new ViewerSelection(viewer);
    }

    /**
     * Handles selections coming from a tree whose first element is a TreeNode wrapping an MIndex
     * by selecting and revealing that index's first column; all other selections are ignored.
     */
    @Override
    public void setSelection(ISelection selection, boolean reveal)
    {
        // check if selection is MIndex and select first index column
        if(selection instanceof TreeSelection && !selection.isEmpty() && getViewer() != null)
        {
            Object element = ((TreeSelection) selection).getFirstElement();
            if(element instanceof TreeNode)
            {
                Object data = ((TreeNode) element).getValue();
                if(data instanceof MIndex)
                {
                    MIndex index = (MIndex) data;
                    getViewer().setSelection(new StructuredSelection(index.getColumns().get(0)), true);
                }
            }
        }
    }
}
