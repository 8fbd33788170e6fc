/*
 * Shows the sessions of one chosen logged-on database connection in a sortable table, and shows a
 * hint label in its place while no connection is chosen. A StackLayout swaps between the label and
 * the table; a ConnectionMenu selection sets the viewer input, and that input decides which
 * actions are enabled. The shared sessions collection is reloaded by the refresh action, by the
 * connection menu and, every two seconds, by a daemon thread that posts the reload to the UI
 * thread. A listener on the connection service drops the input when its connection logs off, and
 * dispose removes that listener and stops the thread.
 */
package com.raldaro.toadext.sessions;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.model.events.ModelCollectionAdapter;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.ModelCollection;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.ui.actions.AbstractConnectionMenu;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.viewer.SimpleTableContentProvider;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class ToadextSessionsView extends ViewPart {
	/**
	 * Holds exactly one visible child, either the info label or the table control; a topControl
	 * change only shows after the parent is laid out again.
	 */
	private final StackLayout layout = new StackLayout();
	private Label info;
	private TableViewer viewer;

	/**
	 * Mixes IAction objects with Separator items, and their order is the toolbar order used by
	 * addActions.
	 */
	private final List<Object> actions = new ArrayList<Object>();
	/**
	 * Filled in place by MSession.refreshSessionList and returned whole by the content provider;
	 * all its updates run on the UI thread.
	 */
	private final IModelCollection<MSession> sessions = new ModelCollection<MSession>();

	private IConnectionService connectionService;

	private final IModelCollectionListener<IMConnection> connectionListListener =
			new ModelCollectionAdapter<IMConnection>() {

				@Override
				protected void modelChanged(IMConnection connection, ModelProperty property) {
					// Runs on every model change so the connection menu follows the count of
					// logged-on connections.
					setActionEnabled();

					// Only a logoff of the connection now shown clears the view; changes to other
					// connections just update action states.
					if (viewer.getInput() == connection && !connection.isLoggedOn()) {
						viewer.setInput(null);
						setPartName("Sessions <disconnected>");
						// Called again because the input is now null, which turns off the
						// input-dependent actions.
						setActionEnabled();
						layout.topControl = info;
						info.getParent().layout();
					}
				}
			};

	/**
	 * Polls every 2000 ms until interrupted, and posts the reload with asyncExec so the sessions
	 * collection and the table are only touched on the UI thread.
	 */
	private final Thread thread = new Thread("Sessions View Updater") {
		@Override
		public void run() {
			// Read once at thread start, which is safe because the thread is only started after
			// createPartControl creates the viewer.
			final Control control = viewer.getControl();
			final Display display = control.getDisplay();

			while (true) {
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					// An interrupt from dispose, either during sleep or pending when sleep begins,
					// ends the loop.
					break;
				}
				final IMConnection connection = (IMConnection) viewer.getInput();
				if (connection != null && connection.isLoggedOn()) {
					if (!display.isDisposed()) {
						display.asyncExec(new Runnable() {
							public void run() {
								// The control may have been disposed between posting and running,
								// so the reload is skipped then.
								if (!control.isDisposed()) {
									MSession.refreshSessionList(sessions, connection);
									refresh();
								}
							}
						});
					}
				}
			}
		}
	};

	private final SimpleTableLabelProvider myLabelProvider = new SessionsViewerLabelProvider();

	private final SimpleTableContentProvider myContentProvider = new SimpleTableContentProvider() {
		private IMConnection connection;

		// Ignores the input element itself and returns the whole sessions collection, or an empty
		// array while no connection is set.
		public Object[] getElements(Object inputElement) {
			return connection == null ? new Object[0] : sessions.toArray();
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			connection = (IMConnection) newInput;
		}
	};

	/**
	 * Works out the clicked column's index by identity, because the sorter is keyed by column
	 * index, for example the "User" header gives 2.
	 */
	private final SelectionListener columnSelectionListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {
			TableColumn source = (TableColumn) event.getSource();
			for (int i = 0; i < viewer.getTable().getColumnCount(); i++) {
				if (viewer.getTable().getColumn(i) == source) {
					mySorter.setSortColumn(i);
					refresh();
					return;
				}
			}
		}
	};

	private final SessionsViewerViewerSorter mySorter = new SessionsViewerViewerSorter();

	@Override
	public void createPartControl(Composite composite) {
		// Starts with the info label on top; the table is created below but stays hidden until a
		// connection is chosen.
		composite.setLayout(layout);
		info = new Label(composite, SWT.FLAT);
		info.setText(" Select a connection please.\n\n Connection must have SELECT privilege to:\n" +
				"  - V$SESSION\n" +
				"  - V$SESS_IO\n" +
				"  - V$SESSTAT");
		layout.topControl = info;

		// Column 0 has no title and cannot be resized; packColumns fixes it at 17 pixels, and the
		// order of the 16 columns gives the indices the sorter uses.
		viewer = new TableViewer(composite, SWT.FULL_SELECTION);
		Table table = viewer.getTable();
		(new TableColumn(table, SWT.LEFT)).setResizable(false);
		(new TableColumn(table, SWT.RIGHT)).setText("SID");
		(new TableColumn(table, SWT.LEFT)).setText("User");
		(new TableColumn(table, SWT.LEFT)).setText("OS user");
		(new TableColumn(table, SWT.LEFT)).setText("Machine");
		(new TableColumn(table, SWT.LEFT)).setText("Program");
		(new TableColumn(table, SWT.LEFT)).setText("Module");
		(new TableColumn(table, SWT.RIGHT)).setText("Calls");
		(new TableColumn(table, SWT.RIGHT)).setText("Commits");
		(new TableColumn(table, SWT.RIGHT)).setText("Rollbacks");
		(new TableColumn(table, SWT.RIGHT)).setText("Block gets");
		(new TableColumn(table, SWT.RIGHT)).setText("Cons. gets");
		(new TableColumn(table, SWT.RIGHT)).setText("Phys. reads");
		(new TableColumn(table, SWT.RIGHT)).setText("Block changes");
		(new TableColumn(table, SWT.RIGHT)).setText("Cons. changes");
		(new TableColumn(table, SWT.RIGHT)).setText("Phys. writes");

		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumn(i).addSelectionListener(columnSelectionListener);
		}

		table.setLinesVisible(false);
		table.setHeaderVisible(true);

		viewer.setLabelProvider(myLabelProvider);
		viewer.setContentProvider(myContentProvider);
		viewer.setSorter(mySorter);

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				boolean hasUser = false;
				if (!selection.isEmpty()) {
					// Only the first selected row counts; a session whose getUser() returns null
					// keeps the kill action disabled.
					hasUser = ((MSession) selection.getFirstElement()).getUser() != null;
				}
				findAction(KillSessionAction.class).setEnabled(hasUser);
			}
		});

		actions.add(new RefreshAction());
		actions.add(new ConnectionMenu());
		actions.add(new Separator());
		actions.add(new HideInactiveSessionsAction());
		actions.add(new PackColumnsAction());
		actions.add(new Separator());
		actions.add(new KillSessionAction());

		// Must follow filling the actions list, since setActionEnabled looks actions up with
		// findAction and that throws when one is missing.
		addActions(getViewSite().getActionBars().getToolBarManager());
		setActionEnabled();

		// Daemon status means the updater cannot keep the JVM alive if dispose does not run.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Add actions to the given manager
	 *
	 * @param manager Manager to add items to
	 */
	private void addActions(IContributionManager manager) {
		// Non-action entries such as Separator are cast to IContributionItem, so every entry must
		// be one of the two kinds.
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) instanceof IAction) {
				manager.add((IAction) actions.get(i));
			} else {
				manager.add((IContributionItem) actions.get(i));
			}
		}
	}

	/**
	 * Update the enabled state of the actions
	 */
	private void setActionEnabled() {
		boolean hasInput = viewer.getInput() != null;
		// The connection menu needs at least one logged-on connection, while refresh, filter and
		// pack need a shown connection.
		findAction(ConnectionMenu.class).setEnabled(getActiveConnections().size() > 0);
		findAction(RefreshAction.class).setEnabled(hasInput);
		findAction(HideInactiveSessionsAction.class).setEnabled(hasInput);
		findAction(PackColumnsAction.class).setEnabled(hasInput);

		// Select the first row when nothing is selected
		if (viewer.getTable().getSelectionCount() == 0 && viewer.getTable().getItemCount() > 0) {
			// Keeps one row selected after a reload, for example when the selected session has
			// gone, so the kill action's state comes from a real row.
			viewer.getTable().setSelection(0);
		}
	}

	/**
	 * Find action by its class
	 *
	 * @param actionClass Action class
	 * @return Action
	 */
	private IAction findAction(Class<?> actionClass) {
		for (Object item : actions) {
			if (item instanceof IAction) {
				IAction action = (IAction) item;
				// Matches on an id equal to the class's fully qualified name, and entries that are
				// not IAction are skipped.
				if (action.getId().equals(actionClass.getName())) {
					return action;
				}
			}
		}
		// Reached when no action matches, so every class passed in must have an instance in the
		// actions list.
		throw new IllegalArgumentException();
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);

		connectionService = getSite().getService(IConnectionService.class);
		// The listener stays registered for the part's lifetime and is removed in dispose.
		connectionService.addCollectionListener(connectionListListener);

		setPartName("Sessions <disconnected>");
	}

	@Override
	public void dispose() {
		connectionService.removeCollectionListener(connectionListListener);

		try {
			thread.interrupt();
			// Waits at most five seconds for the updater to leave its loop before the part is
			// disposed.
			thread.join(5000);
		} catch (InterruptedException e) {
		}
		super.dispose();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Return active connections
	 *
	 * @return List of active connections
	 */
	private List<IMConnection> getActiveConnections() {
		List<IMConnection> list = new ArrayList<IMConnection>();
		// Builds a new list on each call, keeping only connections whose isLoggedOn() returns
		// true.
		for (IMConnection connection : connectionService.getConnections()) {
			if (connection.isLoggedOn()) {
				list.add(connection);
			}
		}
		return list;
	}

	/**
	 * Pack all table columns
	 */
	private void packColumns() {
		Table table = viewer.getTable();
		// Redraw is switched off so packing the fifteen data columns repaints only once.
		table.setRedraw(false);
		table.getColumn(0).setWidth(17);
		for (int i = 1; i < table.getColumnCount(); i++) {
			table.getColumn(i).pack();
			table.getColumn(i).setMoveable(true);
		}
		table.setRedraw(true);
	}

	/**
	 * Refresh entire table
	 */
	private void refresh() {
		viewer.refresh();
		setActionEnabled();
	}

	private class ConnectionMenu extends AbstractConnectionMenu {

		protected void onConnectionChanged(IMConnection connection) {
			// Choosing the connection already shown switches the view off, and so does a failed
			// session reload, which returns false.
			if (connection == viewer.getInput() ||
					!MSession.refreshSessionList(sessions, connection)) {
				viewer.setInput(null);
				layout.topControl = info;
				setPartName("Sessions <disconnected>");
			} else {
				// Fresh data retrieved successfully
				viewer.setInput(connection);
				packColumns();
				Table table = viewer.getTable();
				if (table.getItemCount() > 0) {
					table.setSelection(0);
				}
				layout.topControl = viewer.getControl();
				setPartName("Sessions [" + connection.getDisplayName() + "]");
				table.setFocus();
			}

			// Needed so the StackLayout shows whichever topControl was set above.
			info.getParent().layout();
			setActionEnabled();
		}

		protected IMConnection getActiveConnection() {
			// Gives the menu the connection now shown, or null while the label is visible.
			return (IMConnection) viewer.getInput();
		}
	}

	private abstract class FilterSessionsAction extends ToadextAction {
		private final ViewerFilter filter;

		protected FilterSessionsAction(ViewerFilter filter, String id, String text,
				boolean checked) {
			// SWT.CHECK makes it a toggle whose checked state decides whether the filter is
			// applied.
			super(id, text, text, SWT.CHECK);

			this.filter = filter;

			if (checked) {
				setChecked(true);
				// An action created checked applies its filter at once, so the first table fill is
				// already filtered.
				viewer.addFilter(filter);
			} else {
				setChecked(false);
			}
		}

		protected void execute() {
			// Redraw is turned back on in the finally block even if adding or removing the filter
			// throws.
			viewer.getControl().setRedraw(false);
			try {
				if (isChecked()) {
					viewer.addFilter(filter);
				} else {
					viewer.removeFilter(filter);
				}
				setFocus();
				refresh();
			} finally {
				viewer.getControl().setRedraw(true);
			}
		}
	}

	private class HideInactiveSessionsAction extends FilterSessionsAction {

		private HideInactiveSessionsAction() {
			// Starts unchecked, so inactive sessions are shown until the user turns the filter on.
			super(new InactiveSessionsFilter(), "filter-inactive", "Hide inactive sessions", false);
		}
	}

	private class KillSessionAction extends ToadextAction {

		private KillSessionAction() {
			super("remove", "Kill session", "Kill selected session");
			// Stays disabled until the selection listener finds a selected session with a user.
			setEnabled(false);
		}

		protected void execute() {
			IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			if (!selection.isEmpty()) {
				((MSession) selection.getFirstElement()).kill();
			}
		}
	}

	private class PackColumnsAction extends ToadextAction {

		PackColumnsAction() {
			super("pack", "Resize columns to data", "Resize columns to data");
		}

		protected void execute() {
			packColumns();
			setFocus();
		}
	}

	private class RefreshAction extends ToadextAction {

		private RefreshAction() {
			super("refresh", "Refresh", "Refresh");
		}

		@Override
		protected void execute() {
			// The boolean result of the reload is ignored here, so a failed reload leaves the view
			// and its input as they are.
			MSession.refreshSessionList(sessions, (IMConnection) viewer.getInput());
			refresh();
		}
	}
}
