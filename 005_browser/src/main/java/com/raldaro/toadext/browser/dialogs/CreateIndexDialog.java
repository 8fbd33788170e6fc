/*
 * Builds a SQL CREATE INDEX statement for one table through a dialog and runs it on the table's
 * connection. The dialog has a names panel, a column chooser and an options panel. Columns move
 * from an alphabetical list of available columns into an ordered list of index keys, each marked
 * ascending or descending; the two viewers pass the same MColumn objects back and forth. Edits to
 * names, tablespace, keys, expression text or prefix count call onInputChanged, which rebuilds the
 * whole statement from widget state and passes it to setSource. Option checkboxes go through
 * enableOptions, which limits which options may be combined. On OK the current source text is
 * executed, and the table is refreshed and the dialog closed only if that succeeds.
 */
package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.plsqlviewer.dialogs.AbstractSqlDialog;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.controls.BorderComposite;
import com.raldaro.toadext.ui.controls.SelectTextListener;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.util.OraUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Holds the table being indexed and every widget whose state feeds the generated statement.
 * registerListener uses widgets created by createContent, so it must run after createContent.
 */
public class CreateIndexDialog extends AbstractSqlDialog {

    /**
     * Shows table columns not yet used as index keys. Its input is a mutable List<MColumn>; add
     * and remove change that list directly, so callers must refresh the viewer afterwards.
     */
    static class ColumnViewer extends TableViewer {

