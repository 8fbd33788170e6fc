/*
 * Shows the triggers of a queryable object in a sortable table, with a read-only PL/SQL source
 * pane below it and the sash split 30 to 70. setInput loads the triggers, selects the first row,
 * then updates the source pane and the toolbar and notifies outer listeners. Later selection
 * changes in the table repeat those three steps through one listener. The table's refresh is
 * overridden to fire a selection event, so the same path also runs after each refresh.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.actions.CompileDebugTriggerAction;
import com.raldaro.toadext.browser.actions.CompileTriggerAction;
import com.raldaro.toadext.browser.actions.DisableAllTriggersAction;
import com.raldaro.toadext.browser.actions.DisableTriggerAction;
import com.raldaro.toadext.browser.actions.DropTriggerAction;
import com.raldaro.toadext.browser.actions.EditTriggerAction;
import com.raldaro.toadext.browser.actions.EnableAllTriggersAction;
import com.raldaro.toadext.browser.actions.EnableTriggerAction;
import com.raldaro.toadext.browser.actions.RenameTriggerAction;
import com.raldaro.toadext.editors.actions.ExportStoredProcedureAction;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.MTrigger;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ViewerSelection;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;
import com.raldaro.toadext.ui.viewer.ViewerUtil;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

public class TriggersViewer extends AbstractDetailViewer {
    
    private final TableViewer viewer;
    private final PlSqlSourceViewer editor;
    
    /**
     * Current input, set only when setInput gets a non-null value; showSource treats null as
     * having nothing to show.
     */
    private IQueryable table;
    
    // Actions
    private final ToadextAction actionDrop = new DropTriggerAction();
    private final ToadextAction actionEnableAll = new EnableAllTriggersAction();
    private final ToadextAction actionDisableAll = new DisableAllTriggersAction();
    private final ToadextAction actionEnable = new EnableTriggerAction();
    private final ToadextAction actionDisable = new DisableTriggerAction();
    private final ToadextAction actionRename = new RenameTriggerAction();
    private final ToadextAction actionCompile = new CompileTriggerAction();
    private final ToadextAction actionCompileDebug = new CompileDebugTriggerAction();
    private final ToadextAction actionEdit = new EditTriggerAction();
    /**
     * Not built at declaration because ExportStoredProcedureAction needs the source editor, which
     * exists only once the constructor has created it.
     */
    private final ToadextAction actionSave;
    
    public TriggersViewer(Composite parent) {
        super(parent);
        final Composite composite = getContentArea();
        composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        SashForm sashForm = new SashForm(composite, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        // setOrientation replaces the HORIZONTAL style passed above, so the table sits above the
        // source pane instead of beside it.
        sashForm.setOrientation(SWT.VERTICAL);
        viewer = new TableViewer(sashForm, SWT.MULTI | SWT.FLAT) {
            // notify listeners after a refresh, since the selection may have changed
            @Override
            public void refresh(Object element, boolean updateLabels) {
                super.refresh(element, updateLabels);
                // The event goes to this table's own listeners, including the one added below, so
                // after a refresh the source pane and toolbar match whatever selection survived.
                fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
            }
        };
        viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        viewer.getTable().setHeaderVisible(true);
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Trigger name");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Type");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Status");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Event");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("When clause");
        new TableColumn(viewer.getTable(), SWT.LEFT).setText("Trigger owner");
        viewer.setContentProvider(new ModelCollectionContentProvider(viewer));
        viewer.setLabelProvider(new SimpleTableLabelProvider() {
            public String getColumnText(Object element, int columnIndex) {
                MTrigger trigger = (MTrigger) element;
                switch (columnIndex) {
                case 0: return trigger.getName();
                case 1: return trigger.getType().getDisplayName();
                // Validity is checked before enablement: valid and enabled gives "o.k.", valid and
                // disabled gives "disabled", and an invalid trigger shows "invalid" whether it is
                // enabled or not.
                case 2: return trigger.isValid() ? (trigger.isEnabled() ? "o.k." : "disabled") : "invalid";
                case 3: return trigger.getEvents();
                case 4: return trigger.getWhenClause();
                case 5: return trigger.getOwnerName();
                default: return "";
                }
            }

            public Image getColumnImage(Object element, int columnIndex) {
                MTrigger trigger = (MTrigger) element;
                switch (columnIndex) {
                case 0: return IconFactory.get(element);
                // The icon is "enabled" only for a trigger that is both enabled and valid; an
                // invalid but enabled trigger gets the "disabled" icon while its text reads
                // "invalid".
                case 2: return IconFactory.getImage(trigger.isEnabled() ? (trigger.isValid() ? "enabled" : "disabled") : "disabled");
                }
                // Columns other than name and status carry no image.
                return null;
            }
        });
        // A plain ViewerSorter with no comparator, so rows follow its default label ordering
        // rather than the order of the trigger collection.
        viewer.setSorter(new ViewerSorter());
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // The source is refreshed first, so outer listeners and the toolbar update run
                // after the pane already shows the new trigger.
                showSource();
                // Re-fired with this viewer as the source, so outer listeners see the detail
                // viewer rather than the inner table.
                fireSelectionChanged(new SelectionChangedEvent(TriggersViewer.this, event.getSelection()));
                updateToolBar();
            }
        });
        editor = new PlSqlSourceViewer(sashForm, true, true, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL, null);
        editor.installCurrentLineBackgroundPainter();
        actionSave = new ExportStoredProcedureAction(editor);
        // Weights are relative: the table gets 30 percent of the height and the source pane 70
        // percent.
        sashForm.setWeights(new int[] { 30, 70 });
        createActions();
    }
    
    public String getTitle() {
        return "Triggers";
    }
    
    public boolean setFocus() {
        return viewer.getTable().setFocus();
    }
    
    public void setInput(Object input) {
        // Old rows are dropped before the new input loads, so a null input leaves an empty table
        // instead of the previous object's triggers.
        viewer.getTable().clearAll();
        viewer.setInput(null);
        if (input != null) {   
            table = (IQueryable) input;
            editor.setConnection(table.getConnection());
            // The editor gets the object's connection before any trigger source is placed in it.
            viewer.setInput(table.getTriggers());
            ViewerUtil.packAllColumns(viewer.getTable(), -1);
            // A programmatic SWT setSelection sends no selection event, so the source pane,
            // toolbar and outer listeners are updated by the explicit calls below.
            if (viewer.getTable().getItemCount() > 0) viewer.getTable().setSelection(0);
        }
        showSource();
        updateToolBar();
        // Outer listeners get whatever getSelection reports after the new input and the first-row
        // selection.
        fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
    }

    public Object getInput() {
        return table;
    }

    /**
     * The order of calls sets the toolbar order; separators group drop, the enable/disable
     * actions, rename/save/edit, and the two compile actions.
     */
    private void createActions() {
        addAction(actionDrop);
        addSeparator();
        addAction(actionEnableAll);
        addAction(actionDisableAll);
        addAction(actionEnable);
        addAction(actionDisable);
        addSeparator();
        addAction(actionRename);
        addAction(actionSave);
        addAction(actionEdit);
        addSeparator();
        addAction(actionCompile);
        addAction(actionCompileDebug);
    }
    
    /**
     * Drop, the enable/disable actions and both compiles need only at least one row, even with
     * nothing selected. Rename, edit and save need exactly one selected row, so selecting two rows
     * disables them.
     */
    protected void updateToolBar() {
        final boolean isInstalled = viewer.getTable().getItemCount() > 0;
        actionDrop.setEnabled(isInstalled);
        actionDisableAll.setEnabled(isInstalled);
        actionEnableAll.setEnabled(isInstalled);
        actionDisable.setEnabled(isInstalled);
        actionEnable.setEnabled(isInstalled);
        actionRename.setEnabled(viewer.getTable().getSelectionCount() == 1);
        actionCompile.setEnabled(isInstalled);
        actionCompileDebug.setEnabled(isInstalled);
        actionEdit.setEnabled(viewer.getTable().getSelectionCount() == 1);
        actionSave.setEnabled(viewer.getTable().getSelectionCount() == 1);
    }
    
    /**
     * Clears the pane when there is no input or no rows. Otherwise it shows the generated script
     * of the first selected trigger, even when several are selected.
     */
    void showSource() {
        if (table == null || viewer.getTable().getItemCount() == 0) {
            editor.setText("");
        } else {
            IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
            if (selection.getFirstElement() instanceof MTrigger) {
                MTrigger trigger = (MTrigger) selection.getFirstElement();
                editor.setText(trigger.makeScript().getSource());
                // Marks that trigger's compile errors in the pane after its text has been set.
                editor.showCompileErrors(trigger, 0, null);
            }
        }
    }

    protected Viewer getViewer() {
        return viewer;
    }

    /**
     * Copy takes the source text when the editor's text widget has focus, and the table rows
     * otherwise.
     */
    public IClipboardSelection getClipboardSelection() {
        if (editor.getTextWidget().isFocusControl()) {
            return new ViewerSelection(editor);
        }
        return new ViewerSelection(viewer);
    }
}
