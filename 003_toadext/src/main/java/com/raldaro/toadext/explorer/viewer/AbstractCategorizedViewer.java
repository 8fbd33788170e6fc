/*
 * Shows database schema objects as a set of category pages, each with its own tree viewer, under
 * one shared name-filter box. The constructor creates an item and a CategoryViewer for each
 * registry category whose parent type is "schema" or absent; a subclass supplies the container
 * that holds the items. Selecting an item activates that item's viewer and gives it the current
 * connection as input. Listeners, the showAllSchemas flag and the connection are stored so that
 * categories shown later get them too.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.explorer.registry.Category;
import com.raldaro.toadext.explorer.registry.CategoryRegistry;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.controls.SelectTextListener;
import com.raldaro.toadext.ui.util.Hourglass;
import com.raldaro.toadext.ui.util.LayoutFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;

public abstract class AbstractCategorizedViewer implements ISchemaViewer {
	/**
	 * Maps each visible category to its viewer. Entries are added in createItem and removed in
	 * hideCategory.
	 */
	private final Map<Category, CategoryViewer> viewers = new HashMap<Category, CategoryViewer>();
	/**
	 * The visible categories, kept in the same order as the container's items so that an item
	 * index is also an index into this list.
	 */
	private final List<Category> categories = new ArrayList<Category>();
	private final CategoryRegistry categoryRegistry = new CategoryRegistry();
	private final ItemContainer<Composite> itemContainer; 
	/**
	 * The connection set by setInput. It is null until then and is given as input to whichever
	 * viewer is activated.
	 */
	private IMConnection cn;
	private boolean showAllSchemas;
	private final IViewPart viewPart;
	/**
	 * Kept so that showCategory can attach already-registered listeners to viewers it creates
	 * later.
	 */
	private final List<ISelectionChangedListener> selectionListeners = new ArrayList<ISelectionChangedListener>();
	private final List<ISelectionChangedListener> postSelectionListeners = new ArrayList<ISelectionChangedListener>();

	public AbstractCategorizedViewer(Composite parent, IViewPart viewPart) {
		this.viewPart = viewPart;
		
		parent.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
		
		// The filter bar is created before the item container, so the one-column grid places it
		// above.
		final Text filter = createNameFilterControls(parent);
		
		itemContainer = createItemContainer(parent);
		
		// Each matching category is appended at the current item count, so the initial items
		// follow registry order.
		for (Category cat : categoryRegistry.getCategories()) {
			String parentType = cat.getParentType();
			
			if ("schema".equals(parentType) || parentType == null) {
				createItem(cat, getItemsLength());
			}
		}
		
		((Composite) itemContainer).addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Hourglass.on();
				try {
					Category selectedCategory = findCategory((Item) event.item);
					activateViewer(selectedCategory, true);
					
					CategoryViewer activeViewer = getActiveViewer();
					if (activeViewer != null) {
						filter.setText(activeViewer.getNamePattern());
						activeViewer.setSelection(activeViewer.getSelection());
					}
				} finally {
					Hourglass.off();
				}
			}
		});
		
		// Runs after all initial items exist, so every initial viewer gets its toolbar and context
		// menu.
		initViewers(viewPart);
	}

	private int getItemsLength() {
		return itemContainer.getItems().length;
	}

	/**
	 * Redraw is suspended while the input changes and is restored in finally. A viewer that
	 * already holds this connection is only refreshed; any other viewer is given the current
	 * connection, which may be null. Only the user's item click passes takeFocus as true.
	 */
	private void activateViewer(final Category selectedCategory, boolean takeFocus) {
		CategoryViewer activeViewer = viewers.get(selectedCategory);
		if (activeViewer != null) {
			Tree tree = activeViewer.getTree();
			try {
				tree.setRedraw(false);
				
				if (activeViewer.getInput() == cn) {
					activeViewer.refresh();
				} else {
					activeViewer.setInput(cn);
				}
					
				ensureObjectIsSelected();
			} finally {
				tree.setRedraw(true);
				if (takeFocus) {
					tree.setFocus();
				}
			}
		}
	}

	/**
	 * When nothing is selected and the tree has rows, selects the data of the first top-level row,
	 * so an active viewer with content always has a selection.
	 */
	private void ensureObjectIsSelected() {
		CategoryViewer activeViewer = getActiveViewer();
		
		if (activeViewer != null) {
			Tree tree = activeViewer.getTree();
			
			if (tree.getSelectionCount() == 0 && tree.getItemCount() > 0) {
				Object data = tree.getItem(0).getData();
				activeViewer.setSelection(new StructuredSelection(data));
			}
		}
	}

	private CategoryViewer getActiveViewer() {
		Category cat = getActiveCategory();
		return viewers.get(cat);
	}

	private Category getActiveCategory() {
		// Returns null when the container is disposed or empty, so callers that check for a null
		// viewer never query a dead widget.
		return ((Composite) itemContainer).isDisposed() || getItemsLength() == 0 
				? null 
				: findCategory(itemContainer.getSelection());
	}
	
	/**
	 * Items carry the category id that createItem stored as data. The result is null when no
	 * visible category has that id.
	 */
	private Category findCategory(Item item) {
		String searchID = (String) item.getData("id");
		return getCategoryByID(searchID);
	}
	
	private Category getCategoryByID(String searchID) {
		for (Category cat : categories) {
			if (cat.getID().equals(searchID)) {
				return cat;
			}
		}
		
		return null;
	}

	private void initViewers(IViewPart viewPart) {
		for (CategoryViewer viewer : viewers.values()) {
			viewer.initToolBar(viewPart);
			viewer.initContextMenu(viewPart);
		}
	}

	protected abstract ItemContainer<Composite> createItemContainer(Composite parent);
	
	/**
	 * The item is inserted at index in the container and the category at the same index in
	 * categories, which keeps the two lists aligned. The viewer is built inside the body composite
	 * that the container returns for the item.
	 */
	private void createItem(Category cat, int index) {
		Item item = itemContainer.createItem(index);
		item.setText(cat.getTitle());
		item.setImage(IconFactory.getImage(cat.getID()));
		item.setData("id", cat.getID());
		
		CategoryViewer viewer = new CategoryViewer(itemContainer.getItemComposite(item), cat);
		viewers.put(cat, viewer);
		categories.add(index, cat);
	}

	private Text createNameFilterControls(Composite parent) {
		Composite bar = new Composite(parent, SWT.FLAT | SWT.NO_FOCUS);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		bar.setLayout(LayoutFactory.createGridLayout(2, 0, 6, 0, 3, 3, 3));
		
		Label lblFilter = new Label(bar, SWT.NONE);
		lblFilter.setText(" Filter:");
		lblFilter.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		final Text txtFilter = new Text(bar, SWT.SEARCH);
		txtFilter.setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
		txtFilter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtFilter.addFocusListener(SelectTextListener.instance);
		txtFilter.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				// The pattern is upper-cased before it is applied to the active viewer, and the
				// first row is selected if filtering left nothing selected.
				getActiveViewer().setNamePattern(txtFilter.getText().toUpperCase());
				ensureObjectIsSelected();
			}
			
			@Override
			public void keyPressed(KeyEvent event) {
				// The down arrow moves keyboard focus from the filter box into the active tree.
				if (event.keyCode == SWT.ARROW_DOWN) {
					getTreeViewer().getTree().setFocus();
				}
			}
		});
		
		return txtFilter;
	}

	/**
	 * The listener is recorded and attached to every current viewer. The other three listener
	 * methods follow the same pattern.
	 */
	@Override
	public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		postSelectionListeners.add(listener);
		for (CategoryViewer viewer : viewers.values()) {
			viewer.addPostSelectionChangedListener(listener);
		}
	}

	@Override
	public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
		postSelectionListeners.remove(listener);
		for (CategoryViewer viewer : viewers.values()) {
			viewer.removePostSelectionChangedListener(listener);
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
		for (CategoryViewer viewer : viewers.values()) {
			viewer.addSelectionChangedListener(listener);
		}
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
		for (CategoryViewer viewer : viewers.values()) {
			viewer.removeSelectionChangedListener(listener);
		}
	}

	@Override
	public void setSelection(ISelection selection) {
		if (getActiveViewer() != null) {
			getActiveViewer().setSelection(selection);
		}
	}

	@Override
	public ITreeContentProvider getContentProvider() {
		return getActiveViewer().getContentProvider();
	}

	@Override
	public void setInput(Object input) {
		// Stores the connection, then reactivates the selected category's viewer without moving
		// focus. Input that is not an IMConnection fails the cast.
		cn = (IMConnection) input;
		activateViewer(findCategory(itemContainer.getSelection()), false);
	}

	@Override
	public IStructuredSelection getSelection() {
		CategoryViewer viewer = getActiveViewer();
		return viewer == null ? StructuredSelection.EMPTY : viewer.getSelection();
	}

	@Override
	public TreeViewer getTreeViewer() {
		return getActiveViewer();
	}

	/**
	 * The flag is stored even when no viewer is active. Otherwise it is pushed to every viewer,
	 * and the active viewer gets the connection back only if it is logged on (null if not). The
	 * active viewer's previous selection is then restored and revealed.
	 */
	public void setShowAllSchemas(boolean showAllSchemas) {
		this.showAllSchemas = showAllSchemas;
		
		ContentViewer activeViewer = getActiveViewer();
		
		if (activeViewer != null) {
			ISelection selection = activeViewer.getSelection();
			
			for (CategoryViewer viewer : viewers.values()) {
				viewer.setShowSchemas(showAllSchemas);
			}
			
			activeViewer.setInput(cn != null && cn.isLoggedOn() ? cn : null);
			activeViewer.setSelection(selection, true);
			
			((Composite) itemContainer).update();
			ensureObjectIsSelected();
		}
	}

	public void setCategoryVisible(String catID, boolean visible) {
		if (visible) {
			showCategory(catID);
		} else {
			hideCategory(catID);
		}
		
		((Composite) itemContainer).redraw();
	}
	
	/**
	 * Creates the item at the position it has among the visible categories. Then initViewers runs
	 * again over every viewer, and the new viewer receives the stored listeners, the schema flag,
	 * and the connection if it is logged on.
	 */
	private void showCategory(String catID) {
		int index = getInsertionIndex(catID);
		
		Category cat = categoryRegistry.getCategory(catID);
		createItem(cat, index);
		
		initViewers(viewPart);
		
		CategoryViewer viewer = viewers.get(cat);
		for (ISelectionChangedListener listener : selectionListeners) {
			viewer.addSelectionChangedListener(listener);
		}
		for (ISelectionChangedListener listener : postSelectionListeners) {
			viewer.addPostSelectionChangedListener(listener);
		}
		viewer.setShowSchemas(showAllSchemas);
		viewer.setInput(cn != null && cn.isLoggedOn() ? cn : null);
	}

	/**
	 * Removes the category from both collections and disposes its item. Nothing happens when the
	 * category is not currently visible.
	 */
	private void hideCategory(String catID) {
		Category cat = categoryRegistry.getCategory(catID);
		
		for (Item item : itemContainer.getItems()) {
			if (cat.getID().equals(item.getData("id"))) {
				categories.remove(cat);
				viewers.remove(cat);
				item.dispose();
				
				break;
			}
		}

	}

	/**
	 * Counts the visible categories that come before catID in registry order. Example: registry
	 * order A, B, C with A and C visible; showing B returns 1, which places B between A and C. An
	 * id that is not in the registry yields 0.
	 */
	private int getInsertionIndex(String catID) {
		int result = 0;
		
		for (Category cat : categoryRegistry.getCategories()) {
			String crtID = cat.getID();
			
			if (crtID.equals(catID)) {
				return result;
			}
			
			if (getCategoryByID(crtID) != null) {
				result++;
			}
		}
		
		return 0;
	}

	/**
	 * Only IModelCollection is served, and it comes from the active viewer's current collection.
	 */
	@Override @SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if (adapter == IModelCollection.class) {
			CategoryViewer viewer = getActiveViewer();
			return viewer.getCurrentCollection();
		}
		return null;
	}
}
