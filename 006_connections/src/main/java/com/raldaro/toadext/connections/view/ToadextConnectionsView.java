/*
 * Shows the workbench's database connections in a tree view, keeps its selection in step with the
 * active editor, and tells listeners registered on the view which connection is selected. Eclipse
 * calls init first, which restores the last connection's UUID and fetches the connection service,
 * and then createPartControl, which builds the tree, shows licence and driver warnings, and
 * restores a selection. Changes in the connection collection arrive through collectionListener and
 * lead to refresh, which re-reads the tree and reselects the owning connection. Usage counts go to
 * RuntimeIntelligence on each focus gain, between the featureStart in the constructor and the
 * featureStop in dispose.
 */
package com.raldaro.toadext.connections.view;

import com.dranevex.instrumentation.RuntimeIntelligence;
import com.raldaro.toadext.connections.dialogs.NoDriverDialog;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.IModelCollectionListener;
import com.raldaro.toadext.model.events.ModelCollectionAdapter;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.ILicenseService;
import com.raldaro.toadext.sql.adapter.DatabaseAdapterRegistry;
import com.raldaro.toadext.ui.services.ActiveConnectionService;
import com.raldaro.toadext.ui.services.IActiveConnectionListener;
import com.raldaro.toadext.ui.services.IConnectionProvider;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.ui.util.PartAdapter;
import com.raldaro.toadext.util.ListenerList;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Acts both as a connection source, since getConnection returns the connection owning the tree
 * selection, and as a listener on the shared ActiveConnectionService, so it can follow connection
 * changes made in other parts.
 */
@SuppressWarnings("restriction")
public class ToadextConnectionsView extends ViewPart implements IConnectionProvider, IActiveConnectionListener {

	/**
	 * Starts the usage feature for this instance; dispose stops it.
	 */
	public ToadextConnectionsView() {
		RuntimeIntelligence.featureStart(FEATURE_ID);
	}

