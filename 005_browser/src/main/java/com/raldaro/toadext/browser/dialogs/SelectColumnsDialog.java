/*
 * A dialog lets the user tick which columns of a queryable object stay visible, and edits the
 * caller's hiddenColumns list in place. A checkbox table is filled from dbo.getColumns() with
 * every box checked, then each column in hiddenColumns is unchecked. Select All and Select None
 * set every box at once. Only okPressed clears the list and refills it with the unchecked columns,
 * so Cancel leaves the caller's list untouched. Dialog bounds are kept in the plugin's settings
 * for this class.
 */
package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.controls.BorderComposite;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

public class SelectColumnsDialog extends Dialog {
    private final IQueryable dbo;
    private ColumnViewer columns;
    /**
     * This list belongs to the caller, who reads it after OK, and it must be modifiable because
     * okPressed clears and refills it.
     */
    private final List<MColumn> hiddenColumns;
    private final boolean sortColumns;

    public SelectColumnsDialog(final IQueryable dbo, final List<MColumn> hiddenColumns, final boolean sortColumns) {
        super(Display.getCurrent().getActiveShell());
        this.dbo = dbo;
        this.hiddenColumns = hiddenColumns;
        this.sortColumns = sortColumns;
    }

    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText("Select columns");
        shell.setImage(IconFactory.getImage("select-columns"));
    }

    protected boolean isResizable() {
        return true;
    }

    protected Control createDialogArea(final Composite parent) {
        final Composite composite = (Composite)super.createDialogArea(parent);
        final GridData compositeGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Size hints give the initial dialog size. In the two-column grid, the viewer on the left
        // spans two rows and the two buttons stack on the right.
        compositeGridData.widthHint = 330;
        compositeGridData.heightHint = 230;
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(compositeGridData);

        final BorderComposite borderComposite = new BorderComposite(composite, false);
        borderComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
        columns = new ColumnViewer(borderComposite.getContentArea(), sortColumns);
        columns.setInput(dbo);
        // Preselecting the first row relies on the object having at least one column.
        columns.setSelection(new StructuredSelection(columns.getElementAt(0)));
        columns.setAllChecked(true);

        // Columns are found by the viewer's element comparison, so entries must match the objects
        // returned by getColumns to be unchecked.
        for (final MColumn column : hiddenColumns) {
            columns.setChecked(column, false);
        }

        final Button selectAllButton = new Button(composite, SWT.PUSH);
        selectAllButton.setText("Select &All");
        selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        selectAllButton.addSelectionListener(
            new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    columns.setAllChecked(true);
                }
            });

        final Button selectNoneButton = new Button(composite, SWT.PUSH);
        selectNoneButton.setText(" Select &None ");
        selectNoneButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        selectNoneButton.addSelectionListener(
            new SelectionAdapter() {
                public void widgetSelected(final SelectionEvent e) {
                    columns.setAllChecked(false);
                }
            });
        return composite;
    }

    protected Control createButtonBar(final Composite parent) {
        final Composite composite = (Composite)super.createButtonBar(parent);
        final GridLayout gridLayout = LayoutFactory.createGridLayout(2, 3, 3, 3, 0, 3, 3);
        composite.setLayout(gridLayout);
        return composite;
    }

    protected void okPressed() {
        hiddenColumns.clear();

        // The list is rebuilt in getColumns() order, not display order. For example, with columns
        // A, B, C and only B unchecked, hiddenColumns becomes [B].
        for (final Iterator i = dbo.getColumns().iterator(); i.hasNext();) {
            final MColumn column = (MColumn)i.next();

            if (!columns.getChecked(column)) {
                hiddenColumns.add(column);
            }
        }

        super.okPressed();
    }

    protected IDialogSettings getDialogBoundsSettings() {
        return ToadextPlugin.getSettings(getClass());
    }

    /**
     * A checkbox table with a single column that shows each MColumn's name and icon.
     */
    static class ColumnViewer extends CheckboxTableViewer {
        ColumnViewer(final Composite parent, final boolean sorted) {
            super(createTable(parent, SWT.FLAT));
            new TableColumn(getTable(), SWT.LEFT);
            getTable().addControlListener(
                new ControlAdapter() {
                    public void controlResized(final ControlEvent e) {
                        // The single column tracks the table's client width, so names fill the row
                        // without a horizontal scrollbar.
                        getTable().getColumn(0).setWidth(getTable().getClientArea().width);
                    }
                });
            setLabelProvider(
                new SimpleTableLabelProvider() {
                    public String getColumnText(final Object element, final int columnIndex) {
                        return ((MColumn)element).getName();
                    }

                    public Image getColumnImage(final Object element, final int columnIndex) {
                        return IconFactory.get(element);
                    }
                });
            setContentProvider(
                new SimpleTableContentProvider() {
                    public Object[] getElements(final Object inputElement) {
                        // The rows come from the viewer's input, so setInput(dbo) must happen
                        // before the table is filled.
                        final IQueryable dbo = (IQueryable)getInput();
                        return dbo.getColumns().toArray();
                    }
                });

            if (sorted) {
                // When sorted, rows are ordered by column name using ViewerSorter's default string
                // comparison; otherwise they keep getColumns() order.
                setSorter(
                    new ViewerSorter() {
                        public int compare(final Viewer viewer, final Object e1, final Object e2) {
                            return super.compare(viewer, ((MColumn)e1).getName(), ((MColumn)e2).getName());
                        }
                    });
            }
        }
    }
}
