/*
 * Base for a detail pane inside a tab. It builds a composite with a head row, a one-pixel shadow
 * line and a content area that subclasses fill; the head row holds a toolbar and an extension
 * area. Subclasses add toolbar buttons through addAction and addSeparator and supply getTitle and
 * getClipboardSelection. They may also return an inner viewer from getViewer, which setSelection
 * and getSelection then forward to. A refresh clears the input, sets it again with redraw
 * suspended, and then lets subclasses update the toolbar. Post-selection listeners are accepted
 * but never stored.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IStoredDBO;
import com.raldaro.toadext.models.NamedModel;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.util.LayoutFactory;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;

public abstract class AbstractDetailViewer extends Viewer implements IAdaptable, IPostSelectionProvider
{
    private static final Logger logger = Logger.getLogger(AbstractDetailViewer.class);

    private final Composite composite;

    /**
     * Area to the right of the toolbar in the head row where subclasses can place extra controls;
     * it starts with a zero-size layout hint.
     */
    private final Composite toolbarExtend;

    private final ToolBarManager toolBarManager;

    private final Composite content;

    /**
     * Shows the refresh button and attaches no data to the outer composite.
     */
    public AbstractDetailViewer(Composite parent)
    {
        this(parent, true, null);

        logger.info("loading viewer " + getClass().getName());
    }

    /**
     * The data value is stored on the outer composite and is read back by getData.
     */
    public AbstractDetailViewer(Composite parent, boolean showRefresh, Object data)
    {
        this.composite = new Composite(parent, SWT.FLAT);
        this.composite.setLayout(LayoutFactory.createGridLayout(1, 0, 0, 0, 0));
        this.composite.setData(data);

        Composite head = new Composite(composite, SWT.FLAT);
        head.setLayout(LayoutFactory.createGridLayout(2, 0, 0, 0, 0));
        // The head starts with a zero-size hint; addAction widens it to fill the width when a
        // button is added, so a viewer built without refresh and given no actions shows no bar.
        head.setLayoutData(new GridData(0, 0));

        ToolBar toolBar = new ToolBar(head, SWT.HORIZONTAL | SWT.FLAT | SWT.WRAP);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        toolBarManager = new ToolBarManager(toolBar);

        toolbarExtend = new Composite(head, SWT.FLAT);
        toolbarExtend.setLayout(new FillLayout());
        toolbarExtend.setLayoutData(new GridData(0, 0));

        if (showRefresh)
        {
            addAction(new RefreshAction());
            addSeparator();
        }

        // The line between head and content is a composite one pixel high, painted with the shadow
        // color.
        GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false);
        gd.heightHint = 1;
        Composite separator = new Composite(composite, SWT.FLAT);
        separator.setLayoutData(gd);
        // Display.getCurrent returns null off the UI thread, so the constructor must run on it.
        separator.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));

        // The content area takes all remaining space; subclasses set its layout.
        content = new Composite(composite, SWT.FLAT);
        content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    protected final Composite getToolbarExtend()
    {
        return toolbarExtend;
    }

    protected Object getData()
    {
        return composite.getData();
    }

    @Override
    public Control getControl()
    {
        return composite;
    }

    public Composite getContentArea()
    {
        return content;
    }

    public boolean setFocus()
    {
        return content.setFocus();
    }

    protected final void addAction(IAction action)
    {
        // Each call sets the head's layout data to fill horizontally, and update(true) rebuilds
        // the toolbar items at once.
        toolBarManager.getControl().getParent().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        toolBarManager.add(action);
        toolBarManager.update(true);
    }

    protected final void addSeparator()
    {
        if (toolBarManager != null)
        {
            toolBarManager.add(new Separator());
            toolBarManager.update(true);
        }
    }

    protected ToolBarManager getToolbarManager()
    {
        return toolBarManager;
    }

    /**
     * Removes every item, then restores the refresh button and its separator, even for a viewer
     * built with showRefresh false.
     */
    protected void clearToolbar()
    {
        toolBarManager.removeAll();
        addAction(new RefreshAction());
        addSeparator();
    }

    @Override
    public void refresh()
    {
        // Clearing the input first makes setInput run its empty path, so the same object is loaded
        // again from scratch rather than seen as unchanged.
        IStoredDBO _dbo = (IStoredDBO) getInput();
        setInput(null);
        refresh(_dbo);

        updateToolBar();
    }

    public final void refresh(IStoredDBO dbo)
    {
        // Redraw stays off while the input is applied and is restored in finally even if setInput
        // throws, so the control never stays frozen.
        getControl().setRedraw(false);
        try
        {
            setInput(dbo);
        }
        finally
        {
            getControl().setRedraw(true);
        }

    }

    /**
     * Hook called after refresh(); empty by default.
     */
    protected void updateToolBar()
    {
    }

    public abstract String getTitle();

    /**
     * AbstractObjectViewer registers a post-selection listener on each tab, but this base never
     * calls it.
     */
    @Override
    public void addPostSelectionChangedListener(final ISelectionChangedListener listener)
    {
        // do nothing
    }

    @Override
    public void removePostSelectionChangedListener(final ISelectionChangedListener listener)
    {
        // do nothing
    }

    /**
     * Subclasses return their inner viewer here; with null, setSelection does nothing and
     * getSelection returns null.
     */
    protected Viewer getViewer()
    {
        return null;
    }

    @Override
    public void setSelection(final ISelection selection, boolean reveal)
    {
        Viewer viewer = getViewer();
        if (viewer == null)
        {
            return;
        }

        // A non-empty tree selection is unwrapped: only a TreeNode whose value is a NamedModel is
        // forwarded, as a new structured selection, and any other tree selection is dropped.
        if (selection instanceof TreeSelection && !selection.isEmpty())
        {
            Object obj = ((TreeSelection) selection).getFirstElement();
            if (obj instanceof TreeNode)
            {
                Object value = ((TreeNode) obj).getValue();
                if (value instanceof NamedModel)
                {
                    // A StructuredViewer is asked to reveal the element regardless of the reveal
                    // argument; other viewers use the one-argument form.
                    if (viewer instanceof StructuredViewer)
                    {
                        viewer.setSelection(new StructuredSelection(value), true);
                    }
                    else
                    {
                        viewer.setSelection(new StructuredSelection(value));
                    }
                }
            }
        }
        else
        {
            // Any other selection, including an empty tree selection, reaches the inner viewer
            // unchanged.
            viewer.setSelection(selection, reveal);
        }
    }

    @Override
    public ISelection getSelection()
    {
        Viewer viewer = getViewer();
        if (viewer == null)
        {
            return null;
        }

        IStructuredSelection structuredSelection = (IStructuredSelection) viewer.getSelection();

        // The result always has two elements: the first element selected in the inner viewer, or
        // an empty string placeholder when nothing is selected, followed by the current input;
        // selecting X while the input is D gives [X, D].
        Object object1 = structuredSelection.isEmpty() ? "" : structuredSelection.getFirstElement();
        Object object2 = getInput();
        return new StructuredSelection(new Object[] { object1, object2 });
    }

    public abstract IClipboardSelection getClipboardSelection();

    @Override
    public Object getAdapter(final Class adapter)
    {
        return null;
    }

    /**
     * Toolbar button that asks the input model to reload itself. The viewer is redrawn only if the
     * model then reports a change, through the listener AbstractObjectViewer keeps on it.
     */
    private class RefreshAction extends ToadextAction
    {
        RefreshAction()
        {
            super("refresh", "Refresh", "Refresh");
        }

        @Override
        protected void execute()
        {
            getControl().setRedraw(false);
            try
            {
                IStoredDBO dbo = (IStoredDBO) getInput();
                dbo.refresh();
            }
            finally
            {
                getControl().setRedraw(true);
            }
        }
    }


}
