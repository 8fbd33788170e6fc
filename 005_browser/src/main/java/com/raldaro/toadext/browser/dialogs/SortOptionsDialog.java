/*
 * Lets the user build an ordered list of sort columns, each with an ascending or descending
 * direction. The left table lists the queried object's columns that are not yet chosen, sorted by
 * name. The right table shows the working order, with each entry labelled ASC or DESC. Both tables
 * read shared state: the ordered list of chosen columns, and a map from column to a descending
 * flag that also filters the left table. Handlers edit that state and refresh both viewers;
 * directions are copied onto the columns only on OK.
 */
package com.raldaro.toadext.browser.dialogs;

import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.controls.BorderComposite;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A dialog with options to select sort columns with direction
 */
public class SortOptionsDialog extends Dialog {

	private final IQueryable dbo; // database object for which we are choosing columns

	/**
	 * Copy of the caller's list; its order is the sort priority shown in the right table and
	 * returned by getResult.
	 */
	private final List<MColumn> sortColumns; // list of sort columns, determines the order

	/**
	 * TRUE means descending and FALSE ascending; a key being present is also what hides a column
	 * from the left table.
	 */
	private final Map<MColumn, Boolean> selectedColumns = new HashMap<MColumn, Boolean>(); // columns and directions

	// GUI
	private ColumnViewer columns;
	private TableViewer sorts;
	private Button btnUp;
	private Button btnDown;
	private Button btnRemove;
	private Button btnAsc;
	private Button btnDesc;

	/**
	 * Creates a dialog that will be used for navigation sort column selection
	 * 
	 * @param parentShell
	 */
	public SortOptionsDialog(Shell parentShell, IQueryable dbo, List<MColumn> sortColumns) {
		super(parentShell);
		this.dbo = dbo;
		this.sortColumns = new ArrayList<MColumn>(sortColumns);

		for (MColumn item : sortColumns) {
			// this we will be setting up the already selected columns with asc / desc
			if (item.getData() != null) {
				// A direction left in a column's data by an earlier run is restored here, so that
				// column shows its old ASC/DESC label.
				selectedColumns.put(item, (Boolean)item.getData());
			}
		}
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Sort options");
		shell.setImage(IconFactory.getImage("sort")); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite result = (Composite)super.createDialogArea(parent);
		result.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
		Control content = createContent(result);
		content.setLayoutData(new GridData(420, 230));
		// Listeners are attached only after createContent, because it is what creates the buttons
		// and viewers.
		registerListener();
		return result;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite buttons = (Composite)super.createButtonBar(parent);
		buttons.setLayout(LayoutFactory.createGridLayout(2, 5, 5, 3, 3));
		return buttons;
	}

	private Composite createContent(Composite parent) {

		Composite result = new Composite(parent, SWT.FLAT);
		// Three grid cells: the available columns, the button panel and the chosen sort columns.
		result.setLayout(LayoutFactory.createGridLayout(3, 5, 5, 3, 3));

		BorderComposite par = new BorderComposite(result, false);
		GridData gd = new GridData(GridData.FILL_BOTH);
		par.setLayoutData(gd);
		columns = new ColumnViewer(par.getContentArea());
		columns.setInput(dbo);
		// Preselects the first visible row (already filtered and name-sorted) so the add buttons
		// work at once; getElementAt gives null on an empty table.
		if (columns.getElementAt(0) != null) {
			columns.setSelection(new StructuredSelection(columns.getElementAt(0)));
		}

		// panel with buttons
		gd = new GridData();
		gd.widthHint = 65;
		gd.verticalAlignment = SWT.TOP;
		gd.grabExcessVerticalSpace = true;

		Composite panel = new Composite(result, SWT.FLAT);
		panel.setLayout(LayoutFactory.createGridLayout(1, 3, 3, 0, 0));
		panel.setLayoutData(gd);

		// up and down
		btnUp = new Button(panel, SWT.PUSH);
		btnUp.setImage(IconFactory.getImage("up")); //$NON-NLS-1$
		gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
		btnUp.setLayoutData(gd);

		btnDown = new Button(panel, SWT.PUSH);
		btnDown.setImage(IconFactory.getImage("down")); //$NON-NLS-1$
		gd = new GridData(SWT.RIGHT, SWT.TOP, false, false);
		btnDown.setLayoutData(gd);

		// A 20-pixel-high spacer that separates the move buttons from the add and remove buttons.
		Label lbl = new Label(panel, SWT.FLAT);
		lbl.setLayoutData(new GridData(SWT.DEFAULT, 20));

		btnRemove = new Button(panel, SWT.PUSH);
		btnRemove.setImage(IconFactory.getImage("left")); //$NON-NLS-1$
		btnRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		btnAsc = new Button(panel, SWT.PUSH);
		btnAsc.setImage(IconFactory.getImage("sort-ascending")); //$NON-NLS-1$
		btnAsc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		btnDesc = new Button(panel, SWT.PUSH);
		btnDesc.setImage(IconFactory.getImage("sort-descending")); //$NON-NLS-1$
		btnDesc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		par = new BorderComposite(result, false);
		gd = new GridData(GridData.FILL_BOTH);
		par.setLayoutData(gd);
		sorts = new SortColumnViewer(par.getContentArea());
		// The sort viewer ignores this input and reads sortColumns instead, but setting an input
		// is what makes it populate.
		sorts.setInput(dbo);

		return result;
	}