        ColumnViewer(Composite parent) {
            super(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FLAT);

            // Only one column is created; the resize listener stretches it to the table's client
            // width so that the names fill the visible area.
            new TableColumn(getTable(), SWT.LEFT);
            getTable().addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent e) {
                    getTable().getColumn(0).setWidth(getTable().getClientArea().width);
                }
            });

            setLabelProvider(new SimpleTableLabelProvider() {

                @Override
                public String getColumnText(Object element, int columnIndex) {
                    return ((MColumn) element).getName();
                }

                @Override
                public Image getColumnImage(Object element, int i) {
                    return IconFactory.get(element);
                }
            });

            setContentProvider(new SimpleTableContentProvider() {
                @Override
                public Object[] getElements(Object inputElement) {
                    // Returns the viewer's own input list as an array and ignores inputElement.
                    return ColumnViewer.this.getInput().toArray();
                }
            });

            setSorter(new ViewerSorter() {

                @Override
                public int compare(Viewer viewer, Object e1, Object e2) {
                    // Compares the two column names through the inherited comparison rather than
                    // the MColumn objects. The list therefore stays alphabetical no matter where
                    // add appends a column.
                    return super.compare(viewer, ((MColumn) e1).getName(), ((MColumn) e2).getName());
                }
            });

            addFilter(new ViewerFilter() {
                @Override
                public boolean select(Viewer viewer, Object parentElement, Object element) {
                    // Shows only columns whose data slot is null. Row counts and indices used
                    // elsewhere (findItem, getElementAt) count only these visible rows.
                    return ((MColumn) element).getData() == null;
                }
            });
        }

        @SuppressWarnings("unchecked")
        public List<MColumn> getInput() {
            // The cast is unchecked, so setInput must be given a mutable List of MColumn, as
            // createColumnsPanel does; otherwise add and remove throw.
            return (List) super.getInput();
        }

        void remove(MColumn column) {
            getInput().remove(column);
        }

        void add(MColumn column) {
            getInput().add(column);
        }
    }

    /**
     * Shows the chosen index keys in order. It has no sorter and no filter, so row order equals
     * list order, and onInputChanged writes the keys in that order.
     */
    static class SortColumnViewer extends TableViewer {

        SortColumnViewer(Composite parent) {
            super(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FLAT);

            new TableColumn(getTable(), SWT.LEFT);
            getTable().addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(ControlEvent e) {
                    getTable().getColumn(0).setWidth(getTable().getClientArea().width);
                }
            });

            setLabelProvider(new SimpleTableLabelProvider() {

                @Override
                public String getColumnText(Object element, int columnIndex) {
                    SortColumn sc = (SortColumn) element;
                    return sc.column.getName() + (sc.descending ? " (DESC)" : " (ASC)");
                }

                @Override
                public Image getColumnImage(Object element, int columnIndex) {
                    return IconFactory.getImage(((SortColumn) element).descending ? "sort-desc" : "sort-asc");
                }
            });

            setContentProvider(new SimpleTableContentProvider() {
                @Override
                public Object[] getElements(Object inputElement) {
                    return SortColumnViewer.this.getInput().toArray();
                }
            });
        }

        @SuppressWarnings("unchecked")
        public List<SortColumn> getInput() {
            return (List) super.getInput();
        }

        void remove(SortColumn column) {
            getInput().remove(column);
        }

        /**
         * Inserts at a position in the list; index must lie between 0 and the list size inclusive,
         * otherwise List.add throws.
         */
        void add(int index, SortColumn column) {
            getInput().add(index, column);
        }
    }

    /**
     * Pairs a column with its direction and cannot be changed. Moving a key up or down reinserts
     * the same instance, and reselection and findItem depend on that identity.
     */
    static class SortColumn {

        private SortColumn(MColumn column, boolean descending) {
            this.column = column;
            this.descending = descending;
        }

        final MColumn column;
        final boolean descending;
    }

    /**
     * Holds the table the index is created on. It prefills the table and schema names, supplies
     * the available columns and is refreshed after a successful run.
     */
    private IMTable table;

    private ColumnViewer columns;
    private SortColumnViewer sorts;
    private Button btnUp;
    private Button btnDown;
    private Button btnRemove;
    private Button btnAsc;
    private Button btnDesc;

    private Button chkUnique;
    private Button chkReverse;
    private Button chkNotSorted;
    private Button chkBitmap;
    private Button chkStatistics;
    private Button chkFunction;
    private Button chkCompress;
    private Text txtColumns;

    private PlSqlSourceViewer txtFunction;

    private Text txtIndexName;
    private CCombo cmbIndexSchema;
    private CCombo cmbTableSchema;
    private CCombo cmbTableName;
    private CCombo cmbTablespace;

    /**
     * Creates the dialog for the given table.
     *
     * @param table IMTable instance
     */
    public CreateIndexDialog(IMTable table) {
        // The table's connection supplies schemas, tablespaces and the executor used on OK.
        this(table.getConnection());
        this.table = table;
    }

    /**
     * Creates the dialog on the given connection.
     *
     * @param connection IMConnection instance
     */
    private CreateIndexDialog(IMConnection connection) {
        super(connection, "Create Index", "create");
    }

    protected Composite createContent(Composite parent) {
        // Uses a two-column grid: names and columns stack on the left, and options sits on the
        // right.
        parent.setLayout(LayoutFactory.createGridLayout(2, 3, 5, 5, 3));

        Composite namesPanel = createGroup(parent, "Names:", SWT.FILL, SWT.TOP, true, false, 1, 1);
        createNamesPanel(namesPanel);

        // A vertical span of 2 lets the options group sit beside both the names group and the
        // columns group.
        Composite optionsPanel = createGroup(parent, "Options:", SWT.LEFT, SWT.FILL, false, true, 1, 2);
        createOptionsPanel(optionsPanel);

        Composite columnsPanel = createGroup(parent, "Columns:", SWT.FILL, SWT.TOP, true, false, 1, 1);
        createColumnsPanel(columnsPanel);

        // Set the tab order for focus traversal
        parent.setTabList(new Control[]{
                namesPanel.getParent(),
                columnsPanel.getParent(),
                optionsPanel.getParent()});

        return parent;
    }

    private void createNamesPanel(Composite panel) {
        panel.setLayout(LayoutFactory.createGridLayout(3, 3, 8, 7, 7));
        panel.setLayoutData(new GridData(400, SWT.DEFAULT));

        // Table
        createLabel(panel, "Table:", SWT.NONE);
        cmbTableSchema = new CCombo(panel, SWT.BORDER);
        fillCombo(cmbTableSchema, getConnection().getVisibleSchemas());
        cmbTableName = new CCombo(panel, SWT.BORDER);
        cmbTableName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // Index
        createLabel(panel, "Index:", SWT.NONE);
        cmbIndexSchema = new CCombo(panel, SWT.BORDER);
        fillCombo(cmbIndexSchema, getConnection().getVisibleSchemas());
        // Changing the index schema rebuilds the statement, because that schema's display name
        // qualifies the index name.
        cmbIndexSchema.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onInputChanged();
            }
        });
        txtIndexName = new Text(panel, SWT.BORDER);
        txtIndexName.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        txtIndexName.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                onInputChanged();
            }
        });

        // Tablespace
        createLabel(panel, "Tablespace:", SWT.NONE);
        cmbTablespace = new CCombo(panel, SWT.BORDER);
        fillCombo(cmbTablespace, getConnection().getTablespaces());
        cmbTablespace.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                onInputChanged();
            }
        });

        GridData gd = new GridData(250, SWT.DEFAULT);
        gd.horizontalSpan = 2;
        cmbTablespace.setLayoutData(gd);

        // Initialise with values if table
        if (table != null) {
            cmbTableSchema.setEnabled(false);
            cmbTableSchema.setBackground(panel.getBackground());
            cmbTableName.setEnabled(false);
            cmbTableName.setBackground(panel.getBackground());

            cmbTableSchema.setText(table.getSchema().getName());
            fillCombo(cmbTableName, table.getSchema().getTables());
            cmbTableName.setText(table.getName());
            cmbIndexSchema.setText(table.getSchema().getName());
        }
    }

    private void createColumnsPanel(Composite panel) {
        panel.setLayout(LayoutFactory.createGridLayout(3, 3, 8, 7, 7));
        panel.setLayoutData(new GridData(400, 200));

        BorderComposite c0 = new BorderComposite(panel, false);
        c0.setLayoutData(new GridData(GridData.FILL_BOTH));

        columns = new ColumnViewer(c0.getContentArea());
        // Copies the column models into a new list, so moving keys in and out leaves the table's
        // own collection untouched.
        columns.setInput(new ArrayList<>(table.getColumns().getModels()));
        // Preselects the first displayed row, which after sorting and filtering is the
        // alphabetically first visible column.
        columns.setSelection(new StructuredSelection(columns.getElementAt(0)));

        GridData gd = new GridData();
        gd.widthHint = 65;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessVerticalSpace = true;

        Composite buttons = new Composite(panel, SWT.FLAT);
        buttons.setLayout(LayoutFactory.createGridLayout(1, 3, 3, 0, 0));
        buttons.setLayoutData(gd);
        buttons.setBackground(panel.getBackground());

        btnUp = new Button(buttons, SWT.PUSH);
        btnUp.setImage(IconFactory.getImage("up"));
        btnUp.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
        btnUp.setBackground(buttons.getBackground());

        btnDown = new Button(buttons, SWT.PUSH);
        btnDown.setImage(IconFactory.getImage("down"));
        btnDown.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
        btnDown.setBackground(buttons.getBackground());

        // A spacer 20 pixels high separates the reorder buttons from the move buttons.
        Label l = new Label(buttons, SWT.FLAT);
        l.setLayoutData(new GridData(SWT.DEFAULT, 20));

        btnRemove = new Button(buttons, SWT.PUSH);
        btnRemove.setImage(IconFactory.getImage("left"));
        btnRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnRemove.setBackground(buttons.getBackground());

        btnAsc = new Button(buttons, SWT.PUSH);
        btnAsc.setImage(IconFactory.getImage("sort-ascending"));
        btnAsc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnAsc.setBackground(buttons.getBackground());

        btnDesc = new Button(buttons, SWT.PUSH);
        btnDesc.setImage(IconFactory.getImage("sort-descending"));
        btnDesc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnDesc.setBackground(buttons.getBackground());

        BorderComposite c2 = new BorderComposite(panel, false);
        c2.setLayoutData(new GridData(GridData.FILL_BOTH));

        sorts = new SortColumnViewer(c2.getContentArea());
        // Starts with no keys, so the statement's column list stays empty until the user adds
        // some.
        sorts.setInput(new ArrayList<SortColumn>());
    }

    private void createOptionsPanel(Composite panel) {
        panel.setLayout(LayoutFactory.createGridLayout(2, 3, 8, 7, 7));

        chkUnique = createCheckBox(panel, "Unique", SWT.LEFT, SWT.TOP, false, false, 2, 1);
        chkReverse = createCheckBox(panel, "Reverse", SWT.LEFT, SWT.TOP, false, false, 2, 1);
        chkNotSorted = createCheckBox(panel, "Not sorted", SWT.LEFT, SWT.TOP, false, false, 2, 1);
        chkBitmap = createCheckBox(panel, "Bitmap", SWT.LEFT, SWT.TOP, false, false, 2, 1);
        chkStatistics = createCheckBox(panel, "Compute statistics", SWT.LEFT, SWT.TOP, false, false, 2, 1);
        createFiller(panel, 2);
        chkFunction = createCheckBox(panel, "Function based index", SWT.LEFT, SWT.TOP, false, false, 2, 1);

        // Editor for a free-form expression; when Function based index is checked, its text is
        // appended verbatim after the key columns.
        txtFunction = new PlSqlSourceViewer(panel, false, false, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL, getConnection());
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd.horizontalSpan = 2;
        gd.horizontalIndent = 20;
        gd.widthHint = 150;
        gd.heightHint = 80;
        txtFunction.getTextWidget().setLayoutData(gd);
        txtFunction.getTextWidget().addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                onInputChanged();
            }
        });

        createFiller(panel, 2);
        chkCompress = createCheckBox(panel, "Compress", SWT.LEFT, SWT.TOP, false, false, 2, 1);

        txtColumns = new Text(panel, SWT.RIGHT | SWT.BORDER);
        gd = new GridData(40, SWT.DEFAULT);
        gd.horizontalIndent = 20;
        txtColumns.setLayoutData(gd);
        // The prefix count field starts disabled and is enabled only together with Compress.
        txtColumns.setEnabled(false);
        txtColumns.setBackground(txtFunction.getTextWidget().getBackground());
        txtColumns.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                onInputChanged();
            }
        });

        createLabel(panel, "columns", SWT.FLAT);
    }

    protected void registerListener() {
        txtIndexName.addFocusListener(SelectTextListener.instance);
        txtColumns.addFocusListener(SelectTextListener.instance);

        btnUp.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // With nothing selected, sc is null and findItem returns -1, so the pos > 0 test
                // also blocks the move; pos 0 is already the top.
                SortColumn sc = (SortColumn) ((IStructuredSelection) sorts.getSelection()).getFirstElement();
                int pos = findItem(sorts, sc);

                // Example: keys [A, B, C] with C selected give pos 2; C is removed and reinserted
                // at 1, giving [A, C, B].
                if (pos > 0) {
                    sorts.remove(sc);
                    sorts.add(pos - 1, sc);
                    sorts.refresh();
                    sorts.setSelection(new StructuredSelection(sc));
                }
            }
        });
        btnDown.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SortColumn sc = (SortColumn) ((IStructuredSelection) sorts.getSelection()).getFirstElement();
                int pos = findItem(sorts, sc);

                // The null check is needed here: with no selection pos is -1, which would pass the
                // bound test. The last row, where pos equals count minus one, cannot move down.
                if (sc != null && pos < sorts.getTable().getItemCount() - 1) {
                    sorts.remove(sc);
                    sorts.add(pos + 1, sc);
                    // Refreshes because the list changed under the viewer, then reselects so the
                    // moved key stays selected for repeated clicks.
                    sorts.refresh();
                    sorts.setSelection(new StructuredSelection(sc));
                }
            }
        });

        // A double-click adds the selection as ascending keys, the same as the Asc button.
        columns.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                addSortColumns(false);
            }
        });
        btnAsc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addSortColumns(false);
            }
        });
        btnDesc.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addSortColumns(true);
            }
        });

        sorts.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                removeSortColumns();
            }
        });
        btnRemove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeSortColumns();
            }
        });

        // Any option toggle goes through this one listener, which recomputes which options are
        // allowed.
        SelectionAdapter sa = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                enableOptions();
            }
        };

        chkBitmap.addSelectionListener(sa);
        chkFunction.addSelectionListener(sa);
        chkNotSorted.addSelectionListener(sa);
        chkReverse.addSelectionListener(sa);
        chkCompress.addSelectionListener(sa);
        chkUnique.addSelectionListener(sa);
        chkStatistics.addSelectionListener(sa);
    }

    /**
     * Enforces the exclusions between options. Bitmap rules out unique, not sorted, reverse and
     * compress; function-based or reverse rules out not sorted; not sorted rules out reverse.
     * Bitmap is offered only while none of unique, reverse, not sorted or compress is checked. The
     * states are read once at the start, so every rule uses the state from before this call.
     */
    private void enableOptions() {
        boolean unique = chkUnique.getSelection();
        boolean bitmap = chkBitmap.getSelection();
        boolean function = chkFunction.getSelection();
        boolean reverse = chkReverse.getSelection();
        boolean notsorted = chkNotSorted.getSelection();
        boolean compress = chkCompress.getSelection();

        chkUnique.setEnabled(!bitmap);
        chkNotSorted.setEnabled(!bitmap && !function && !reverse);
        chkReverse.setEnabled(!bitmap && !notsorted);
        chkCompress.setEnabled(!bitmap);
        txtColumns.setEnabled(!bitmap && compress);

        txtFunction.getTextWidget().setEnabled(function);

        chkBitmap.setEnabled(!unique && !reverse && !notsorted && !compress);

        // A box that has just been disabled is also cleared, so it cannot stay checked and still
        // be written into the statement by onInputChanged.
        if (!chkUnique.isEnabled()) {
            chkUnique.setSelection(false);
        }
        if (!chkNotSorted.isEnabled()) {
            chkNotSorted.setSelection(false);
        }
        if (!chkReverse.isEnabled()) {
            chkReverse.setSelection(false);
        }
        if (!chkCompress.isEnabled()) {
            chkCompress.setSelection(false);
        }

        // Whenever an option is toggled while compress is checked, the prefix count is set to 1;
        // otherwise it is emptied and disabled.
        if (compress) {
            txtColumns.setText("1");
            txtColumns.setEnabled(true);
        } else {
            txtColumns.setText("");
            txtColumns.setEnabled(false);
        }
        // Unchecking the function option clears the expression so that no stale text remains; the
        // text widget was already enabled or disabled above.
        if (function) {
            txtFunction.setEditable(true);
        } else {
            txtFunction.setText("");
        }
    }

    /**
     * Moves each selected available column to the end of the key list with the given direction, in
     * selection order. pos records where the first selected row was, so a neighbouring row can be
     * selected afterwards.
     */
    private void addSortColumns(boolean desc) {

        IStructuredSelection selection = (IStructuredSelection) columns.getSelection();
        int pos = findItem(columns, selection.getFirstElement());
        MColumn column = null;
        SortColumn sortColumn = null;

        for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
            column = (MColumn) iter.next();
            columns.remove(column);
            sortColumn = new SortColumn(column, desc);
            sorts.add(sorts.getTable().getItemCount(), sortColumn);
        }
        columns.refresh();
        sorts.refresh();

        // sortColumn is the last key added, or null when the selection was empty.
        if (sortColumn != null) {
            sorts.setSelection(new StructuredSelection(sortColumn));
        }

        // Example: of five visible columns, the last (index 4) is moved; four remain, so pos
        // becomes min(4, 3) = 3 and the new last row is selected. If no rows remain, pos is -1 and
        // nothing is selected.
        pos = Math.min(pos, columns.getTable().getItemCount() - 1);
        if (pos >= 0) {
            columns.setSelection(new StructuredSelection(columns.getElementAt(pos)));
        }

        onInputChanged();
    }

    /**
     * Reverses addSortColumns: the selected keys' columns go back to the available list, where the
     * sorter places them by name, and their directions are dropped.
     */
    private void removeSortColumns() {

        IStructuredSelection selection = (IStructuredSelection) sorts.getSelection();
        int pos = findItem(sorts, selection.getFirstElement());
        SortColumn sc = null;

        for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
            sc = (SortColumn) iter.next();
            sorts.remove(sc);
            columns.add(sc.column);
        }
        columns.refresh();
        sorts.refresh();

        if (sc != null) {
            columns.setSelection(new StructuredSelection(sc.column));
        }

        // Uses the same clamping as addSortColumns, so the key at the removed position, or the new
        // last key, stays selected.
        pos = Math.min(pos, sorts.getTable().getItemCount() - 1);
        if (pos >= 0) {
            sorts.setSelection(new StructuredSelection(sorts.getElementAt(pos)));
        }

        onInputChanged();
    }

    /**
     * Returns the index of element among the rows currently displayed, compared by identity, or -1
     * when it is not displayed.
     */
    private int findItem(TableViewer viewer, Object element) {
        for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
            if (element == viewer.getElementAt(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the full statement from scratch on every change, so the source always reflects the
     * widgets. Parts in order: create, optional bitmap and unique, index with its schema-qualified
     * name, on the table with the key list, then the nosort, reverse, compute statistics, compress
     * and tablespace clauses, each on its own line.
     */
    protected void onInputChanged() {
        StringBuilder sb = new StringBuilder();
        sb.append("create ");

        IMSchema idxSchema = getConnection().getSchema(cmbIndexSchema.getText());

        if (chkBitmap.getSelection()) {
            sb.append("bitmap ");
        }
        if (chkUnique.getSelection()) {
            sb.append("unique ");
        }

        sb.append("index ");
        sb.append(idxSchema.getDisplayName());
        sb.append(".");
        // An empty name yields the literal placeholder {$name}, so the statement stays complete
        // before a name is typed.
        if (txtIndexName.getText().equals("")) {
            sb.append("{$name}");
        } else {
            sb.append(OraUtil.makeDisplayName(OraUtil.getNameFromInputString(txtIndexName.getText())));
        }

        sb.append("\n    on ");

        IMSchema schema = getConnection().getSchema(cmbTableSchema.getText());
        sb.append(schema.getTable(cmbTableName.getText()).getDisplayName(true));
        sb.append("(");

        // Writes keys in list order. Example: keys X ascending then Y descending give X's display
        // name, ", ", then Y's display name followed by " desc"; ascending keys get no keyword.
        SortColumn[] sortColumns = sorts.getInput().toArray(new SortColumn[0]);
        for (int i = 0; i < sortColumns.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(sortColumns[i].column.getDisplayName());
            sb.append(sortColumns[i].descending ? " desc" : "");
        }
        // Appends the expression raw after the keys, with a separating comma only when at least
        // one key comes before it; an unchecked box or empty text adds nothing.
        if (chkFunction.getSelection() && txtFunction.getDocument().get().length() > 0) {
            if (sortColumns.length > 0) {
                sb.append(", ");
            }
            sb.append(txtFunction.getDocument().get());
        }
        sb.append(")");

        if (chkNotSorted.getSelection()) {
            sb.append("\nnosort");
        }
        if (chkReverse.getSelection()) {
            sb.append("\nreverse");
        }
        if (chkStatistics.getSelection()) {
            sb.append("\ncompute statistics");
        }
        if (chkCompress.getSelection()) {
            sb.append("\ncompress ");
            // A count that is empty or not an integer is left out, leaving the bare compress
            // keyword.
            try {
                sb.append(Integer.parseInt(txtColumns.getText()));
            } catch (NumberFormatException e) {
                // no valid prefix length given, keep the default
            }
        }

        if (!cmbTablespace.getText().equals("")) {
            sb.append("\ntablespace ");
            // Lower-cases the tablespace with a fixed locale, so the result does not depend on the
            // user's default locale.
            sb.append(cmbTablespace.getText().toLowerCase(Locale.US));
        }

        setSource(sb.toString());
    }

    @Override
    protected void okPressed() {
        // Runs the current source text as a single command.
        SqlCommand sqlCommand = new SqlCommand(getSource());

        // Only on success is the table reloaded and the dialog closed; on failure the dialog stays
        // open with the same text.
        if (SqlRunnable.run(getConnection().getSqlExecutor(), sqlCommand)) {
            table.refresh();
            super.okPressed();
        }
    }
}
