/*
 * Shows a database connection's schemas as a tree, placed under a filter field and a toolbar. The
 * nested content provider builds the root from schema folders plus the current schema's top-level
 * categories. When the input connection changes, the viewer saves the old connection's expanded
 * paths and selection and restores those kept for the new one; if none were kept, it selects the
 * first root item. Each selection change rebuilds the toolbar and context menu from the actions of
 * the selected folder, schema or enclosing category. Post-selection events are forwarded only
 * after a key press in the tree has set fireSelection.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.explorer.actions.RefreshSchemaAction;
import com.raldaro.toadext.explorer.registry.Category;
import com.raldaro.toadext.explorer.registry.CategoryRegistry;
import com.raldaro.toadext.explorer.registry.SchemaFolder;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.Folder;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IModelFilter;
import com.raldaro.toadext.models.ModelSubCollection;
import com.raldaro.toadext.ui.controls.SelectTextListener;
import com.raldaro.toadext.ui.util.LayoutFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;

/**
 * Tree based schema viewer with a filter panel, a selection dependent toolbar and context menu,
 * and a remembered tree state per connection.
 */
public class TreeSchemaViewer extends TreeViewer implements ISchemaViewer {
	/**
	 * Rebuilt on every selection change in fireSelectionChanged, which runs the toolbar and menu
	 * refresh before listeners are notified.
	 */
	private final ToolBarUpdater toolBarUpdater;
	/**
	 * Expanded paths and selection per connection; saveState writes an entry when a connection is
	 * left, and restoreState reads it when the connection returns. Entries are only added or
	 * replaced here.
	 */
	private final Map<IMConnection, TreeMemento> mementos;
	private final RecentlyUsedAdapter recentlyUsedAdapter;
	/**
	 * Decides whether the root holds all four folders or only My Schema and Public; the content
	 * provider reads it in inputChanged.
	 */
	private boolean showAllSchemas;
	/**
	 * IDs of the categories that the second viewer filter drops; changed through
	 * setCategoryVisible.
	 */
	private final Set<String> hiddenCategories;
	/**
	 * Set by a key press in the tree and cleared after one post-selection event has been
	 * forwarded.
	 */
	private boolean fireSelection;

	/**
	 * Outermost composite of the viewer: a label and text row, then a one-pixel separator, then
	 * the tree's toolbar panel, added later as a further child.
	 */
	static class FilterPanel extends Composite {
		final Text txtFilter;

		public FilterPanel(Composite parent) {
			super(parent, SWT.FLAT | SWT.NO_FOCUS);
			setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
			setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			Composite filter = new Composite(this, SWT.FLAT | SWT.NO_FOCUS);
			filter.setLayout(LayoutFactory.createGridLayout(2, 0, 6, 0, 3, 3, 4));
			filter.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			Label lblFilter = new Label(filter, SWT.NONE);
			lblFilter.setText(" Filter:"); //$NON-NLS-1$
			lblFilter.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
			txtFilter = new Text(filter, SWT.FLAT);
			txtFilter.setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);

			txtFilter.setLayoutData(data);
			// Selects the field's text when it gains focus, so typing replaces the old pattern.
			txtFilter.addFocusListener(SelectTextListener.instance);

			Composite separator = new Composite(this, SWT.FLAT | SWT.NO_FOCUS);
			data = new GridData(SWT.FILL, SWT.TOP, true, false);
			// A height hint of 1 turns this empty composite into a thin shadow-coloured line.
			data.heightHint = 1;
			separator.setLayoutData(data);
			separator.setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

		}

		/**
		 * Must run after the viewer has added its NameFilter, because keyReleased reads that
		 * filter from index 0 of the viewer's filters.
		 */
		void registerKeyListener(final TreeSchemaViewer viewer) {
			txtFilter.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// Down arrow moves focus from the filter text into the tree, so the user can
					// continue from typing to the results.
					if (e.keyCode == SWT.ARROW_DOWN) {
						viewer.getControl().setFocus();
					}
				}