	private static final String FEATURE_ID = "ConnectionsView";
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		// Registered here and removed in dispose; events arrive through connectionChanged.
		ActiveConnectionService.getDefault().addActiveConnectionListener(this);
		// memento is null when no saved state exists; the UUID is only applied later, in
		// createPartControl.
		if (memento != null)
			lastConnectionUUID = memento.getString("lastConnection");
		// Must be set before createPartControl and dispose, which both use connectionService
		// directly.
		connectionService = site.getService(IConnectionService.class);
		partAdapter.hook();
	}
	private final Color COLOR_WARNING;
	private final Color COLOR_EXPIRED;

	{
		COLOR_WARNING = new Color(Display.getCurrent(), 255, 255, 128);
		COLOR_EXPIRED = new Color(Display.getCurrent(), 255, 128, 128);
	}

	private static final String EXPIRED_TEXT = "Toad Extension has expired.";
	private static final String EXPIRES_TEXT = "Toad Extension expires in {0} days.";
	/**
	 * A status-line notice appears only when the days left are non-zero and at most 30; 0 means
	 * expired and gets the red banner instead.
	 */
	private static final int EXPIRE_PERIOD = 30; //days
	private long daysToExpire;

	private ConnectionListViewer viewer;
	/**
	 * Hooked in init and unhooked in dispose, it reacts to other workbench parts opening and
	 * closing.
	 */
	private PartAdapter partAdapter = new PartAdapter() {
		@Override
		public void partClosed(IWorkbenchPart part) {
			// Closing any other part refreshes the tree unless its widget is already disposed;
			// closing this view itself is skipped.
			if (!ID.equals(part.getSite().getId())) if (!viewer.getControl().isDisposed())
				refresh();
		}
		@Override
		public void partOpened(IWorkbenchPart part) {
			if (daysToExpire > EXPIRE_PERIOD || daysToExpire == 0) return;
			// With 12 days left the status line reads "Toad Extension expires in 12 days.";
			// passing a String keeps MessageFormat from applying number formatting.
			getViewSite().getActionBars().getStatusLineManager().setErrorMessage(MessageFormat.format(EXPIRES_TEXT, String.valueOf(daysToExpire)));
		}
	};
	private final IModelCollectionListener<IMConnection> collectionListener;
	private String lastConnectionUUID;
	private IConnectionService connectionService;
	private final ListenerList<IActiveConnectionListener> activeConnectionListeners;

	{
		// Listens to the connection service's collection; added at the end of createPartControl
		// and removed in dispose.
		collectionListener = new ModelCollectionAdapter<IMConnection>() {
			@Override
			protected void modelChanged(IMConnection model, ModelProperty name) {
				refresh();
			}
			@Override
			public void modelRemoved(IModelCollection<IMConnection> collection, IMConnection model) {
				// Resetting the input drops the removed connection's node, and if the selection
				// became empty the first remaining item is selected, so a connection stays
				// selected while any exist.
				if (viewer == null) return;
					viewer.setInput(connectionService);
					Tree tree = (Tree) viewer.getControl();
					if (tree.getSelection().length == 0 && tree.getItemCount() > 0) {
						tree.setSelection(new TreeItem[] { tree.getItem(0) });
					}
					refresh();
			}
			@Override
			public void modelAdded(IModelCollection<IMConnection> collection, IMConnection model) {
				if (viewer == null) return;
				refresh();
				// Selects the newly added connection; true asks the viewer to reveal it, expanding
				// and scrolling as needed.
				viewer.setSelection(new StructuredSelection(model), true);
			}
		};
		activeConnectionListeners = new ListenerList<IActiveConnectionListener>();
	}

	@Override
	public void saveState(IMemento memento) {
		// Stores the UUID of the connection owning the selection, which init reads back next time;
		// nothing is written when no connection is selected.
		IMConnection connection = getConnection();
		if (connection != null)
			memento.putString("lastConnection", connection.getUUID().toString());
	}
	
	@Override
	public void dispose() {
		// These removals mirror the registrations in init and createPartControl; the colours are
		// released here because SWT colours are not freed by garbage collection.
		connectionService.removeCollectionListener(collectionListener);
		ActiveConnectionService.getDefault().removeActiveConnectionListener(this);
		partAdapter.unhook();
		partAdapter = null;
		COLOR_EXPIRED.dispose();
		COLOR_WARNING.dispose();
		super.dispose();
		RuntimeIntelligence.featureStop(FEATURE_ID);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void createPartControl(Composite parent) {
		PlatformUI.getWorkbench().getHelpSystem()
		.setHelp(parent, "com.raldaro.toadext.doc.connections");
		Composite composite = new Composite(parent, SWT.FLAT | SWT.NO_FOCUS);
		composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
		
		{
			// A value of 0 days left means the licence has expired, which adds a red banner above
			// the tree.
			ILicenseService licenseService = (ILicenseService) getSite().getService(ILicenseService.class);
			daysToExpire = licenseService.getDaysToExpire();
			if (daysToExpire == 0){
				showExpiredMessage(composite, daysToExpire);
			}
		} 
		// Without an Oracle JDBC driver a warning banner is added and the dialog is opened through
		// asyncExec, so it runs after this method has finished building the view.
		if (DatabaseAdapterRegistry.getAdapterById("oracle").getDriver() == null) {
			showNoDriverMessage(composite);
			getSite().getShell().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					new NoDriverDialog(getSite().getShell()).open();
				}
			});
		}
		
		viewer = new ConnectionListViewer(composite, SWT.FLAT);
		
		// Lets the viewer show per-item tooltips supplied by its label provider.
		ColumnViewerToolTipSupport.enableFor(viewer);
		
		viewer.getTree().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			// Starts with a throwaway object so the first real selection never matches; afterwards
			// repeated events for the same first element are skipped, and the weak reference does
			// not keep a removed element alive.
			private WeakReference<Object> lastObject = new WeakReference<Object>(new Object());
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection ss = (IStructuredSelection)event.getSelection();
				if (ss.isEmpty())
					return;
				if (lastObject.get() == ss.getFirstElement()) return;
				lastObject = new WeakReference<Object>(ss.getFirstElement());
				fireSelectConnection(getConnection());
				StructuredSelection selection = (StructuredSelection) event.getSelection();
				Object element = selection.getFirstElement();
				// Tree items may be editor parts; selecting one brings that editor to the front.
				if (element instanceof IEditorPart) {
					IWorkbenchPage page = getSite().getPage();
					if (page != null)
						page.activate((IEditorPart) element);
				}
			}
		});
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				StructuredSelection selection2 = (StructuredSelection) event.getSelection();
				Object firstElement = selection2.getFirstElement();
				// Double-clicking a connection that is not logged on runs a ConnectAction
				// initialised with this view; SafeRunnable reports a failing run instead of
				// letting it escape the listener.
				if (firstElement instanceof IMConnection && !((IMConnection)firstElement).isLoggedOn())
					SafeRunnable.run(new SafeRunnable() {
					@Override
					public void run() throws Exception {
						ConnectAction connectAction = new ConnectAction();
						connectAction.init(ToadextConnectionsView.this);
						connectAction.run(new Action() {});
					}
				});
			}
		});
		
		registerContextMenu();
		getSite().setSelectionProvider(viewer);
		// The tree is filled before the collection listener is added, so the listener only handles
		// later changes.
		viewer.setInput(connectionService);
		connectionService.addCollectionListener(collectionListener);
		IEditorPart activeEditor = getSite().getPage().getActiveEditor();
		// A connection-aware active editor takes precedence over the saved selection; otherwise
		// the UUID stored by saveState is looked up, and a UUID the service no longer knows is
		// ignored.
		if (activeEditor instanceof IConnectionProvider) {
			IConnectionProvider connectionProvider = (IConnectionProvider) activeEditor;
			connectionChanged(activeEditor, connectionProvider.getConnection());
		}else{
			//try to restore the last selected connection
			if (lastConnectionUUID != null) {
				IMConnection connection = connectionService.getConnection(UUID.fromString(lastConnectionUUID));
				if (connection != null){
					viewer.setExpandedElements(new Object[] {connection});
					viewer.setSelection(new StructuredSelection(connection));
				}
			}
		}
		// Falls back to the first tree item so something is selected whenever the tree has any
		// items.
		if (viewer.getSelection().isEmpty() && viewer.getTree().getItemCount() > 0) {
			viewer.getTree().setSelection(new TreeItem[] { viewer.getTree().getItem(0) });
		}
	}
	public static final String ID = "com.raldaro.toadext.views.ToadextConnectionsView";
	/**
	 * Adds a full-width red strip with the expired text; because it is created before the viewer
	 * in the one-column grid, it sits above the tree.
	 */
	private void showExpiredMessage(Composite composite, long daysToExpire) {
		Composite cp = new Composite(composite, SWT.FLAT);
		Label lblWarning = new Label(cp, SWT.TRANSPARENT | SWT.FLAT);
		cp.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 4, 4));
		cp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		lblWarning.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		lblWarning.setText(EXPIRED_TEXT);
		lblWarning.setBackground(COLOR_EXPIRED);
		cp.setBackground(COLOR_EXPIRED);
	}

	/**
	 * Same banner layout as the expiry strip, but with wrapping text that fills its row.
	 */
	private void showNoDriverMessage(Composite composite) {
		Composite cp = new Composite(composite, SWT.FLAT);
		Label lblWarning = new Label(cp, SWT.TRANSPARENT | SWT.WRAP);
		cp.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 4, 4));
		cp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		lblWarning.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		lblWarning.setText("Could not find the Oracle JDBC driver. \n" +
				"Select Window | Preferences | Toad Extension " +
				"choose driver and restart Eclipse.");
		lblWarning.setBackground(COLOR_EXPIRED);
		cp.setBackground(lblWarning.getBackground());
	}

	/**
	 * Registers the menu under the site id plus ".context" with an "additions" group, so
	 * contributions from other plug-ins can appear in the tree's context menu.
	 */
	private void registerContextMenu() {
		MenuManager contextMenuManager = new MenuManager();
		Tree tree = viewer.getTree();
		Menu contextMenu = contextMenuManager.createContextMenu(tree);
		viewer.getTree().setMenu(contextMenu);

		contextMenuManager.add(new GroupMarker("additions"));
		getSite()
		.registerContextMenu(getSite().getId() + ".context", contextMenuManager, viewer);
	}

	@Override
	public IMConnection getConnection() {
		// Walks each selected path from the root and returns the first segment that is a
		// connection, so selecting a node nested under connection A still yields A; returns null
		// for an empty selection or one without a connection.
		TreeSelection selectionTree = (TreeSelection)viewer.getSelection();
		for (TreePath path : selectionTree.getPaths()) 
			for (int i = 0; i < path.getSegmentCount(); i++)
				if (path.getSegment(i) instanceof IMConnection)
					return (IMConnection) path.getSegment(i);
		return null;
	}

	public void refresh() {
		// After re-reading the model the selection is narrowed to the owning connection, or
		// cleared when there is none, which also notifies the selection listener.
		viewer.refresh();
		IMConnection connection = getConnection();
		viewer
		.setSelection(connection == null 
				? new StructuredSelection() 
				: new StructuredSelection(connection));
	}
	@Override
	public void setFocus() {
		// Each focus gain sends a tick carrying the current connection counts from getProperties.
		RuntimeIntelligence.featureTick(FEATURE_ID, getProperties());
		viewer.getTree().setFocus();
	}
	
	@Override
	public void connectionChanged(IWorkbenchPart sender, IMConnection connection) {
		// Changes announced with this view as sender are skipped, so only other parts' changes
		// update the tree.
		if (sender == this) return;
		viewer.refresh();
		if (connection != null) {
			//copy into a modifiable list so the connection can be added
			List<Object> expandedElements = new ArrayList<Object>(Arrays.asList(viewer.getExpandedElements()));
			// Expands the connection's node only if it is not expanded yet, leaving the other
			// expanded nodes as they were.
			if (!expandedElements.contains(connection)) {
				expandedElements.add(connection);
				viewer.setExpandedElements(expandedElements.toArray());
			}
			viewer.setSelection(new StructuredSelection(sender));
		}
	}
	/**
	 * Switches the grouping and re-reads the tree so the new grouping shows at once.
	 */
	public void setGroupBySID(boolean b) {
		viewer.setGroupBySID(b);
		viewer.refresh();
	}
	
	public void addActiveConnectionListener(IActiveConnectionListener connectionListener) {
		activeConnectionListeners.add(connectionListener);
	}
	public void removeActiveConnectionListener(IActiveConnectionListener connectionListener) {
		activeConnectionListeners.remove(connectionListener);
	}
	/**
	 * Called from the selection listener with this view as sender, once per change of the first
	 * selected element.
	 */
	private void fireSelectConnection(IMConnection connection) {
		for (Iterator<IActiveConnectionListener> iterator = activeConnectionListeners.iterator(); iterator.hasNext();)
			iterator.next().connectionChanged(this, connection);
	}
	
	@Override
	public Object getAdapter(Class adapter) {
		// Lets adapter lookups for IMConnection obtain the selected connection, or null when none
		// is selected.
		if(adapter == IMConnection.class)
			return getConnection();
		return super.getAdapter(adapter);
	}
	
	private Properties getProperties() {
		Properties properties = new Properties();
		// Three connections with one logged on, two on auto-logon and none from Toad give 3, 1, 2
		// and 0; one connection can count in several of the three counters, and the values are
		// stored as Integer objects.
		properties.put("Connection count", connectionService.getConnections().size());
		int connectedCount = 0;
		int autoLoginCount = 0;
		int toadconnectionCount = 0;
		for (IMConnection c : connectionService.getConnections()) {
			if (c.isLoggedOn())
				connectedCount++;
			if (c.isAutoLogon())
				autoLoginCount++;
			if (c.getOrigin().equals(Origin.TOAD))
				toadconnectionCount++;
		}
		
       	properties.put("Connected c. count", connectedCount);
		properties.put("AutoLogOn c. count", autoLoginCount);
		properties.put("Toad conn. count", toadconnectionCount);
        
		return properties;
	}
}
