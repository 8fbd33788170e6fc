/*
 * Shows the execution plan that a statement id refers to as an expandable tree with eight columns,
 * reading the rows from PLAN_TABLE. Setting a statement id string as the viewer's input makes the
 * content provider run EXPLAIN_RESULTS on the connection from setConnection, so the connection
 * must be set before any input. The provider links the rows into ExplainItem nodes under the root
 * of id 0. A nested listener and highlightItem keep the chosen row painted with a private color
 * that is released when the tree is disposed.
 */
package com.raldaro.toadext.editors.sql;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.sql.ISqlCommand;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.util.SqlSourceBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

class ExplainPlanViewer extends TreeViewer {
    /**
     * One plan row: its own id, its parent's id, the child rows attached while loading, and the
     * display texts for each column.
     */
    private static class ExplainItem {
        final BigDecimal        id;
        final BigDecimal        parent;
        final List<ExplainItem> childs = new ArrayList<ExplainItem>();
        /**
         * Slots 0 to 7 hold the eight displayed values, from OPERATION to FILTER_PREDICATES; the
         * last two slots are never filled.
         */
        final String[]          data   = new String[10];
        
        ExplainItem(final BigDecimal id, final BigDecimal parent) {
            this.id = id;
            this.parent = parent;
        }
    }
    
