/*
 * Lists a table's constraints in a sortable table and, for the selected constraint, shows a detail
 * pane below it with a dataset from the Oracle dictionary views and the constraint's generated
 * script. setInput hides the detail pane, loads the constraints of the given IMTable, selects the
 * first row and shows its details. Each selection change, including the one fired after every
 * refresh, updates the details, forwards the event and re-enables toolbar actions. The detail sash
 * is built on the first constraint shown and reused after that. The `table` field supplies the
 * connection and bind values, so details need a non-null input.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.actions.DisableAllConstraintsAction;
import com.raldaro.toadext.browser.actions.DisableConstraintAction;
import com.raldaro.toadext.browser.actions.DropConstraintAction;
import com.raldaro.toadext.browser.actions.EnableAllConstraintsAction;
import com.raldaro.toadext.browser.actions.EnableConstraintAction;
import com.raldaro.toadext.browser.actions.RenameConstraintAction;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MConstraint;
import com.raldaro.toadext.models.MForeignKey;
import com.raldaro.toadext.models.MIndex;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.DatasetViewer;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;
import com.raldaro.toadext.util.Str;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ConstraintsViewer extends AbstractDetailViewer {

  /**
   * Bind order for this and every other query below is owner, table name, constraint name,
   * matching the array built in getConstraintDetails; one row is returned per key column, in key
   * position order.
   */
  private static final String PRIMARY_KEY_DETAILS = "SELECT POSITION \"Position\"," + 
      "COLUMN_NAME \"Column name\"\n" + 
      "  FROM ALL_CONS_COLUMNS\n" + 
      " WHERE OWNER = ? AND TABLE_NAME = ? AND CONSTRAINT_NAME = ?\n" + 
      "  ORDER BY POSITION";
  
  /**
   * Pairs each foreign key column with the referenced column at the same position; the reference
   * columns are filled only on the position 1 row, so a two-column key yields two rows with the
   * target shown once; ICON_1 is 'index-unique' or 'primary-key' for a referenced constraint of
   * type 'U' or 'P', otherwise null.
   */
  private static final String FOREIGN_KEY_DETAILS = "SELECT DECODE(C1.POSITION,1,DECODE(R.CONSTRAINT_TYPE,'U','index-unique','P','primary-key')) ICON_1,\n" + 
      "       DECODE(C1.POSITION,1,C.R_CONSTRAINT_NAME) \"Ref. constraint\",\n" + 
      "       DECODE(C1.POSITION,1,C2.TABLE_NAME) \"Ref. table\",\n" + 
      "       DECODE(C1.POSITION,1,C.R_OWNER) \"Ref. table owner\",\n" + 
      "       C1.POSITION \"Position\",\n" + 
      "       C1.COLUMN_NAME \"Column name\",\n" + 
      "       C2.COLUMN_NAME \"Ref. column\"\n" + 
      "  FROM ALL_CONSTRAINTS C, ALL_CONS_COLUMNS C1, ALL_CONS_COLUMNS C2, ALL_CONSTRAINTS R\n" + 
      " WHERE C.OWNER = ? AND C.TABLE_NAME = ? AND C.CONSTRAINT_NAME = ?\n" + 
      "   AND C.OWNER = C1.OWNER AND C.CONSTRAINT_NAME = C1.CONSTRAINT_NAME\n" + 
      "   AND C.R_OWNER = C2.OWNER AND C.R_CONSTRAINT_NAME = C2.CONSTRAINT_NAME AND C1.POSITION = C2.POSITION\n" + 
      "   AND C.R_OWNER = R.OWNER AND C.R_CONSTRAINT_NAME = R.CONSTRAINT_NAME\n" + 
      "  ORDER BY C1.POSITION";
  
  private static final String UNIQUE_KEY_DETAILS = "SELECT POSITION \"Position\"," + 
      "COLUMN_NAME \"Column name\"\n" + 
      "  FROM ALL_CONS_COLUMNS\n" + 
      " WHERE OWNER = ? AND TABLE_NAME = ? AND CONSTRAINT_NAME = ?\n" + 
      "  ORDER BY POSITION";
  
  /**
   * Returns one row holding the condition text of a check constraint.
   */
  private static final String CHECK_CONSTRAINT_DETAILS = "SELECT SEARCH_CONDITION \"Constraint text\"\n" + 
      "  FROM ALL_CONSTRAINTS\n" + 
      " WHERE OWNER = ? AND TABLE_NAME = ? AND CONSTRAINT_NAME = ?";
  
  /**
   * Used for every constraint type not handled by a specific case.
   */
  private static final String UNKNOWN_CONSTRAINT_DETAILS = "SELECT SEARCH_CONDITION \"Constraint text\"\n" + 
      "  FROM ALL_CONSTRAINTS\n" + 
      " WHERE OWNER = ? AND TABLE_NAME = ? AND CONSTRAINT_NAME = ?";

  private final org.eclipse.jface.viewers.TableViewer viewer;
  private final SashForm masterSash;
  /**
   * Stays null until the first constraint is shown; getClipboardSelection tests it before touching
   * sourceViewer.
   */
  private SashForm detailSash = null;
  /**
   * Split between the constraint list and the detail sash, applied once when the detail sash is
   * created.
   */
  private final int[] masterWeights = new int[] { 700, 300 };
  /**
   * Split between the dataset viewer and the script area inside the detail sash.
   */
  private final int[] detailWeights = new int[] { 600, 400 };
  private DatasetViewer detailViewer;
  private PlSqlSourceViewer sourceViewer;
  
  /**
   * Current input; null when no table is shown.
   */
  private IMTable table;
  
  // actions
  private final ToadextAction actionDrop = new DropConstraintAction();
  private final ToadextAction actionEnableAll = new EnableAllConstraintsAction();
  private final ToadextAction actionDisableAll = new DisableAllConstraintsAction();
  private final ToadextAction actionEnable = new EnableConstraintAction();
  private final ToadextAction actionDisable = new DisableConstraintAction();
  private final ToadextAction actionRename = new RenameConstraintAction();

  
  public ConstraintsViewer(Composite parent) {
    super(parent);
    
    final Composite body = getContentArea();
    body.setLayout(new FillLayout());
    
    masterSash = new SashForm(body, SWT.VERTICAL);
    // Both refresh overrides re-fire selection so the detail pane and toolbar follow the list
    // after it is reloaded.
    this.viewer = new org.eclipse.jface.viewers.TableViewer(masterSash, SWT.FLAT | SWT.MULTI) {
      @Override
      public void refresh() {
        super.refresh();
        this.fireSelectionChanged(new SelectionChangedEvent(this, this.getSelection()));
      }

      @Override
      public void refresh(Object element, boolean updateLabels) {
        super.refresh(element, updateLabels);
        this.fireSelectionChanged(new SelectionChangedEvent(this, this.getSelection()));
      }
      
    };

    // This local SWT Table hides the IMTable field of the same name within the constructor.
    final Table table = viewer.getTable();
    table.setLayoutData(new GridData(GridData.FILL_BOTH));
    table.setHeaderVisible(true);
    
    // setup columns
    new TableColumn(table, SWT.LEFT).setText("Constraint name");
    new TableColumn(table, SWT.LEFT).setText("Type");
    new TableColumn(table, SWT.LEFT).setText("Delete Rule");
    new TableColumn(table, SWT.LEFT).setText("Status");
    new TableColumn(table, SWT.LEFT).setText("Deferred");
    new TableColumn(table, SWT.LEFT).setText("Index name");
    
    
    // Column indexes follow the order of the six TableColumns created above.
    final SimpleTableLabelProvider labelProvider = new SimpleTableLabelProvider() {
      @Override
      public String getColumnText(final Object element, final int col) {
        final MConstraint constraint = (MConstraint) element;
        switch (col) {
          case 0: return constraint.getName();
          case 1: return constraint.getType().getDisplayName();
          case 2: 
            // Only foreign keys have a delete rule; all other types show an empty cell.
            if (constraint instanceof MForeignKey) {
              return Str.initcap(((MForeignKey) constraint).getDeleteRule().getName(), false);
            }
            return "";
          // Enabled and validated gives "o.k.", enabled but not validated gives "Not validated",
          // and any disabled constraint gives "disabled".
          case 3: return constraint.isEnabled() ? (constraint.isValidated() ? "o.k." : "Not validated") : "disabled";
          case 4: return constraint.isDeferrable() ? (constraint.isDeferred() ? "Deferred" : "Immediate") : "Not deferrable";
          case 5: 
            MIndex index = constraint.getUsedIndex();
            if (index == null) {
              return null;
            }
            // getDisplayName(false) is used when the index is in the constraint's schema and
            // getDisplayName(true) otherwise; a missing index gives a null cell.
            return index.getSchema().equals(constraint.getSchema()) ?
                index.getDisplayName(false).toUpperCase() 
              : index.getDisplayName(true).toUpperCase();
          default: return "";
        }
      }

      @Override
      public Image getColumnImage(final Object element, final int col) {
        final MConstraint constraint = (MConstraint) element;
        switch (col) {
        case 0: return IconFactory.get(element);
        // The status icon is chosen from isValidated alone, not from isEnabled.
        case 3: return IconFactory.getImage(constraint.isValidated() ? "enabled" : "disabled");
        default: return null;
        }
      }
    };
        
    viewer.setLabelProvider(labelProvider);
    viewer.setContentProvider(new ModelCollectionContentProvider(viewer));
    viewer.setSorter(new ViewerSorter());
    // showDetails runs before the event is forwarded, so listeners of this viewer see the detail
    // pane already updated.
    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(final SelectionChangedEvent event) {
        showDetails();
        fireSelectionChanged(event);
        updateToolBar();
      }
    });
    
    createActions();
  }
  
    
  @Override
  public String getTitle() {
    return "Constraints";
  }

  @Override
  public boolean setFocus() {
    return viewer.getTable().setFocus();
  }

  @Override
  public void setInput(final Object input) {
    // Passing null hides a detail pane left over from the previous table.
    createDetailsView(null, null);

    viewer.setInput(null);
    viewer.getTable().clearAll();
    
    if (input == null) {
      table = null;
    }
    else {
      table = (IMTable) input;
      this.viewer.setInput(table.getConstraints());
      ViewerUtil.packAllColumns(viewer.getTable(), -1);
      // Table.setSelection fires no selection event, so details are shown directly here.
      if (viewer.getTable().getItemCount() > 0) {
        viewer.getTable().setSelection(0);
        showDetails();
      }
    }
    
    updateToolBar();
    // Lets outside listeners see the new selection, which is the first row or empty.
    fireSelectionChanged(new SelectionChangedEvent(this, viewer.getSelection()));
  }
  
  @Override
  public Object getInput() {
    return table;
  }

  /**
   * A null constraint only hides an existing detail sash; a non-null one builds the sash once,
   * then fills both viewers. The layout call at the end runs in either case.
   */
  private void createDetailsView(final MConstraint constraint, final IDataset dataset) {
    if (constraint == null && detailSash != null) {
      detailSash.setVisible(false);
    }
    
    if (constraint != null) {
      // The script viewer is bound to the connection of the current table, so a non-null input is
      // needed on first creation.
      if (detailViewer == null) {
        detailSash = new SashForm(masterSash, SWT.HORIZONTAL);
        
        detailViewer = new DatasetViewer(detailSash, SWT.FLAT);

        Composite cmp = new Composite(detailSash, SWT.FLAT);
        cmp.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        
        Label label = new Label(cmp, SWT.NONE);
        // The label's height equals the dataset viewer's header height, so "Script:" lines up with
        // that header row.
        label.setLayoutData(new GridData(SWT.DEFAULT, detailViewer.getTable().getHeaderHeight()));
        label.setText("Script:");

        sourceViewer = new PlSqlSourceViewer(cmp, false, false, SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY, table.getConnection());
        sourceViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        detailSash.setWeights(detailWeights);
        masterSash.setWeights(masterWeights);
      }
      
      // Redraw is paused while both viewers change; the finally block restores it even if building
      // the script throws.
      detailSash.setRedraw(false);
      try {
        detailViewer.setInput(dataset);
        
        // constraint script
        sourceViewer.setText(constraint.makeScript().getSource());

        detailSash.setVisible(true);
      }
      finally {
        detailSash.setRedraw(true);
      }
    }

    masterSash.layout();
  }
  
  /**
   * An empty selection leaves the detail pane as it is; with several rows selected only the first
   * is shown.
   */
  private void showDetails() {
    final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
    if (!selection.isEmpty()) {
      final MConstraint constraint = (MConstraint) selection.getFirstElement();
      createDetailsView(constraint, getConstraintDetails(constraint));
    }
  }
  
  private IDataset getConstraintDetails(MConstraint constraint) {
    final ISqlExecutor sqlExecutor = table.getConnection().getSqlExecutor();    
    final Object[] bindValues = new Object[] { table.getSchema().getName(), table.getName(), constraint.getName() };
    
    // The constraint type chooses the query; the result is handed to createDetailsView as the
    // detail dataset.
    switch (constraint.getType()) {
    case CHECK: return SqlRunnable.fetch(sqlExecutor, new SqlCommand(CHECK_CONSTRAINT_DETAILS, bindValues) );
    case UNIQUE: return SqlRunnable.fetch(sqlExecutor, new SqlCommand(UNIQUE_KEY_DETAILS, bindValues) );
    case PRIMARY_KEY: return SqlRunnable.fetch(sqlExecutor, new SqlCommand(PRIMARY_KEY_DETAILS, bindValues) );
    case FOREIGN_KEY: return SqlRunnable.fetch(sqlExecutor, new SqlCommand(FOREIGN_KEY_DETAILS, bindValues) );
    default: return SqlRunnable.fetch(sqlExecutor, new SqlCommand(UNKNOWN_CONSTRAINT_DETAILS, bindValues) );
    }
  }
  
  private void createActions() {
    this.addAction(actionDrop);
    this.addSeparator();
    this.addAction(actionEnableAll);
    this.addAction(actionDisableAll);
    this.addAction(actionEnable);
    this.addAction(actionDisable);
    this.addSeparator();
    this.addAction(actionRename);
  }
  
  @Override
  protected void updateToolBar() {
    // Despite its name, this flag is true whenever the list has rows, so drop, enable and disable
    // do not depend on a selection.
    boolean hasSelection = viewer.getTable().getItemCount() > 0;
    
    actionDrop.setEnabled(hasSelection);
    actionDisableAll.setEnabled(hasSelection);
    actionEnableAll.setEnabled(hasSelection);
    actionDisable.setEnabled(hasSelection);
    actionEnable.setEnabled(hasSelection);
    // Rename needs exactly one selected row.
    actionRename.setEnabled(viewer.getTable().getSelectionCount() == 1);
  }
  
  @Override
  public IClipboardSelection getClipboardSelection() {
    // detailSash and sourceViewer are created together, so the non-null test also guards
    // sourceViewer; copy takes the script when it has focus and the list otherwise.
    if (detailSash != null && sourceViewer.getControl().isFocusControl()) {
      return new ViewerSelection(sourceViewer);
    }
    return new ViewerSelection(viewer);
  }

  @Override
  protected Viewer getViewer() {
    return viewer;
  }
}
