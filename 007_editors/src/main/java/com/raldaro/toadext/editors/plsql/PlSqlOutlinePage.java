/*
 * Shows the structure of the SQL in the active SQL editor as a tree, with a toolbar above it. The
 * page listens to post-selection events on its workbench page. Each time it is notified, it sets
 * the tree input to the active editor's parser and selects the unit at the editor caret. If that
 * unit is hidden, it climbs to the nearest visible enclosing unit instead. Toolbar toggles change
 * the shared filters, the sorter and the label provider, and then refresh or re-expand the tree.
 * init registers the listener and dispose removes it.
 */
package com.raldaro.toadext.editors.plsql;

import com.raldaro.toadext.core.parser.CursorDeclaration;
import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IParentUnit;
import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.ItemDeclaration;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.core.parser.When;
import com.raldaro.toadext.core.parser.filter.OffsetFilter;
import com.raldaro.toadext.editors.AbstractSqlEditor;
import com.raldaro.toadext.plsqlviewer.outline.OutlineContentProvider;
import com.raldaro.toadext.plsqlviewer.outline.OutlineLabelProvider;
import com.raldaro.toadext.plsqlviewer.outline.OutlineSorter;
import com.raldaro.toadext.plsqlviewer.viewer.IPlSqlSourceViewer;
import com.raldaro.toadext.ui.actions.AbstractToggleAction;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.util.LayoutFactory;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