    /**
     * Texts come straight from the item's data array, so column index n shows data[n].
     */
    private final SimpleTableLabelProvider labelProvider = new SimpleTableLabelProvider() {
                                             
        public String getColumnText(final Object element, final int columnIndex) {
            return ((ExplainItem)element).data[columnIndex];
        }
    
        // OPERATION joins the options with a space, so a row such as "TABLE ACCESS FULL" contains
        // " FULL" and is drawn in dark red.
        @Override
        public Color getForeground(final Object element, final int columnIndex) {
            // full scans stand out in the operation column
            if (columnIndex == 0 && ((ExplainItem)element).data[columnIndex].contains(" FULL")) {
                return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_RED);
            }
            return super.getForeground(element, columnIndex);
        }
    };
    
    /**
     * Builds and serves the ExplainItem tree; allItems maps each plan id to its node and is
     * rebuilt on every input change.
     */
    private final ITreeContentProvider contentProvider = new ITreeContentProvider() {
        private final Map<BigDecimal,ExplainItem> allItems = new HashMap<BigDecimal,ExplainItem>();
        
        public Object[] getChildren(final Object parentElement) {
            return ((ExplainItem)parentElement).childs.toArray();
        }
        
        // The only top-level element is the row with id 0, the statement itself; with no such row
        // the tree is empty.
        public Object[] getElements(final Object inputElement) {
            final ExplainItem item = allItems.get(BigDecimal.valueOf(0));
            return item == null ? new Object[] {} : new Object[] { item };
        }
        
        public Object getParent(final Object element) {
            return element instanceof ExplainItem ? ((ExplainItem)element).parent : null;
        }
        
        public boolean hasChildren(final Object element) {
            if (((ExplainItem)element).childs.size() > 0) {
                return true;
            }
            return false;
        }
        
        public void dispose() {
        }
        
        // Each row is attached to a parent that has already been read, so a row whose parent id
        // comes later in the result stays unattached and is never shown. A null input just clears
        // the map, which empties the tree.
        public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
            allItems.clear();
            if (newInput != null) {
                final String s = (String)newInput;
                // The statement id is bound twice, once for START WITH and once for CONNECT BY.
                final Object[] params = new Object[] { s, s };
                final SqlCommand command = new SqlCommand(EXPLAIN_RESULTS, params);
                command.setLogLevel(ISqlCommand.LogLevel.HIDDEN);
                final IDataset dataset = SqlRunnable.fetch(cn.getSqlExecutor(), command);
                while (dataset.next()) {
                    final ExplainItem item = new ExplainItem((BigDecimal)dataset.get("ID"), (BigDecimal)dataset.get("PARENT_ID"));
                    final ExplainItem parentItem = allItems.get((item.parent));
                    allItems.put(item.id, item);
                    if (parentItem != null) {
                        parentItem.childs.add(item);
                    }
                    // Result columns 0 and 1 are ID and PARENT_ID, so copying from column 2 onward
                    // fills data[0] to data[7].
                    int row = dataset.getRow();
                    for (int i = 2; i < dataset.getColumnCount(); i++) {
                        item.data[i - 2] = dataset.toString(row, i);
                    }
                }
            }
        }
    };
    
    /**
     * Light background for the highlighted row; created in the constructor and disposed with the
     * tree.
     */
    private final Color   color;
    /**
     * Row painted last, so that its background can be reset when another row is highlighted.
     */
    private TreeItem      lastItem;
    private IMConnection  cn;
    
    /**
     * One object takes selection, focus and dispose events from the tree. Gaining focus paints the
     * selected row again, and disposal releases the color and removes all three listeners.
     */
    private class TreeListener extends SelectionAdapter implements DisposeListener, FocusListener {
        TreeListener(final Tree tree) {
            tree.addSelectionListener(this);
            tree.addDisposeListener(this);
            tree.addFocusListener(this);
        }
        
        public void widgetSelected(final SelectionEvent event) {
            highlightItem((TreeItem)event.item);
        }
        
        public void widgetDisposed(final DisposeEvent event) {
            final Tree widget = (Tree)event.widget;
            color.dispose();
            widget.removeDisposeListener(this);
            widget.removeSelectionListener(this);
            widget.removeFocusListener(this);
        }
        
        public void focusLost(final FocusEvent event) {
        }
        
        public void focusGained(final FocusEvent event) {
            final Tree widget = (Tree)event.widget;
            if (widget.getItemCount() > 0 && widget.getSelectionCount() > 0) {
                highlightItem(widget.getSelection()[0]);
            }
        }
    }
    
    /**
     * The eight columns match the eight data slots in order. Auto-expand shows the whole plan at
     * once.
     */
    public ExplainPlanViewer(final Composite composite) {
        super(composite, SWT.FLAT);
        
        final Tree tree = getTree();
        tree.setHeaderVisible(true);
        
        color = new Color(tree.getDisplay(), 245, 249, 254);
        
        new TreeListener(tree);

        new TreeColumn(tree, SWT.LEFT).setText("Operation");
        new TreeColumn(tree, SWT.LEFT).setText("Object Name");
        new TreeColumn(tree, SWT.RIGHT).setText("Rows");
        new TreeColumn(tree, SWT.RIGHT).setText("Bytes");
        new TreeColumn(tree, SWT.RIGHT).setText("Cost");
        new TreeColumn(tree, SWT.LEFT).setText("Object Node");
        new TreeColumn(tree, SWT.LEFT).setText("Access predicates");
        new TreeColumn(tree, SWT.LEFT).setText("Filter predicates");
        
        setContentProvider(contentProvider);
        setLabelProvider(labelProvider);
        setAutoExpandLevel(ALL_LEVELS);
    }
    
    /**
     * Resets the previous row to the list background unless it has been disposed, for example by a
     * reload. It then paints the given row and remembers it.
     */
    private void highlightItem(final TreeItem item) {
        if (lastItem != null && !lastItem.isDisposed()) {
            lastItem.setBackground(item.getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        }
        item.setBackground(color);
        lastItem = item;
    }
    
    public void setConnection(final IMConnection cn) {
        this.cn = cn;
    }
    
    /**
     * Redraw is switched off so that the refresh and the column packing show as one update.
     * SafeRunnable catches errors, so redraw is turned back on even if the refresh fails.
     */
    @Override
    public void refresh() {
        final Tree tree = getTree();
        tree.setRedraw(false);
        SafeRunnable.run(new SafeRunnable() {
            public void run() throws Exception {
                ExplainPlanViewer.super.refresh();
                for (final TreeColumn column : getTree().getColumns()) {
                    column.pack();
                }
            }
        });
        tree.setRedraw(true);
    }
    
    /**
     * The superclass call makes the content provider load the plan, after which the columns are
     * sized to fit it.
     */
    @Override
    protected void inputChanged(final Object input, final Object oldInput) {
        final Tree tree = getTree();
        super.inputChanged(input, oldInput);
        for (final TreeColumn column : tree.getColumns()) {
            column.pack();
        }
        // The access and filter predicate columns can hold long text, so packing is capped at 300
        // pixels for each of them.
        tree.getColumn(6).setWidth(Math.min(tree.getColumn(6).getWidth(), 300));
        tree.getColumn(7).setWidth(Math.min(tree.getColumn(7).getWidth(), 300));
        // The root row is selected and highlighted at once, so a new plan opens with its first row
        // marked.
        if (tree.getItemCount() > 0) {
            tree.setSelection(tree.getItem(0));
            highlightItem(tree.getSelection()[0]);
        }
    }
    
    private final static String EXPLAIN_RESULTS;
    static {
        final SqlSourceBuilder builder = new SqlSourceBuilder(true);
        // The optimizer mode is appended only to the row with id 0. Options are joined with a
        // leading space, which is the " FULL" check the label provider relies on.
        builder.append("SELECT ID,PARENT_ID,OPERATION||DECODE(OPTIONS,NULL,'',' '||OPTIONS)||DECODE(ID,0,DECODE(OPTIMIZER,NULL,'',' Optimizer Mode=' ||OPTIMIZER)) OPERATION,\n");
        // The owner prefix is left off for objects owned by the current user.
        builder.append("       DECODE(OBJECT_NAME,NULL,'',DECODE(OBJECT_OWNER,USER,OBJECT_NAME,OBJECT_OWNER||'.'||OBJECT_NAME)) OBJECT_NAME,\n");
        // Row counts below 1000 keep their value; larger ones are cut down by powers of 1000, for
        // example 2500000 gives TRUNC(2500000/1000000) = 2 and shows as "2 M".
        builder.append("       DECODE(CARDINALITY,NULL,'',\n");
        builder.append("              DECODE(SIGN(CARDINALITY-1000),-1,CARDINALITY||'   ',\n");
        builder.append("              DECODE(SIGN(CARDINALITY-1000000),-1,TRUNC(CARDINALITY/1000)||' K',\n");
        builder.append("              DECODE(SIGN(CARDINALITY-1000000000),-1,TRUNC(CARDINALITY/1000000)||' M',\n");
        builder.append("              TRUNC(CARDINALITY/1000000000)||' G')))) ROWCOUNT,\n");
        // Bytes use powers of 1024, so 5000 gives TRUNC(5000/1024) = 4 and shows as "4 K".
        builder.append("       DECODE(BYTES,NULL,'',\n");
        builder.append("              DECODE(SIGN(BYTES-1024),-1,BYTES||'   ',\n");
        builder.append("              DECODE(SIGN(BYTES-1048576),-1,TRUNC(BYTES/1024)||' K',\n");
        builder.append("              DECODE(SIGN(BYTES-1073741824),-1,TRUNC(BYTES/1048576)||' M',\n");
        builder.append("              TRUNC(BYTES/1073741824)||'G')))) BYTES,\n");
        // Costs below 10,000,000 are shown whole; 25,000,000 shows as "25 M".
        builder.append("       DECODE(COST,NULL,'',\n");
        builder.append("              DECODE(SIGN(COST-10000000),-1,COST||'   ',\n");
        builder.append("              DECODE(SIGN(COST-1000000000),-1,TRUNC(COST/1000000)||' M',\n");
        builder.append("              TRUNC(COST/1000000000)||' G'))) COST,\n");
        builder.append("       OBJECT_NODE,ACCESS_PREDICATES,FILTER_PREDICATES");
        // The walk starts at the root row of this statement and follows PARENT_ID links. Ordering
        // by ID then POSITION sets the order in which rows reach the content provider.
        builder.append("  FROM PLAN_TABLE START WITH ID=0 AND STATEMENT_ID=?\n");
        builder.append("       CONNECT BY PRIOR ID=PARENT_ID AND STATEMENT_ID=?\n");
        builder.append("       ORDER BY ID,POSITION");
        EXPLAIN_RESULTS = builder.toString();
    }
}