	private void registerListener() {
		// sort column up
		btnUp.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection)sorts.getSelection();
				MColumn selected = (MColumn)selection.getFirstElement();
				// With nothing selected, getFirstElement is null and indexOf gives -1, so the pos
				// > 0 test also skips that case. Example: [A,B,C] with B selected gives pos 1, and
				// the list becomes [B,A,C].
				int pos = sortColumns.indexOf(selected);
				if (pos > 0) {
					sortColumns.remove(pos);
					sortColumns.add(pos - 1, selected);
					sorts.refresh();
					// refresh can drop the highlight, so the moved column is selected again to
					// allow repeated clicks.
					sorts.setSelection(new StructuredSelection(selected));
				}
			}
		});

		// sort column down
		btnDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection)sorts.getSelection();
				MColumn selected = (MColumn)selection.getFirstElement();
				int pos = sortColumns.indexOf(selected);
				// Skips both no selection (-1) and the last entry. Example: in [A,B,C], C has pos
				// 2, which equals size-1, so nothing moves.
				if (pos >= 0 && pos < sortColumns.size() - 1) {
					sortColumns.remove(pos);
					sortColumns.add(pos + 1, selected);
					sorts.refresh();
					sorts.setSelection(new StructuredSelection(selected));
				}
			}
		});

		// add column to sort order (double click)
		columns.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Double-clicking always adds the column as ascending.
				addSortColumns(false);
			}
		});

		// add column to sort order (btn)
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

		// remove column from sort order (double click or btn)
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
	}

	/**
	 * Adds list of columns to the sort order
	 */
	private void addSortColumns(boolean desc) {
		IStructuredSelection selection = (IStructuredSelection)columns.getSelection();
		// Remembers the row of the first selected column, because adding it filters it out of this
		// table; the selection then moves to whatever row takes that position.
		int pos = findItem(columns, selection.getFirstElement());

		Iterator<?> it = selection.iterator();
		MColumn selected = null;
		while (it.hasNext()) {
			selected = (MColumn)it.next();
			// Adding the key is what makes the left table's filter hide this column after the
			// refresh below.
			selectedColumns.put(selected, desc ? Boolean.TRUE : Boolean.FALSE);
			sortColumns.add(selected);
		}
		columns.refresh();
		sorts.refresh();
		// selected is the last column in the selection; it is highlighted in the sort table.
		if (selected != null) {
			sorts.setSelection(new StructuredSelection(selected));
		}
		// Clamps the remembered row to the rows that remain. Example: 5 rows, rows 3 and 4 added,
		// pos 3; 3 rows remain, so row 2 is selected. With none left the value is -1 and no
		// selection is set.
		pos = Math.min(pos, columns.getTable().getItemCount() - 1);
		if (pos >= 0) {
			columns.setSelection(new StructuredSelection(columns.getElementAt(pos)));
		}
	}

	/**
	 * Removes list of columns from the sort order
	 */
	@SuppressWarnings("unchecked")
	private void removeSortColumns() {
		IStructuredSelection selection = (IStructuredSelection)sorts.getSelection();
		// Same row-keeping scheme as addSortColumns, applied to the sort table.
		int pos = findItem(sorts, selection.getFirstElement());

		// The selection's iterator is raw, hence the unchecked assignment.
		Iterator<MColumn> it = selection.iterator();
		MColumn selected = null;
		while (it.hasNext()) {
			selected = it.next();
			sortColumns.remove(selected);
			// Dropping the map entry makes the column pass the left table's filter again, so it
			// reappears there after the refresh.
			selectedColumns.remove(selected);
		}
		columns.refresh();
		sorts.refresh();
		if (selected != null) {
			columns.setSelection(new StructuredSelection(selected));
		}
		pos = Math.min(pos, sorts.getTable().getItemCount() - 1);
		if (pos >= 0) {
			sorts.setSelection(new StructuredSelection(sorts.getElementAt(pos)));
		}
	}

	/**
	 * Compares by identity, not equals. It returns -1 when the item is null or not in the table.
	 */
	private int findItem(TableViewer table, Object item) {
		for (int i = 0; i < table.getTable().getItemCount(); i++) {
			if (item == table.getElementAt(i)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void okPressed() {
		// Only chosen columns get their direction written to their data, and only when OK is
		// pressed; cancelling leaves every column's data as it was.
		for (MColumn item : selectedColumns.keySet()) {
			item.setData(selectedColumns.get(item));
		}
		super.okPressed();
	}

	public List<MColumn> getResult() {
		// Returns the dialog's own working list, not a further copy, so it reflects every add,
		// remove and move made in the dialog.
		return sortColumns;
	}

	/**
	 * Viewer for all columns
	 * 
	 */
	private class ColumnViewer extends TableViewer {

		/**
		 * Creates table viewer for columns
		 * 
		 * @param parent - parent composite
		 */
		ColumnViewer(Composite parent) {
			// MULTI lets several columns be added at once; addSortColumns iterates the whole
			// selection.
			super(parent, SWT.FLAT | SWT.MULTI);
			new TableColumn(getTable(), SWT.LEFT);

			getTable().addControlListener(new ControlAdapter() {
				@Override
				public void controlResized(ControlEvent e) {
					// Keeps the single column as wide as the table so names are not cut off when
					// the dialog resizes.
					getTable().getColumn(0).setWidth(getTable().getClientArea().width);
				}
			});

			setLabelProvider(new SimpleTableLabelProvider() {
				@Override
				public String getColumnText(Object element, int columnIndex) {
					return ((MColumn)element).getName();
				}

				@Override
				public Image getColumnImage(Object element, int columnIndex) {
					return IconFactory.get(element);
				}
			});
			setContentProvider(new SimpleTableContentProvider() {
				@Override
				public Object[] getElements(Object inputElement) {
					// Reads the columns from the viewer's input on every refresh, so filtering
					// always works against the full column list.
					return ((IQueryable)getInput()).getColumns().toArray();
				}
			});
			setSorter(new ViewerSorter() {
				@Override
				public int compare(Viewer viewer, Object e1, Object e2) {
					// Sorts by column name using the sorter's default string comparison.
					return super.compare(viewer, ((MColumn)e1).getName(), ((MColumn)e2).getName());
				}
			});
			addFilter(new ViewerFilter() {
				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					// Columns already in the sort order are hidden, so the same column cannot be
					// added twice.
					return !selectedColumns.containsKey(element);
				}
			});
		}
	}

	/**
	 * Viewer for selected columns to sort
	 * 
	 */
	private class SortColumnViewer extends TableViewer {
		/**
		 * Creates table viewer for columns
		 * 
		 * @param parent - parent composite
		 */
		SortColumnViewer(Composite parent) {
			super(parent, SWT.FLAT | SWT.MULTI);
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
					MColumn column = (MColumn)element;
					Boolean desc = selectedColumns.get(element);
					// Any value other than Boolean.TRUE, including no entry, is shown as
					// ascending.
					return column.getName() + (desc == Boolean.TRUE ? " (DESC)" : " (ASC)");
				}

				@Override
				public Image getColumnImage(Object element, int columnIndex) {
					Boolean desc = selectedColumns.get(element);
					return IconFactory.getImage(desc == Boolean.TRUE ? "sort-desc" : "sort-asc");
				}
			});

			setContentProvider(new SimpleTableContentProvider() {
				@Override
				public Object[] getElements(Object inputElement) {
					// There is no sorter here, so rows appear exactly in sortColumns order, which
					// the up and down buttons change.
					return sortColumns.toArray();
				}
			});
		}
	}
}
