/*
 * A tree viewer for one explorer category. Its content provider, label provider, comparator and
 * two filters are wired in the constructor, and the category also supplies the toolbar and context
 * menu actions. When nothing is selected, the category itself stands in as the selection, which
 * lets getCurrentCollection resolve a collection through CollectionResolver. Post-selection events
 * are passed on only after a key press, and the recently-used listener is registered on creation
 * and removed on dispose.
 */
package com.raldaro.toadext.explorer.viewer;

import com.raldaro.toadext.explorer.registry.Category;
import com.raldaro.toadext.model.IModelCollection;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;

public class CategoryViewer extends TreeViewer {
  /**
   * Prefix joined with the category ID to form the menu ID registered with the workbench site.
   */
  private static final String CONTEXT_MENU_ID = "com.raldaro.toadext.explorer.";
  private final RecentlyUsedAdapter recentlyUsedAdapter;
  private boolean showSchemas;
  private String pattern = "";
  private final Category category;
  /**
   * Set by any key press and cleared after one post-selection event is forwarded.
   */
  private boolean fireSelection = false;

  public CategoryViewer(Composite parent, Category category) {
    super(new TreeWithToolBar(parent, SWT.MULTI | SWT.FLAT));

    this.category = category;
    setContentProvider(new SchemaViewerContentProvider(category));
    setLabelProvider(new SchemaViewerLabelProvider(getTree()));
    setComparator(new TreeComparator());
    setUseHashlookup(true);
    setShowSchemas(false);

    // NameFilter must stay the first filter added, because setNamePattern fetches it as
    // getFilters()[0] and casts it.
    addFilter(new NameFilter());
    addFilter(new RemoveEmptyFolderFilter());

    getTree().addMouseListener(new MouseClickStrategy());
    getTree().addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        fireSelection = true;
      }
    });

    getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    recentlyUsedAdapter = new RecentlyUsedAdapter(PlatformUI.getWorkbench(), this);
  }

  @Override
  protected void handleDispose(DisposeEvent event) {
    super.handleDispose(event);
    // Removes the listener from the recently-used service so the disposed viewer is no longer
    // refreshed by service events.
    recentlyUsedAdapter.dispose(PlatformUI.getWorkbench());
  }

  public void setShowSchemas(boolean showSchemas) {
    this.showSchemas = showSchemas;
  }

  protected boolean isShowSchemas() {
    // Schemas show only when requested and the category has a parent type; setShowSchemas(true)
    // alone is not enough.
    if (showSchemas && category.getParentType() != null) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public SchemaViewerContentProvider getContentProvider() {
    return (SchemaViewerContentProvider) super.getContentProvider();
  }

  @Override
  public IStructuredSelection getSelection() {
    IStructuredSelection sel = (IStructuredSelection) super.getSelection();
    if (sel.isEmpty()) {
      // An empty tree selection is reported as the category itself, so callers never see an empty
      // selection.
      return new StructuredSelection(category);
    }
    return sel;
  }

  public void setNamePattern(String pattern) {
    NameFilter filter = (NameFilter) getFilters()[0];
    this.pattern = pattern;
    filter.setPattern(pattern, this);
  }

  public String getNamePattern() {
    return pattern;
  }

  public void initToolBar(IViewPart viewPart) {
    ToolBar toolBar = ((TreeWithToolBar) getTree()).getToolBar();
    ToolBarManager mngr = new ToolBarManager(toolBar);
    addItemsToMenuManager(mngr, "toolbar", category.getActions(viewPart));
  }

  public void initContextMenu(IViewPart viewPart) {
    IWorkbenchPartSite site = viewPart.getSite();
    MenuManager mngr = new MenuManager();
    Control control = getControl();
    site.registerContextMenu(CONTEXT_MENU_ID + category.getID(), mngr, site.getSelectionProvider());
    // The menu is built only if the control has none, so a second call reuses the existing menu
    // while its items are refilled below.
    if (control.getMenu() == null) {
      Menu menu = mngr.createContextMenu(control);
      control.setMenu(menu);
    }

    addItemsToMenuManager(mngr, "menu", category.getActions(viewPart));
  }

  private void addItemsToMenuManager(IContributionManager mngr, String bottomSeperatorName, List<Object> actions) {
    // Clearing first means repeated calls replace the items instead of appending duplicates; any
    // entry that is not an IAction is cast to IContributionItem.
    mngr.removeAll();
    for (Object obj : actions) {
      if (obj instanceof IAction) {
        mngr.add((IAction) obj);
      } else {
        mngr.add((IContributionItem) obj);
      }
    }

    // Standard group name where other contributions can be inserted after the category's own
    // items.
    mngr.add(new Separator("additions"));
    mngr.update(true);
  }

  public IModelCollection<?> getCurrentCollection() {
    SchemaViewerContentProvider contentProvider = getContentProvider();
    CollectionResolver resolver = new CollectionResolver(getSelection(), contentProvider, category);
    return resolver.getCurrentCollection();
  }

  @Override
  protected void firePostSelectionChanged(SelectionChangedEvent event) {
    // Mouse-driven selections therefore do not reach post-selection listeners; a key press lets
    // exactly the next one through.
    if (fireSelection) {
      super.firePostSelectionChanged(event);
      fireSelection = false;
    }
  }
}
