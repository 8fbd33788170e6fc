/*
 * Shows the rows of a queryable database object in a TableDataViewer, under a header with an
 * "Order by" strip and an editable "Where" clause, plus a toolbar of query, record-edit and
 * transaction actions. setInput loads the sort, where and hidden-column settings saved for that
 * object, and refresh pushes them into the table viewer and rebuilds the header. Edits to the
 * where text are copied into the viewer as they happen. A display-wide key filter, present only
 * while the editor has focus, runs the query on Enter; on success it saves state and notifies
 * navigation listeners. The viewer's thread callbacks disable the toolbar and show a busy cursor
 * while a query runs.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.ToadextBrowserPlugin;
import com.raldaro.toadext.browser.dialogs.SelectColumnsDialog;
import com.raldaro.toadext.browser.dialogs.SortOptionsDialog;
import com.raldaro.toadext.browser.navigation.IDBONavigationContext;
import com.raldaro.toadext.browser.navigation.IDBONavigationContextListener;
import com.raldaro.toadext.browser.navigation.IDBONavigationContextProvider;
import com.raldaro.toadext.editors.viewer.AbstractResultsetViewer;
import com.raldaro.toadext.editors.viewer.TableColumnsSorter;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.actions.AbstractToggleAction;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.AbstractClipboardSelection;
import com.raldaro.toadext.ui.clipboard.ControlSelection;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.controls.BorderComposite;
import com.raldaro.toadext.ui.controls.RowLimitControl;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.util.ListenerList;
import com.raldaro.toadext.util.ThreadAdapter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class QueryResultViewer extends AbstractDetailViewer implements IDBONavigationContextProvider {

	private final TableDataViewer viewer;
	private IQueryable dbo;
	private final boolean readonly;
	/**
	 * Sort order as chosen; each column's data is Boolean.TRUE for descending and anything else
	 * for ascending. The sort dialog result replaces it wholesale, and restoreState clears and
	 * refills it.
	 */
	private List<MColumn> sortColumns = new ArrayList<MColumn>();
	/**
	 * Handed to SelectColumnsDialog and read back after OK without reassignment, so this one list
	 * instance is what saveState and the viewer see.
	 */
	private final ArrayList<MColumn> hiddenColumns = new ArrayList<MColumn>();
	/**
	 * Kept in step with the editor text by Modify events; restoreState guarantees it is never
	 * null.
	 */
	private String where = "";
	/**
	 * When non-null, restoreState uses it in place of the saved where clause.
	 */
	private String initialWhere;
	private ToadextAction actionCancelQuery;
	private ToadextAction actionRefreshQuery;
	private ToadextAction actionPackColumns;
	private ToadextAction actionSortData;
	private ToadextAction actionSortColumns;
	private ToadextAction actionSelectColumns;
	private ToadextAction actionInsert;
	private ToadextAction actionDelete;
	private ToadextAction actionCommit;
	private ToadextAction actionRollback;
	private final Label lSort;
	private final Composite cSort;
	private final Label lWhere;
	private final PlSqlSourceViewer cWhere;
	private final BorderComposite whereBorder;
	private final Composite header;
	private final TableColumnsSorter columnsSorter;
	/**
	 * Not final because createToolbarExtends assigns it, after the Activate listener that reads it
	 * is registered.
	 */
	private RowLimitControl rowLimitControl;

	public QueryResultViewer(Composite parent, boolean readonly) {
		super(parent, false, null);
		this.readonly = readonly;
		Composite contentArea = getContentArea();
		contentArea.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));

		GridLayout headerLayout = LayoutFactory.createGridLayout(1, 0, 2, 0, 0);
		headerLayout.marginBottom = 1;
		Composite top = new Composite(contentArea, SWT.FLAT);
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		top.setLayout(headerLayout);

		header = new Composite(top, SWT.FLAT);
		header.setLayout(LayoutFactory.createGridLayout(2, 1, 3, 2, 1));
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		lSort = new Label(header, SWT.FLAT);
		lSort.setText("Order by:");
		lSort.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		cSort = new Composite(header, SWT.FLAT);
		cSort.setLayout(LayoutFactory.createRowLayout(SWT.HORIZONTAL, 0, 0, 1));

		cSort.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// placeholder child so the sort area has a size before any sort column is shown
		Label l1 = new Label(cSort, SWT.FLAT);
		l1.setSize(1, 1);
		cSort.pack();
		cSort.layout();
		
		lWhere = new Label(header, SWT.FLAT);
		lWhere.setText("Where:");
		lWhere.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		whereBorder = new BorderComposite(header, true);
		whereBorder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cWhere = new PlSqlSourceViewer(whereBorder.getContentArea(), false, false, SWT.WRAP, null);
		StyledText st = cWhere.getTextWidget();
		st.addListener(SWT.FocusIn, whereListener);
		st.addListener(SWT.FocusOut, whereListener);
		st.addListener(SWT.KeyDown, whereListener);
		st.addListener(SWT.Modify, whereListener);

		// The cursor changes below are posted through asyncExec so they run on the UI thread
		// whichever thread calls onStart or onStop.
		final Display display = st.getDisplay();
		viewer = new TableDataViewer(contentArea, new ThreadAdapter() {
			@Override
			public void onStop(Thread thread) {
				// Re-enables every toolbar action first and then turns cancel back off;
				// setToolbarEnabled(true) also queues a re-check of the write actions.
				setToolbarEnabled(true);
				enableAction(actionCancelQuery, false);
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						QueryResultViewer.this.getControl().setCursor(null);
					}
				});
			}

			@Override
			public void onStart(Thread thread) {
				// Disables the whole toolbar before enabling cancel, so cancel is the only live
				// action while a query runs.
				setToolbarEnabled(false);
				enableAction(actionCancelQuery, true);
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						QueryResultViewer.this.getControl().setCursor(lWhere.getDisplay().getSystemCursor(SWT.CURSOR_APPSTARTING));
					}
				});
			}
		});
		
		columnsSorter = new TableColumnsSorter();
		viewer.setColumnsSorter(columnsSorter);

		// On activation the row limit control reloads its value and the result is reapplied to the
		// viewer.
		parent.addListener(SWT.Activate, new Listener() {
			@Override
			public void handleEvent(Event event) {
				rowLimitControl.reload();
				setCurrentRowLimit();
			}
		});
		
		createToolbarExtends(getToolbarExtend());

		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		parent.layout();
		// Actions are created last, so until here every action field is null, which enableAction
		// tolerates.
		createActions();
	}

	private final Listener whereListener = new Listener() {
		// Snapshot of the clause taken when the editor gains focus; Ctrl+Z and Esc put it back.
		String oldText = "";

		@Override
		public void handleEvent(Event event) {
			switch (event.type) {
				case SWT.FocusIn:
					oldText = where;
					// The key filter lives only between FocusIn and FocusOut, so Enter is
					// intercepted only while the where editor is focused.
					event.display.addFilter(SWT.KeyDown, eventFilter);
					break;
				case SWT.FocusOut:
					event.display.removeFilter(SWT.KeyDown, eventFilter);
					break;
				case SWT.KeyDown:
					// Exact mask match: Ctrl+Shift+A or Ctrl+Shift+Z do nothing here.
					if (event.stateMask == SWT.CTRL) {
						if (event.keyCode == 'a')
							cWhere.getTextWidget().selectAll();
						else if (event.keyCode == 'z')
							cWhere.getTextWidget().setText(oldText);
					}
					else if (event.keyCode == SWT.ESC)
						cWhere.getTextWidget().setText(oldText);
					break;
				// Each edit, including a restore through setText, updates the viewer's where
				// clause without running the query, then rebuilds the header.
				case SWT.Modify:
					where = cWhere.getTextWidget().getText();
					viewer.setWhereClause(where);
					showHeader();
					break;
			}
		}

		// Enter runs the query with the typed clause; Shift/Ctrl+Enter is passed on as a plain line break
		private Listener eventFilter = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.keyCode == SWT.CR) {
					// Plain Enter: the trimmed text becomes the clause and the refresh action
					// runs. Only on success is the editor rewritten with the trimmed text,
					// listeners told and state saved; clearing type and doit stops a newline going
					// into the editor.
					if (event.stateMask == 0) {
						where = getWhereClause();
						actionRefreshQuery.run();
						if (!actionRefreshQuery.hasFailed()) {
							cWhere.getTextWidget().setText(where);
							fireNavigationContextChanged(new Context(where));
							saveState();
						}
						event.type = SWT.None;
						event.doit = false;
					}
					else if (event.stateMask == SWT.SHIFT || event.stateMask == SWT.CTRL) {
						event.stateMask = 0;
					}
				}
			}

			private String getWhereClause() {
				// Strips leading and trailing whitespace: "  a = 1 \n" becomes "a = 1".
				return cWhere.getTextWidget().getText().replaceAll("^\\s*", "").replaceAll("\\s*$", "");
			}
		};
	};
	
	/**
	 * Hides a control by zeroing its GridData hints, and -1 restores its preferred size. The
	 * control must already carry GridData, and the caller must re-layout.
	 */
	private void showControl(Control c, boolean show) {
		GridData gd = (GridData)c.getLayoutData();	
		gd.heightHint = show ? -1 : 0;
		gd.widthHint = show ? -1 : 0;
		
	}
	/**
	 * Disposes every child of the sort strip, the placeholder included, then adds one bordered
	 * label per sort column, or hides the "Order by" row when there are none. The final recursive
	 * layout applies the new size hints.
	 */
	private void showHeader() {
		Control[] controls = cSort.getChildren();
		for (Control c : controls)
			c.dispose();
		
		FillLayout layout = new FillLayout();
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		if (sortColumns.size() > 0) {
			for (MColumn column : sortColumns) {
				BorderComposite bc = new BorderComposite(cSort, true);
				Label label = new Label(bc.getContentArea(), SWT.FLAT);
				// E.g. column NAME with data TRUE is shown as "NAME desc"; ascending columns show
				// the bare name.
				label.setText(column.getName() + (column.getData() == Boolean.TRUE ? " desc" : ""));
				label.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
			}
			showControl(cSort, true);
			showControl(lSort, true);
		}
		else {
			showControl(cSort, false);
			showControl(lSort, false);
		}
		
		((Composite)this.getControl()).layout(true, true);
	}
	
	@Override
	public String getTitle() {
		return "Data";
	}

	@Override
	public void setInput(Object object) {
		// The input must be an IQueryable. dbo is set before restoreState because the settings key
		// is built from its connection and name.
		dbo = (IQueryable)object;
		restoreState();
		refresh();
	}

	@Override
	public void refresh() {
		enableAction(actionRefreshQuery, false);
		viewer.setOrderByClause(getOrderByClause());
		viewer.setWhereClause(where);
		viewer.setHiddenColumns(hiddenColumns, false);
		viewer.setInput(dbo);
		cWhere.setText(where);
		enableAction(actionDelete, getRowCount() > 0 && !isReadonly());
		showHeader();
	}

	@Override
	public boolean setFocus() {
		return viewer.getControl().setFocus();
	}

	@Override
	public Object getInput() {
		return dbo;
	}

	/**
	 * Each column is prefixed with a comma, and then the first comma is swapped for " ORDER BY ".
	 * E.g. A desc, B asc gives ",A DESC,B ASC", which becomes " ORDER BY A DESC,B ASC". Returns ""
	 * when nothing is sorted.
	 */
	private String getOrderByClause() {
		if (sortColumns.size() == 0)
			return "";

		StringBuilder sb = new StringBuilder();
		for (MColumn column : sortColumns) {
			sb.append(',');
			sb.append(column.getDisplayName());
			sb.append(column.getData() == Boolean.TRUE ? " DESC" : " ASC");
		}
		return sb.replace(0, 1, " ORDER BY ").toString();
	}

	private class CancelQueryAction extends ToadextAction {
		CancelQueryAction() {
			super("cancel", "Cancel query", "Cancel query");
		}
		@Override
		protected void execute() {
			viewer.cancelQuery();
			setFocus();
			// Delete is enabled only when the table has rows and this viewer is editable.
			enableAction(actionDelete, getRowCount() > 0 && !isReadonly());
		}
	}

	private class PackColumnsAction extends ToadextAction {
		PackColumnsAction() {
			super("pack", "Resize columns to data", "Resize columns to data");
		}

		@Override
		protected void execute() {
			viewer.pack();
			setFocus();
		}
	}

	private class SortDataAction extends ToadextAction {
		SortDataAction() {
			super("sort", "Sort data", "Sort data");
		}

		@Override
		protected void execute() {
			// The dialog starts from the current sort list; on OK the new order is saved and the
			// data re-queried.
			SortOptionsDialog dialog = new SortOptionsDialog(Display.getCurrent().getActiveShell(), dbo, sortColumns);
			if (dialog.open() == Window.OK) {
				sortColumns = dialog.getResult();
				saveState();
				refresh();
			}
			setFocus();
		}
	}

	private class SortColumnsAction extends AbstractToggleAction {
		SortColumnsAction() {
			super("sort-columns", "Sort columns", "Sort columns alphabetical");
		}

		@Override
		protected void execute() {
			// The sorter is shared with the table viewer, so toggling it reorders the displayed
			// columns.
			columnsSorter.setAlphabeticalOrder(isChecked());
			setFocus();
		}
	}

	private class SelectColumnsAction extends ToadextAction {
		SelectColumnsAction() {
			super("select-columns", "Select columns", "Select columns");
		}

		@Override
		protected void execute() {
			// Only hides or shows columns, passing true where refresh passes false, and does not
			// re-query.
			SelectColumnsDialog dialog = new SelectColumnsDialog(dbo, hiddenColumns, actionSortColumns.isChecked());
			if (dialog.open() == Window.OK) {
				saveState();
				viewer.setHiddenColumns(hiddenColumns, true);
			}
			setFocus();
		}
	}

	private class RefreshQueryAction extends ToadextAction {
		RefreshQueryAction() {
			super("refresh" , "Refresh query" ,"Refresh query");
		}

		@Override
		protected void execute() {
			viewer.refresh();
			// On failure focus goes to the where editor so the clause can be corrected; the Enter
			// filter also checks hasFailed to decide whether to save.
			if (!hasFailed())
				setFocus();
			else
				cWhere.getTextWidget().setFocus();
			enableAction(actionDelete, getRowCount() > 0 && !isReadonly());
		}
	}

	private class InsertAction extends ToadextAction {
		InsertAction() {
			super("add", "Insert record", "Insert record");
		}

		@Override
		protected void execute() {
			viewer.newRecord();
			enableAction(actionDelete, getRowCount() > 0 && !isReadonly());
		}
	}

	private class CommitAction extends ToadextAction {
		CommitAction() {
			super("commit", "Commit", "Commit transaction");
		}

		@Override
		protected void execute() {
			viewer.commit();
		}
	}

	private class RollbackAction extends ToadextAction {
		RollbackAction() {
			super("rollback", "Rollback", "Rollback transaction");
		}

		@Override
		protected void execute() {
			viewer.rollback();
		}
	}

	private class DeleteAction extends ToadextAction {
		DeleteAction() {
			super("delete", "Delete record", "Delete record");
		}

		@Override
		protected void execute() {
			viewer.deleteRecord();
			// Only checks rows because this action exists only when the viewer is not read-only.
			setEnabled(getRowCount() > 0);
		}
	}

	private void createToolbarExtends(Composite c) {
		c.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		rowLimitControl = new RowLimitControl(c);
		// Every change in the row limit control is pushed straight to the viewer.
		rowLimitControl.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				setCurrentRowLimit();
			}
		});
	}
	
	/**
	 * When limiting is off the viewer receives 0.
	 */
	private void setCurrentRowLimit() {
		if (rowLimitControl.isLimitActive()) {
			viewer.setRowLimit(rowLimitControl.getRowLimit());
		}
		else {
			viewer.setRowLimit(0);
		}
	}

	private void createActions() {
		actionRefreshQuery = new RefreshQueryAction();
		actionCancelQuery = new CancelQueryAction();
		actionPackColumns = new PackColumnsAction();
		actionSortData = new SortDataAction();
		actionSortColumns = new SortColumnsAction();
		actionSelectColumns = new SelectColumnsAction();
		// Write actions are created only when editable; otherwise their fields stay null, which
		// enableAction and setToolbarEnabled both allow for.
		if (!isReadonly()) {
			actionInsert = new InsertAction();
			actionDelete = new DeleteAction();
			actionCommit = new CommitAction();
			actionRollback = new RollbackAction();
		}

		addAction(actionRefreshQuery);
		addAction(actionCancelQuery);
		if (!isReadonly()) {
			addSeparator();
			addAction(actionInsert);
			addAction(actionDelete);
			addSeparator();
			addAction(actionCommit);
			addAction(actionRollback);
		}
		addSeparator();
		addAction(actionPackColumns);
		addAction(actionSortColumns);
		addAction(actionSelectColumns);
		addSeparator();
		addAction(actionSortData);
	}

	private void saveState() {
		// Settings are keyed per object as connection UUID, "#", object name. Order entries are
		// written as "NAME desc" or "NAME asc" so restoreState can split them on the space.
		IDialogSettings settings = ToadextBrowserPlugin.getSettings(getClass(), dbo.getConnection().getUUID().toString() + "#" + dbo.getName());
		String[] order = new String[sortColumns.size()];
		for (int i = 0; i < sortColumns.size(); i++) {
			MColumn column = sortColumns.get(i);
			order[i] = column.getName() + (column.getData() == Boolean.TRUE ? " desc" : " asc");
		}
		String[] hidden = new String[hiddenColumns.size()];
		for (int i = 0; i < hiddenColumns.size(); i++)
			hidden[i] = hiddenColumns.get(i).getName();
		settings.put("order", order);
		settings.put("where", where);
		settings.put("hidden", hidden);
	}

	/**
	 * Rebuilds both column lists from the per-object settings, setting each restored sort column's
	 * data to TRUE for "desc". Returns true on every path.
	 */
	private boolean restoreState() {
		IDialogSettings settings = ToadextBrowserPlugin.getSettings(this.getClass(), dbo.getConnection().getUUID().toString() + "#" + dbo.getName());
		sortColumns.clear();
		hiddenColumns.clear();
		String[] order = settings.getArray("order");
		if (order != null) {
			for (String column : order) {
				String[] arr = column.split(" ");
				MColumn mc = dbo.getColumn(arr[0]);
				mc.setData(arr[1].equals("desc") ? Boolean.TRUE : Boolean.FALSE);
				sortColumns.add(mc);
			}
		}
		String where = settings.get("where");
		// initialWhere wins over the saved value: saved "x=1" with initial "y=2" gives "y=2", and
		// both null gives "".
		this.where = (initialWhere == null ? where : initialWhere);
		if (this.where == null)
			this.where = "";
		String[] hidden = settings.getArray("hidden");
		if (hidden != null) {
			for (String column : hidden) {
				hiddenColumns.add(dbo.getColumn(column));
			}
		}else
			return true;
		
		return true;
	}

	/**
	 * Toggles every action item on the toolbar together. When enabling in editable mode, the write
	 * actions are re-checked afterwards through asyncExec against both this viewer's and the table
	 * viewer's read-only flags, so a read-only result keeps them off.
	 */
	private void setToolbarEnabled(boolean enabled) {
		for (IContributionItem item : getToolbarManager().getItems()) {
			if (item instanceof ActionContributionItem)
				((ActionContributionItem)item).getAction().setEnabled(enabled);
		}
		if (enabled && actionCommit != null) {
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					enableAction(actionCommit, !QueryResultViewer.this.isReadonly() && !viewer.isReadonly());
					enableAction(actionRollback, !QueryResultViewer.this.isReadonly() && !viewer.isReadonly());
					enableAction(actionInsert, !QueryResultViewer.this.isReadonly() && !viewer.isReadonly());
					enableAction(actionDelete, getRowCount() > 0 && !QueryResultViewer.this.isReadonly() && !viewer.isReadonly());
				}
			});
		}
	}

	/**
	 * Null-tolerant because write actions may not exist and callbacks can fire before
	 * createActions.
	 */
	private static void enableAction(IAction action, boolean enable) {
		if (action != null)
			action.setEnabled(enable);
	}

	/**
	 * Counts the items in the table control, the basis for every Delete enablement check.
	 */
	private int getRowCount() {
		return viewer.getControl().getItemCount();
	}

	@Override
	public IClipboardSelection getClipboardSelection() {
		// Copy targets the where editor while it has focus, otherwise the table.
		if (cWhere.getTextWidget().isFocusControl())
			return new ControlSelection(cWhere.getTextWidget());

		return new ClipboardSelection(viewer);
	}

	static class ClipboardSelection extends AbstractClipboardSelection {
		/**
		 * An open cell editor takes priority; otherwise the cursor cell's text is used when
		 * something is selected, and if neither applies the inherited text is left as is.
		 */
		ClipboardSelection(TableDataViewer viewer) {
			IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
			Text cellEditor = viewer.getCellEditorControl();
			if (cellEditor != null)
				text = new ControlSelection(cellEditor).toString();
			else if (!selection.isEmpty()) {
				AbstractResultsetViewer.Cell cell = viewer.getCursorCell();
				if (cell != null)
					text = cell.getText();
			}
		}
	}

	private boolean isReadonly() {
		return readonly;
	}

	/**
	 * Carries a where clause to navigation listeners; toString returns the clause.
	 */
	static class Context implements IDBONavigationContext {
		final String where;
		Context(String where) {
			this.where = where;
		}
		@Override
		public String toString() {
			return where;
		}
	}

	/**
	 * Takes effect at the next setInput, where restoreState reads it, but listeners are notified
	 * at once.
	 */
	public void setInitialWhereClause(String where) {
		initialWhere = where;
		fireNavigationContextChanged(new Context(where));
	}
	
	private final ListenerList<IDBONavigationContextListener> listeners = new ListenerList<IDBONavigationContextListener>();

	@Override
	public void addNavigationContextListener(IDBONavigationContextListener listener) {
		listeners.add(listener);
	}
	@Override
	public void removeNavigationContextListener(IDBONavigationContextListener listener) {
		listeners.remove(listener);
	}
	/**
	 * Notifies listeners synchronously, in the list's iteration order.
	 */
	private void fireNavigationContextChanged(IDBONavigationContext context) {
		for (IDBONavigationContextListener listener : listeners)
			listener.contextChanged(context);
	}
}
