/*
 * Hosts several detail viewers as tabs of a StackTabFolder and drives them all from one IStoredDBO
 * input. setInput moves the model listener onto the new object and refreshes the tab in view. A
 * model change schedules another refresh on the UI thread, and switching tabs pushes the current
 * input into the newly shown viewer. Selection events from each tab are fired again as this
 * viewer's own, post-selection events fan out to listeners kept here, and outline selections first
 * choose the tab. The navigation context comes from whichever tab provider last reported one.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.navigation.IDBONavigationContext;
import com.raldaro.toadext.browser.navigation.IDBONavigationContextListener;
import com.raldaro.toadext.browser.navigation.IDBONavigationContextProvider;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelAdapter;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.IStoredDBO;
import com.raldaro.toadext.ui.clipboard.IClipboardSelection;
import com.raldaro.toadext.ui.controls.StackTabFolder;
import com.raldaro.toadext.ui.util.LayoutFactory;
import com.raldaro.toadext.util.ListenerList;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public abstract class AbstractObjectViewer extends Viewer implements IPostSelectionProvider
{
    private final Composite control;

    private final StackTabFolder tab;

    /**
     * Current input, null until the first setInput; while it is set, it holds the model listener
     * below.
     */
    private IStoredDBO dbo = null;

    /**
     * Set by setContext or by any tab that provides navigation contexts; the last writer wins.
     */
    private IDBONavigationContext locationContext;

    /**
     * The refresh is posted with asyncExec, so it runs later on the UI thread whichever thread
     * fired the change.
     */
    private final IModelListener<AbstractDBO> listener = new ModelAdapter<AbstractDBO>()
    {
        public void modelChanged(AbstractDBO dbo, ModelProperty modelProperty)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    refresh();
                }
            };
            control.getDisplay().asyncExec(runnable);
        }

    };

    /**
     * Fires selection events from any tab again as this viewer's own, so callers register once
     * here instead of on each tab.
     */
    private final ISelectionChangedListener selectionListener = new ISelectionChangedListener()
    {
        @Override
        public void selectionChanged(final SelectionChangedEvent event)
        {
            fireSelectionChanged(event);
        }
    };

    private final ListenerList<ISelectionChangedListener> postSelectionListeners = new ListenerList<ISelectionChangedListener>();
    /**
     * One shared listener passes each post-selection event on to every listener added through
     * addPostSelectionChangedListener.
     */
    private final ISelectionChangedListener postSelectionListener = new ISelectionChangedListener()
    {
        @Override
        public void selectionChanged(SelectionChangedEvent event)
        {
            for (Iterator<ISelectionChangedListener> iterator = postSelectionListeners.iterator(); iterator.hasNext();)
            {
                ISelectionChangedListener listener = iterator.next();
                listener.selectionChanged(event);
            }
        }

    };

    public AbstractObjectViewer(Composite parent)
    {
        this.control = new Composite(parent, SWT.FLAT);
        this.control.setLayout(new FillLayout());

        this.tab = new StackTabFolder(control, SWT.TOP);

        tab.setBackground(LayoutFactory.getColor(SWT.COLOR_LIST_BACKGROUND));
        // The selected tab fades from list background to widget background over its full height
        // (the single 100 percent stop).
        tab.setSelectionBackground(new Color[] { LayoutFactory.getColor(SWT.COLOR_LIST_BACKGROUND),
        		LayoutFactory.getColor(SWT.COLOR_WIDGET_BACKGROUND) }, new int[] { 100 }, true);
        
        // refresh only updates the tab in view, so each tab switch hands the current input to the
        // newly shown viewer.
        tab.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(final SelectionEvent e)
            {
                try {
                	getCurrentView().refresh(getInput());

                	// If the toolbar holds focus, focus moves into the content area.
                	if (getCurrentView().getToolbarManager().getControl().isFocusControl()){
                		getCurrentView().setFocus();
                	}
				} catch (IllegalArgumentException e2) {
					e2.printStackTrace();
				}
            }
        });

        // On disposal the listener is detached from the input, so the model no longer calls into
        // the disposed viewer.
        this.control.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				control.removeDisposeListener(this);
				if (dbo != null)
					dbo.removeListener(listener);
			}
		});
    }

    public Control getControl()
    {
        return control;
    }
    
    /**
     * getCurrentView and findTabItem read the viewer back from the tab's "viewer" data key.
     */
    public void addDetailView(final AbstractDetailViewer viewer)
    {
        final CTabItem item = tab.createTab(viewer.getTitle(), viewer, null);
        viewer.addSelectionChangedListener(selectionListener);
        viewer.addPostSelectionChangedListener(postSelectionListener);

        // Disposing the tab disposes the viewer's control and unhooks both listeners from it.
        item.addDisposeListener(new DisposeListener()
        {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                item.getControl().dispose();
                viewer.removeSelectionChangedListener(selectionListener);
                viewer.removePostSelectionChangedListener(postSelectionListener);
            }
        });
        // Tabs that provide navigation contexts overwrite locationContext each time their context
        // changes.
        if (viewer instanceof IDBONavigationContextProvider)
        {
        	IDBONavigationContextProvider navigationProvider = (IDBONavigationContextProvider) viewer;
        	navigationProvider.addNavigationContextListener(new IDBONavigationContextListener()
			{
				@Override
				public void contextChanged(IDBONavigationContext context)
				{
					locationContext = context;
				}
			});
        }
    }

    public final AbstractDetailViewer getCurrentView()
    {
        // Precondition: a tab must be selected, since the selected item is dereferenced directly.
        return (AbstractDetailViewer) tab.getSelection().getData("viewer");
    }

    public final StackTabFolder getTabFolder()
    {
        return tab;
    }

    /**
     * For an outline node, the tab is chosen from the node's own value if it is a tab item,
     * otherwise from its parent's value; a root node chooses none.
     */
    public void setSelection(final ISelection selection, final boolean reveal)
    {
        if (selection instanceof TreeSelection && !selection.isEmpty())
        {
            Object obj = ((TreeSelection) selection).getFirstElement();
            if (obj instanceof TreeNode)
            {
                TreeNode node = (TreeNode) obj;
                Object item = null;
                if (node.getValue() instanceof CTabItem)
                {
                    item = node.getValue();
                }
                else if (node.getParent() == null)
                {
                	item = null;
                }
                else
                {
                	item = node.getParent().getValue();
                }
                // CTabFolder.setSelection fires no event, so the selection event is sent by hand
                // to run the tab listener that loads the input into the new tab.
                if (item instanceof CTabItem && tab.getSelection() != item)
                {
                    Event event = new Event();
                    event.item = (CTabItem) item;
                    tab.setSelection((CTabItem) item);
                    tab.notifyListeners(SWT.Selection, event);
                }
            }
        }
        // The selection then goes to the tab in view, which may be the one just chosen.
        getCurrentView().setSelection(selection);
    }

    public ISelection getSelection()
    {
        // Selection is read from the tab viewers, not from this container.
        throw new UnsupportedOperationException(getClass().getName() + ".getSelection()");
    }

    public void setInput(Object input)
    {
        // Rejects null and any non-IStoredDBO input, so dbo is set from here on.
        if (!(input instanceof IStoredDBO))
        {
            throw new IllegalArgumentException("dbo must instance of IStoredDBO");
        }
        // The old model's listener is removed before the new one is added, so only one model
        // notifies this viewer.
        if (dbo != null)
        {
            dbo.removeListener(listener);
        }
        dbo = (IStoredDBO) input;
        if (dbo != null)
        {
            dbo.addListener(listener);
        }
        refresh();
    }

    public final IStoredDBO getInput()
    {
        return this.dbo;
    }

    public void refresh()
    {
        if (dbo != null)
        {
            getCurrentView().refresh(dbo);
        }
    }

    public IClipboardSelection getClipboardSelection()
    {
        return getCurrentView().getClipboardSelection();
    }

    /**
     * The default outline is a single node for the input; subclasses can return richer trees.
     */
    public TreeNode[] getOutlineNodes()
    {
        if (dbo != null)
        {
            return new TreeNode[] { new TreeNode(dbo) };
        }

        return new TreeNode[0];
    }

    /**
     * Builds one child node per element under the given parent, then sorts them by name; elements
     * named B, A, C come out as A, B, C.
     */
    protected TreeNode[] convertCollectionToNodes(TreeNode parent, IModelCollection<? extends INamedModel> list)
    {
        TreeNode[] result = new TreeNode[list.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = new TreeNode(list.get(i));
            result[i].setParent(parent);
        }
        Arrays.sort(result, NAMED_MODEL_COMPARATOR);
        return result;
    }

    /**
     * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private static final Comparator<TreeNode> NAMED_MODEL_COMPARATOR = new Comparator<TreeNode>()
    {
        @Override
        public int compare(TreeNode o1, TreeNode o2)
        {
            INamedModel on1 = (INamedModel) o1.getValue();
            INamedModel on2 = (INamedModel) o2.getValue();
            return on1.getName().compareTo(on2.getName());
        }
    };

    /**
     * Compares the exact class of each tab's viewer, not subclasses, and throws
     * IllegalStateException when no tab matches.
     */
    protected CTabItem findTabItem(Class<? extends AbstractDetailViewer> viewerClass)
    {
        for (CTabItem item : ((CTabFolder) getTabFolder()).getItems())
        {
            if (item.getData("viewer").getClass() == viewerClass)
            {
                return item;
            }
        }
        throw new IllegalStateException("TabItem for viewer "
                + viewerClass + " not found.");
    }

    public final IDBONavigationContext getContext()
    {
        return locationContext;
    }

    public final void setContext(IDBONavigationContext context)
    {
        locationContext = context;
    }


	@Override
	public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
		postSelectionListeners.add(listener);
		
	}

	@Override
	public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
		postSelectionListeners.remove(listener);
		
	}
}