				@Override
				public void keyReleased(KeyEvent e) {
					// Index 0 holds the NameFilter only because the constructor adds it before any
					// other filter; changing that order would break this cast.
					NameFilter f = (NameFilter) viewer.getFilters()[0];
					// The pattern is upper-cased before it is passed on; for example, typing "emp"
					// sets "EMP".
					f.setPattern(txtFilter.getText().toUpperCase(), viewer);
					// Filtering can remove the selected item, so the first remaining root item is
					// selected again.
					viewer.ensureObjectIsSelected();
				}
			});
		}
	}

	private static class ToolBarUpdater {
		private static final String CONTEXT_MENU_ID = "com.raldaro.toadext.explorer"; //$NON-NLS-1$
		private final ITreeContentProvider contentProvider;
		private final IViewPart viewPart;
		private final ToolBarManager toolBarMgr;
		private final MenuManager menuMgr;
		private final TreeSchemaViewer viewer;

		public ToolBarUpdater(TreeSchemaViewer viewer, IViewPart viewPart) {
			// Captured once, so the updater must be built after the viewer's content provider is
			// set.
			this.contentProvider = viewer.getContentProvider();
			this.viewPart = viewPart;
			this.viewer = viewer;

			final IWorkbenchPartSite site = viewPart.getSite();
			// Relies on the tree being a TreeWithToolBar, which the viewer's constructor
			// guarantees.
			final ToolBar toolBar = ((TreeWithToolBar) viewer.getTree()).getToolBar();
			final Control tree = viewer.getControl();

			toolBarMgr = new ToolBarManager(toolBar);
			menuMgr = new MenuManager();
			// Registering the menu under this ID lets Eclipse add contributions at the "additions"
			// separator that addItemsToMenuManager appends.
			site.registerContextMenu(ToolBarUpdater.CONTEXT_MENU_ID, menuMgr, site.getSelectionProvider());

			final Menu menu = menuMgr.createContextMenu(tree);
			tree.setMenu(menu);
		}

		/**
		 * The same action list fills both the toolbar and the context menu, so the two always
		 * offer the same entries.
		 */
		public void update(IStructuredSelection selection) {
			final List<Object> actions = findActions(selection);
			addItemsToMenuManager(toolBarMgr, "toolbar", actions); //$NON-NLS-1$
			addItemsToMenuManager(menuMgr, "menu", actions); //$NON-NLS-1$
		}

		/**
		 * Only the first element decides the actions. A SchemaFolder supplies its own list, a
		 * schema gets a single refresh action, and anything else uses the nearest enclosing
		 * Category. The result is an empty list when the selection is invalid or no category is
		 * found.
		 */
		private List<Object> findActions(IStructuredSelection selection) {
			List<Object> actions = new ArrayList<Object>();

			if (isSelectionValid(selection)) {
				final Object element = selection.getFirstElement();

				if (element instanceof SchemaFolder) {
					return ((SchemaFolder) element).getActions(viewer);
				} else if (element instanceof IMSchema) {
					actions.add(new RefreshSchemaAction((IMSchema) element));
					return actions;
				} else {
					final Category category = findCategory(element);

					if (category != null) {
						actions = category.getActions(viewPart);
					}
				}
			}

			return actions;
		}

		/**
		 * True only for a non-empty selection in which every element has exactly the class of the
		 * first. For example, two schemas pass, but a schema and a category fail; a subclass also
		 * counts as a different class.
		 */
		private boolean isSelectionValid(IStructuredSelection selection) {
			boolean ok = false;

			if ((selection != null) && !selection.isEmpty()) {
				final Object firstObject = selection.getFirstElement();
				final Class<? extends Object> someClass = firstObject.getClass();
				final List<?> elements = selection.toList();

				for (final Object object : elements) {
					ok = object.getClass().equals(someClass);

					if (!ok) {
						break;
					}
				}
			}

			return ok;
		}

		/**
		 * Walks upward through the content provider's getParent until it reaches a Category, or
		 * returns null once the walk runs past the root.
		 */
		private Category findCategory(Object element) {
			if (element instanceof Category) {
				return (Category) element;
			}

			return (element == null) ? null : findCategory(contentProvider.getParent(element));
		}

		/**
		 * Clears the manager and re-adds every entry; anything that is not an IAction is cast to
		 * IContributionItem.
		 */
		private void addItemsToMenuManager(IContributionManager manager, String location, List<Object> actions) {
			manager.removeAll();

			for (final Object object : actions) {
				if (object instanceof IAction) {
					manager.add((IAction) object);
				} else {
					manager.add((IContributionItem) object);
				}
			}

			// The separator always comes last, even when the action list is empty, so it stays
			// available for contributions.
			manager.add(new Separator("additions")); //$NON-NLS-1$
			// Forces the toolbar or menu to rebuild its widgets from the new contents.
			manager.update(true);
		}
	}

	private static class TreeMemento {
		private final ISelection selection;
		private final TreePath[] expandedTreePaths;

		public TreeMemento(ISelection selection, TreePath[] expandedTreePaths) {
			this.selection = selection;
			this.expandedTreePaths = expandedTreePaths;
		}

		public ISelection getSelection() {
			return selection;
		}

		public TreePath[] getExpandedTreePaths() {
			return expandedTreePaths;
		}
	}

	/**
	 * Builds the tree from four fixed folders and from per-schema category registries; the
	 * children of each node are chosen by comparing identity with the folder instances.
	 */
	static class TreeSchemaContentProvider extends SchemaViewerContentProvider {
		private final SchemaFolder mySchemaFolder;
		private final Folder preferredSchemasFolder;
		private final Folder otherSchemasFolder;
		private final Folder publicFolder;
		private final Folder[] allRootFolders;
		private final Folder[] privateRootFolders;
		private final Map<IMSchema, CategoryRegistry> registryMap;
		/**
		 * Recomputed in every inputChanged; empty while there is no input.
		 */
		private Object[] rootElements;

		@SuppressWarnings("nls")
		public TreeSchemaContentProvider() {
			super(null);

			mySchemaFolder = new SchemaFolder(null, "My Schema", "schema", "#01");
			preferredSchemasFolder = new Folder(null, "Preferred Schemas", "schemas", "#02");
			otherSchemasFolder = new Folder(null, "Other Schemas", "schemas", "#03");
			publicFolder = new Folder(null, "Public", "public", "#04");

			// All-schemas mode shows these four folders at the root.
			allRootFolders = new Folder[] { mySchemaFolder, preferredSchemasFolder, otherSchemasFolder, publicFolder };
			// Without all-schemas mode, only My Schema and Public appear at the root.
			privateRootFolders = new Folder[] { mySchemaFolder, publicFolder };
			// One CategoryRegistry per schema, created lazily; the null key serves the Public
			// folder.
			registryMap = new HashMap<IMSchema, CategoryRegistry>();
		}

		@Override
		protected Object[] doGetElements() {
			final IMConnection connection = getConnection();
			Object[] elements;

			// A connection that is missing or not logged on shows an empty tree, whatever
			// rootElements holds.
			if ((connection != null) && connection.isLoggedOn()) {
				elements = rootElements;
			} else {
				elements = new Object[] {};
			}

			return elements;
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			super.inputChanged(viewer, oldInput, newInput);

			if (newInput == null) {
				rootElements = new Object[] {};
			} else {
				// The provider only works inside a TreeSchemaViewer; the root layout is fixed at
				// input time, which is why setShowAllSchemas sets the input again.
				if (((TreeSchemaViewer) viewer).isShowAllSchemas()) {
					rootElements = getRootFolders(allRootFolders);
				} else {
					rootElements = getRootFolders(privateRootFolders);
				}

				if (newInput instanceof IMConnection) {
					mySchemaFolder.setCurrentSchema(((IMConnection) newInput).getDefaultSchema());
				}
			}
		}

		/**
		 * Lists the given folders first, then the current schema's categories whose parent type is
		 * null. For example, the private set plus two such categories gives four root elements.
		 */
		private Object[] getRootFolders(Folder[] folders) {
			List<Object> elements = new ArrayList<Object>(Arrays.asList(folders));
			Object[] categories = getCategoryList(getConnection().getCurrentSchema(), null);

			elements.addAll(Arrays.asList(categories));

			return elements.toArray();
		}

		@SuppressWarnings("nls")
		@Override
		protected Object[] doGetChildren(Object element) {

			if (element == mySchemaFolder) {
				// My Schema lists the current schema's categories whose parent type is "schema".
				return getCategoryList(getConnection().getCurrentSchema(), "schema");
			} else if (element instanceof IMSchema) {
				// A schema node under Preferred or Other Schemas lists its own "schema"
				// categories.
				return getCategoryList((IMSchema) element, "schema");
			} else if (element == preferredSchemasFolder) {
				return getPreferredSchemaList();
			} else if (element == otherSchemasFolder) {
				return getLoadedSchemaList();
			} else if (element == publicFolder) {
				// The Public folder uses the registry stored under the null key.
				return getCategoryList(null, "public");
			} else if (element instanceof Category) {
				final IMConnection connection = getConnection();
				final Object parent = getParent(element);
				// A category under a schema node belongs to that schema; anywhere else it belongs
				// to the connection's current schema.
				final IMSchema schema = (parent instanceof IMSchema) ? (IMSchema) parent : connection.getCurrentSchema();

				return getCategoryChildren((Category) element, schema);
			}

			return super.doGetChildren(element);
		}

		/**
		 * All schemas of the connection except the preferred ones and the current one, so no
		 * schema appears in both folders.
		 */
		private Object[] getLoadedSchemaList() {
			final IMConnection connection = getConnection();
			@SuppressWarnings("unchecked")
			IModelCollection<IMSchema> schemas = new ModelSubCollection<IMSchema>(connection.getSchemas(), new IModelFilter<IMSchema>() {
				public boolean matches(IMSchema model) {
					// Evaluated for each model, and each call builds the preferred-schema list
					// again.
					return !getPreferredSchemas().contains(model) && (connection.getCurrentSchema() != model);
				}
			});

			return schemas.toArray();
		}

		/**
		 * The connection's visible schemas minus the current one, returned as a new list on every
		 * call.
		 */
		final List<IMSchema> getPreferredSchemas() {
			final IMConnection connection = getConnection();
			List<IMSchema> schemas = new ArrayList<IMSchema>();

			for (IMSchema schema : connection.getVisibleSchemas()) {
				if (schema != connection.getCurrentSchema()) {
					schemas.add(schema);
				}
			}

			return schemas;
		}

		private Object[] getPreferredSchemaList() {
			return getPreferredSchemas().toArray();
		}

		private Object[] getCategoryList(IMSchema schema, String requiredParentType) {
			List<Category> categories = new ArrayList<Category>();
			CategoryRegistry registry = getCategoryRegistry(schema);

			for (Category category : registry.getCategories()) {
				final String parentType = category.getParentType();

				// Matches when both parent types are null or when they are equal strings; a
				// category with parent type "schema" never matches a null requirement.
				if (((parentType == null) && (requiredParentType == null)) || ((parentType != null) && parentType.equals(requiredParentType))) {
					categories.add(category);
				}
			}

			return categories.toArray();
		}

		private CategoryRegistry getCategoryRegistry(IMSchema schema) {
			CategoryRegistry registry = registryMap.get(schema);

			if (registry == null) {
				registry = new CategoryRegistry();
				registryMap.put(schema, registry);
			}

			return registry;
		}
	}

	public TreeSchemaViewer(Composite parent, IViewPart viewPart) {
		// Builds the widget chain parent, FilterPanel, toolbar panel, tree; the constructor later
		// reaches the FilterPanel through tree.getParent().getParent().
		super(new TreeWithToolBar(new FilterPanel(parent), SWT.FLAT | SWT.MULTI));

		this.fireSelection = false;
		this.hiddenCategories = new HashSet<String>();
		this.mementos = new HashMap<IMConnection, TreeMemento>();

		final Tree tree = getTree();
		final DragListener adapter = new DragListener(tree);
		final Transfer[] transfers = { TextTransfer.getInstance(), FileTransfer.getInstance() };

		// Dragged tree items are offered as text and as files, for copy or move.
		addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, transfers, adapter);
		// The tree spans two grid columns.
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		setContentProvider(new TreeSchemaContentProvider());
		setLabelProvider(new SchemaViewerLabelProvider(tree));
		setComparator(new TreeComparator());
		// Hash lookup makes JFace find items through the elements' equals and hashCode.
		setUseHashlookup(true);
		// Must stay the first filter, because FilterPanel reads index 0.
		addFilter(new NameFilter());

		addFilter(new ViewerFilter() {
			@Override
			@SuppressWarnings("nls")
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Elements other than categories always pass; a category passes unless its ID is
				// hidden.
				return !(element instanceof Category) ? true : !hiddenCategories.contains(((Category) element).getID());
			}
		});

		tree.addMouseListener(new MouseClickStrategy());
		tree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// A key press allows exactly one following post-selection event through.
				fireSelection = true;
			}
		});

		((FilterPanel) tree.getParent().getParent()).registerKeyListener(this);

		// Created last because it needs the content provider and the tree's toolbar.
		toolBarUpdater = new ToolBarUpdater(this, viewPart);
		recentlyUsedAdapter = new RecentlyUsedAdapter(viewPart.getSite(), this);
	}

	/*
	 * Saves the tree state of the previous connection and restores the state remembered for the new one.
	 */
	@Override
	protected void inputChanged(Object input, Object oldInput) {
		// Saved before the superclass call, while the expanded paths and selection still belong to
		// the old connection; both inputs must be IMConnection or null.
		saveState((IMConnection) oldInput);
		super.inputChanged(input, oldInput);
		// Restored after the superclass call, so the items for the new input already exist.
		restoreState((IMConnection) input);
		ensureObjectIsSelected();
	}

	@Override
	protected void handleDispose(DisposeEvent event) {
		super.handleDispose(event);
		// The recently-used adapter is released only after the viewer's own disposal.
		recentlyUsedAdapter.dispose(PlatformUI.getWorkbench());
	}

	@Override
	public SchemaViewerContentProvider getContentProvider() {
		return (SchemaViewerContentProvider) super.getContentProvider();
	}

	@Override
	public IStructuredSelection getSelection() {
		return (IStructuredSelection) super.getSelection();
	}

	/**
	 * Without a saved memento, the first root item is expanded one level and selected, which
	 * assumes the tree has at least one root item.
	 */
	private void restoreState(IMConnection connection) {
		if (connection != null) {
			TreeMemento m = mementos.get(connection);

			if (m == null) {
				final TreeItem item = getTree().getItem(0); // Select the first root item

				expandToLevel(getTreePathFromItem(item), 1);
				setSelection(Collections.singletonList(item));
				// Fired explicitly so the toolbar and context menu reflect the initial selection.
				fireSelectionChanged(new SelectionChangedEvent(getTreeViewer(), getSelection()));
			} else {
				setExpandedTreePaths(m.getExpandedTreePaths());
				// The true flag scrolls the restored selection into view.
				setSelection(m.getSelection(), true);
			}
		}
	}

	private void saveState(IMConnection connection) {
		if (connection != null) {
			TreePath[] expandedPaths = getExpandedTreePaths();
			IStructuredSelection selection = getSelection();

			mementos.put(connection, new TreeMemento(selection, expandedPaths));
		}
	}

	@Override
	protected void fireSelectionChanged(SelectionChangedEvent event) {
		toolBarUpdater.update((IStructuredSelection) event.getSelection());
		super.fireSelectionChanged(event);
	}

	public TreeViewer getTreeViewer() {
		return this;
	}

	/**
	 * Acts only when nothing is selected and the tree has items; it then selects the first root
	 * item and, in all-schemas mode, expands it one level.
	 */
	final void ensureObjectIsSelected() {
		final Tree tree = getTree();

		if ((tree.getSelectionCount() == 0) && (tree.getItemCount() > 0)) {
			final TreeItem item = tree.getItem(0);

			setSelection(new StructuredSelection(item.getData()));

			if (isShowAllSchemas()) {
				expandToLevel(item.getData(), 1);
			}
		}
	}

	/**
	 * Does nothing when the value is unchanged. Setting the same input again makes the content
	 * provider rebuild the root, and saveState and restoreState keep the state across the change.
	 * Root elements are then prepended in all-schemas mode, so the root folders open expanded.
	 */
	public void setShowAllSchemas(boolean showAll) {
		if (showAllSchemas != showAll) {
			showAllSchemas = showAll;

			// Expanded elements are copied before setInput rebuilds the tree.
			final List<Object> expandedElements = new ArrayList<Object>(Arrays.asList(getExpandedElements()));

			setInput(getInput());

			if (showAll) {
				for (Object o : Arrays.asList(((ITreeContentProvider) getContentProvider()).getElements(getInput()))) {
					expandedElements.add(0, o);
				}
			}

			setExpandedElements(expandedElements.toArray());
		}
	}

	boolean isShowAllSchemas() {
		return showAllSchemas;
	}

	public void setCategoryVisible(String categoryId, boolean visible) {
		if (visible) {
			hiddenCategories.remove(categoryId);
		} else {
			hiddenCategories.add(categoryId);
		}

		// The refresh runs the category filter again with the updated set.
		refresh();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object getAdapter(Class adapter) {
		if (adapter == IModelCollection.class) {
			final SchemaViewerContentProvider contentProvider = getContentProvider();

			return new CollectionResolver(getSelection(), contentProvider, null).getCurrentCollection();
		}

		return null;
	}

	/*
	 * Post selection events are only forwarded once user input has set the fireSelection flag; the flag is
	 * reset afterwards.
	 */
	@Override
	protected void firePostSelectionChanged(SelectionChangedEvent event) {
		// Without a prior key press the event is dropped, so mouse and programmatic selections do
		// not reach post-selection listeners through this method.
		if (fireSelection) {
			super.firePostSelectionChanged(event);

			// defer the next post selection until the next user input
			fireSelection = false;
		}
	}

	@Override
	protected void handleTreeExpand(TreeEvent event) {
		super.handleTreeExpand(event);

		if (event.item.getData() instanceof IMSchema) {
			final IMSchema schema = (IMSchema) event.item.getData();
			final IMConnection connection = schema.getConnection();

			if (schema != connection.getDefaultSchema()) {
				connection.addLoadedSchema(schema);
			}
		}
	}
}