@SuppressWarnings("restriction")
public class PlSqlOutlinePage extends ContentOutlinePage
implements ISelectionListener
{
    /**
     * Keeps only named units, so unnamed blocks disappear. The single static instance lets
     * removeFilter take off exactly the object that addFilter put on.
     */
    private static final ViewerFilter anonymousBlockFilter = new ViewerFilter()
    {
        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element)
        {
            return element instanceof INamedUnit;
        }
    };

    /**
     * Hides item and cursor declarations and keeps every other element.
     */
    private static final ViewerFilter variablesFilter = new ViewerFilter()
    {
        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element)
        {
            return !(element instanceof ItemDeclaration || element instanceof CursorDeclaration);
        }
    };

    /**
     * The outer composite holding the toolbar, a separator line and the tree. getControl returns
     * it, so the workbench lays out all three together.
     */
    private Composite control;
    private OutlineLabelProvider labelProvider;
    private OutlineSorter sorter;

    @Override
    public void createControl(Composite parent)
    {
        control = new Composite(parent, SWT.FLAT);
        control.setLayout(LayoutFactory.createGridLayout(1, 0, 1, 0, 0));
        control.setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_BACKGROUND));

        ToolBar toolBar = new ToolBar(control, SWT.FLAT | SWT.HORIZONTAL | SWT.WRAP);
        toolBar.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

        Composite c = new Composite(control, SWT.FLAT);
        // Default width and a height of 1 pixel. With the shadow colour set below, this empty
        // composite draws a thin rule under the toolbar.
        GridData data = new GridData(SWT.DEFAULT, 1);
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        c.setLayoutData(data);
        c.setBackground(LayoutFactory.getColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

        c = new Composite(control, SWT.FLAT);
        c.setLayout(new FillLayout());
        c.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Creates the tree viewer inside the filling composite. It must run before getTreeViewer
        // is used below.
        super.createControl(c);

        labelProvider = new OutlineLabelProvider();
        sorter = new OutlineSorter();

        TreeViewer treeViewer = getTreeViewer();
        treeViewer.setContentProvider(new OutlineContentProvider());
        treeViewer.setLabelProvider(labelProvider);
        treeViewer.setSorter(sorter);
        // Tree selections go to the selectionChanged(SelectionChangedEvent) inherited from
        // ContentOutlinePage, which passes them on to the page's own listeners.
        treeViewer.addSelectionChangedListener(this);
        // Every new input from initOutline is shown fully expanded.
        treeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);

        ToolBarManager toolBarManager = new ToolBarManager(toolBar);
        toolBarManager.add(new ExpandAllAction());
        toolBarManager.add(new CollapseAllAction());
        toolBarManager.add(new Separator());
        toolBarManager.add(new HideAnonymousBlocksAction());
        toolBarManager.add(new HideVariablesAction());
        toolBarManager.add(new ShowParameterListAction());
        toolBarManager.add(new SortByNameAction());
        // Forces the toolbar widgets to be created for the actions added above.
        toolBarManager.update(true);
    }

    @Override
    public Control getControl()
    {
        return control;
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection)
    {
        IEditorPart activeEditor;
        if (part instanceof ContentOutline)
        {
            final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            activeEditor = page.getActiveEditor();
            final IWorkbenchPart activePart = page.getActivePart();
            if (activeEditor instanceof AbstractSqlEditor && !(activePart instanceof ContentOutline))
            {
                initOutline((AbstractSqlEditor) activeEditor);
            }
        }
        else
        {
            activeEditor = part.getSite().getPage().getActiveEditor();
            if (activeEditor instanceof AbstractSqlEditor)
            {
                initOutline((AbstractSqlEditor) activeEditor);
            }
        }
    }

    /**
     * Feeds the editor's parser to the tree and selects the unit under the caret, limited to
     * parent units, named units and statements. For example, with Hide variables on and the caret
     * in a variable declaration, that declaration is filtered out. The loop then moves to its
     * parent. If the parent starts at a different offset, the loop searches that offset again for
     * a block or named unit and selects the result.
     */
    private void initOutline(AbstractSqlEditor editor)
    {
        IPlSqlSourceViewer viewer = editor.getPlSqlSourceViewer();
        IPlSqlParser parser = viewer.getParser();
        TreeViewer treeViewer = getTreeViewer();
        // The content provider is set only in createControl, so nothing happens before the tree
        // exists.
        if (treeViewer.getContentProvider() != null)
        {
            treeViewer.setInput(parser);
            // The caret offset is read from the editor's selection, which is cast to a text
            // selection.
            TextSelection selection = (TextSelection) viewer.getSelectionProvider().getSelection();

            @SuppressWarnings("unchecked")
            IPlSqlUnit unit = parser.findUnit(new OffsetFilter(selection.getOffset(), new Class[] {IParentUnit.class, INamedUnit.class, SqlStatement.class}));
            while(unit != null && isFilteredUnit(unit))
            {
                IPlSqlUnit parent = unit.getParent();
                // Stopping when the parent starts at the same offset keeps the loop from searching
                // the same offset again. In that case unit becomes null and the selection is
                // cleared.
                unit = parent != null && parent.getOffset() != unit.getOffset() ? parent : null;
                if (unit != null)
                {
                    @SuppressWarnings("unchecked")
                    final IPlSqlUnit nextUnit = parser.findUnit(new OffsetFilter(unit.getOffset(), new Class[] {IPlSqlBlock.class, INamedUnit.class}));
                    unit = nextUnit;
                }
            }

            if (unit == null)
            {
                treeViewer.setSelection(StructuredSelection.EMPTY);
            }
            else
            {
                // The true flag scrolls the chosen unit into view.
                treeViewer.setSelection(new StructuredSelection(unit), true);
            }
        }
    }

    /**
     * When units always count as hidden. Any other unit counts as hidden if at least one installed
     * filter rejects it. The filters get null for the viewer and the parent, which works because
     * both filters here look only at the element.
     */
    private boolean isFilteredUnit(IPlSqlUnit unit)
    {
        if (unit instanceof When)
        {
            return true;
        }

        for(ViewerFilter filter : getTreeViewer().getFilters())
        {
            if (!filter.select(null, null, unit))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Registers this page as a post selection listener of the site's page.
     */
    public void init(IPageSite pageSite)
    {
        super.init(pageSite);
        // Post-selection events are used, so the outline follows the editor caret through this
        // listener.
        pageSite.getPage().addPostSelectionListener(this);
    }

    /**
     * Dispose of resources and remove listeners.
     */
    @Override
    public void dispose()
    {
        // The site or page may be missing, so each is checked before the listener is removed.
        final IPageSite pageSite = getSite();
        if (pageSite != null)
        {
            final IWorkbenchPage page = pageSite.getPage();
            if (page != null)
            {
                page.removePostSelectionListener(this);
            }
        }
        super.dispose();
    }

    /**
     * Expands the whole tree and reveals the selected element, if any.
     */
    private void reveal()
    {
        final TreeViewer treeViewer = getTreeViewer();
        // The selection is read before expandAll, then its first element is scrolled into view.
        // The filter and sort toggles call this after changing the tree.
        final IStructuredSelection selection = (IStructuredSelection) treeViewer.getSelection();
        treeViewer.expandAll();
        if (!selection.isEmpty())
        {
            treeViewer.reveal(selection.getFirstElement());
        }
    }

    /**
     * Expands every node with redraw off to avoid flicker. If nothing is selected and the tree has
     * items, the first item is selected so showSelection has a target. The finally block turns
     * redraw back on even if expansion throws.
     */
    private class ExpandAllAction extends ToadextAction
    {
        private ExpandAllAction()
        {
            super("expand-all", "Expand all", "Expand all");
        }

        @Override
        protected void execute()
            throws Exception
        {
            final TreeViewer treeViewer = getTreeViewer();
            final Tree tree = treeViewer.getTree();
            tree.setRedraw(false);
            try
            {
                treeViewer.expandAll();
                if (tree.getSelectionCount() == 0 && tree.getItemCount() > 0)
                {
                    tree.setSelection(tree.getItem(0));
                }
                tree.showSelection();
            }
            finally
            {
                tree.setRedraw(true);
            }
        }
    }

    /**
     * After collapsing, the first top-level item is always selected, replacing any earlier
     * selection that may now sit inside a collapsed branch. With an empty tree, only the collapse
     * happens.
     */
    private class CollapseAllAction extends ToadextAction
    {
        private CollapseAllAction()
        {
            super("collapse-all", "Collapse all", "Collapse all");
        }

        @Override
        protected void execute()
            throws Exception
        {
            final TreeViewer viewer = getTreeViewer();
            final Tree tree = viewer.getTree();
            tree.setRedraw(false);
            try
            {
                viewer.collapseAll();
                if (tree.getItemCount() > 0)
                {
                    tree.setSelection(tree.getItem(0));
                    tree.showSelection();
                }
            }
            finally
            {
                tree.setRedraw(true);
            }
        }
    }

    /**
     * The sorter object stays the same, so the viewer is refreshed by hand to re-sort by name or
     * restore the default order.
     */
    private class SortByNameAction extends AbstractToggleAction
    {
        private SortByNameAction()
        {
            super("sort", "Sort by name", "Sort by name");
        }

        @Override
        protected void execute()
            throws Exception
        {
            sorter.setSortByName(isChecked());
            getTreeViewer().refresh();
            reveal();
        }
    }

    /**
     * Adds or removes the shared anonymous-block filter according to the toggle state, then
     * re-expands and reveals the selection.
     */
    private class HideAnonymousBlocksAction extends AbstractToggleAction
    {
        private HideAnonymousBlocksAction()
        {
            super("hide-anonymous-block", "Hide anonymous blocks", "Hide anonymous blocks");
        }

        @Override
        protected void execute()
            throws Exception
        {
            if (isChecked()) {
                getTreeViewer().addFilter(anonymousBlockFilter);
            } else {
                getTreeViewer().removeFilter(anonymousBlockFilter);
            }
            reveal();
        }
    }

    /**
     * Same pattern as the anonymous-block toggle, but with the filter that hides item and cursor
     * declarations.
     */
    private class HideVariablesAction extends AbstractToggleAction
    {
        private HideVariablesAction()
        {
            super("hide-variables", "Hide variables", "Hide variables");
        }

        @Override
        protected void execute()
            throws Exception
        {
            if (isChecked()) {
                getTreeViewer().addFilter(variablesFilter);
            } else {
                getTreeViewer().removeFilter(variablesFilter);
            }
            reveal();
        }
    }

    /**
     * Only the labels change, so a refresh is enough and the expansion state is left alone.
     */
    private class ShowParameterListAction extends AbstractToggleAction
    {
        private ShowParameterListAction()
        {
            super("show-parameters", "Show parameter list", "Show parameter list");
        }

        @Override
        protected void execute()
            throws Exception
        {
            labelProvider.setShowParameterList(isChecked());
            getTreeViewer().refresh();
        }
    }
}
