/*
 * Keeps an outline tree in step with the detail browser. Selection events from the browser, its
 * source viewers and this page's own tree are buffered, then replayed on the UI thread 200 ms
 * after the first one arrives. When the browser selects a different object, the tree input is
 * rebuilt from the current detail viewer's outline nodes. If that object is an IModel, a listener
 * is attached that rebuilds the tree after model events. A caret move in a PlSqlSourceViewer is
 * mapped to the parsed unit at that offset, and that unit is selected in the tree. lastDBO and
 * modelListener work as a pair: the listener must be removed from the old lastDBO before lastDBO
 * is replaced.
 */
package com.raldaro.toadext.browser;

import com.raldaro.toadext.browser.viewer.AbstractObjectViewer;
import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.filter.OffsetFilter;
import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.events.IModelListener;
import com.raldaro.toadext.model.events.ModelEvent;
import com.raldaro.toadext.models.MIndexColumn;
import com.raldaro.toadext.models.NamedModel;
import com.raldaro.toadext.plsqlviewer.PlSqlSourceViewer;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.util.PartAdapter;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

class DetailBrowserOutlinePage extends ContentOutlinePage
{
    /**
     * First element of the browser's last structured selection. It is compared by identity to
     * decide whether to rebuild the tree, and it is the object that modelListener is attached to.
     */
    private Object lastDBO;
    private final DetailBrowser browser;
    
    /**
     * The page registers with the browser at once. The part listener removes that registration,
     * and then itself, when the browser part closes; dispose also removes the selection listener.
     */
    public DetailBrowserOutlinePage(DetailBrowser detailBrowser)
    {
        this.browser = detailBrowser;
        IWorkbenchPage page = detailBrowser.getSite().getPage();
        detailBrowser.addSelectionChangedListener(this);
        page.addPartListener(new PartAdapter() {
            @Override
            public void partClosed(IWorkbenchPart part)
            {
                // Identity check, so closing any other part is ignored.
                if(part == detailBrowser)
                {
                    detailBrowser.removeSelectionChangedListener(DetailBrowserOutlinePage.this);
                    page.removePartListener(this);
                }
            }
        });
    }
    
    @Override
    public void createControl(Composite parent)
    {
        super.createControl(parent);
        // With TreeNodeContentProvider the input must be a TreeNode array, and every element seen
        // by the label provider is a TreeNode.
        getTreeViewer().setContentProvider(new TreeNodeContentProvider());
        getTreeViewer().setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element)
            {
                Object object = ((TreeNode)element).getValue();
                
                // The first matching type wins; a value of any other type gets an empty label.
                if(object instanceof NamedModel)
                {
                    return ((NamedModel)object).getName();
                }
                if(object instanceof CTabItem)
                {
                    return ((CTabItem)object).getText();
                }
                if(object instanceof INamedUnit)
                {
                    return Str.mask(((INamedUnit)object).getName(), Str.MASK_TO_LOWERCASE);
                }
                if(object instanceof IPlSqlBlock)
                {
                    return "<anonymous block>";
                }
                
                return "";
            }
            
            /*
             * (non-Javadoc)
             * @see
             * org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
             */
            @Override
            public Image getImage(Object element)
            {
                Object value = ((TreeNode)element).getValue();
                // Tab items get a fixed folder icon; all other values are given to
                // IconFactory.get.
                if(value instanceof CTabItem)
                {
                    return IconFactory.getImage("folder");
                }
                return IconFactory.get(value);
            }
        });
        // Every new input appears fully expanded.
        getTreeViewer().setAutoExpandLevel(TreeViewer.ALL_LEVELS);
    }
    
    @Override
    public void dispose()
    {
        // The page detaches from the browser first, and then detaches the model listener from
        // lastDBO.
        browser.removeSelectionChangedListener(this);
        super.dispose();
        unregisterModelListener();
    }
    
    /**
     * Shared by selectionChanged and eventScheduler, and guarded by its own monitor.
     */
    private final List<SelectionChangedEvent> bufferedEvents = new ArrayList<SelectionChangedEvent>();
    
    @Override
    public void selectionChanged(SelectionChangedEvent event)
    {
        synchronized (bufferedEvents)
        {
            Control control = getControl();
            // the first buffered event schedules processing of all events after a short delay
            if(bufferedEvents.isEmpty() && control != null)
            {
                // timerExec runs eventScheduler on the UI thread after 200 ms. Events arriving
                // meanwhile find the list non-empty and just join it. For example, three events
                // within 150 ms give one timer run that handles all three in order.
                control.getDisplay().timerExec(200, eventScheduler);
            }
            bufferedEvents.add(event);
        }
    }
    
    /**
     * Processes all buffered selection events
     */
    private final Runnable eventScheduler = new Runnable() {
        /*
         * (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            synchronized (bufferedEvents)
            {
                // Iterating a copy lets performSelectionChanged add events to the list without a
                // ConcurrentModificationException. Events added that way are removed by the clear
                // below without being processed.
                SelectionChangedEvent[] events = bufferedEvents.toArray(new SelectionChangedEvent[bufferedEvents.size()]);
                for(SelectionChangedEvent event : events)
                {
                    performSelectionChanged(event);
                }
                bufferedEvents.clear();
            }
        }
    };
    
    /**
     * Actually do something Finds the right object to display
     * 
     * @param event
     */
    private void performSelectionChanged(SelectionChangedEvent event)
    {
        ISelection selection = event.getSelection();
        final TreeViewer treeViewer = getTreeViewer();
        
        // Before createControl there is no viewer, so the event is dropped.
        if(treeViewer != null)
        {
            if(event.getSource() instanceof PlSqlSourceViewer && selection instanceof ITextSelection)
            {
                // Only the caret offset is used; the selection length is ignored.
                int offset = ((ITextSelection)selection).getOffset();
                PlSqlSourceViewer source = (PlSqlSourceViewer)event.getSource();
                IPlSqlParser parser = source.getParser();
                IPlSqlUnit found = findSelectedUnit(parser, offset);
                StructuredSelection selection2;
                // The found unit is wrapped in a fresh TreeNode. JFace TreeNode equality compares
                // the wrapped values, so this wrapper matches the tree's existing node for the
                // same unit. No unit at the offset clears the tree selection.
                selection2 = found == null ? StructuredSelection.EMPTY : new StructuredSelection(new TreeNode(found));
                
                // Skipping an equal selection avoids firing another selection event and scrolling
                // again.
                if(!selection2.equals(treeViewer.getSelection()))
                {
                    treeViewer.setSelection(selection2, true);
                }
            }
            
            if(event.getSource() instanceof DetailBrowser)
            {
                if(selection instanceof StructuredSelection)
                {
                    Object object = ((StructuredSelection)selection).getFirstElement();
                    // Reselecting the same object keeps the current tree and its listener.
                    if(object != lastDBO)
                    {
                        final AbstractObjectViewer detailViewer = ((DetailBrowser)event.getSource()).getCurrentDetailViewer();
                        // With no detail viewer the tree gets an empty input.
                        final TreeNode[] treeNodes = detailViewer == null ? new TreeNode[0] : detailViewer.getOutlineNodes();
                        // Must run before lastDBO is reassigned, because unregisterModelListener
                        // finds the old object through lastDBO.
                        unregisterModelListener();
                        treeViewer.setInput(treeNodes);
                        lastDBO = object;
                        // Runs after lastDBO is set, so the listener is attached to the newly
                        // selected object.
                        registerModelListener(treeViewer, detailViewer);
                        Tree tree = treeViewer.getTree();
                        // Selects the first top-level item when the new input has any; an empty
                        // input leaves no selection.
                        if(tree.getItemCount() > 0)
                        {
                            tree.setSelection(tree.getItem(0));
                        }
                    }
                }
                else if(selection instanceof DetailBrowser.OutlineSelection)
                {
                    TreeNode node = ((DetailBrowser.OutlineSelection)selection).getNode();
                    // A node without a value ends the whole method, including the tree-source
                    // check below.
                    if(node.getValue() == null)
                    {
                        return;
                    }
                    
                    if(node.getValue() instanceof MIndexColumn)
                    {
                        // An index column is shown through its parent index, so selecting a column
                        // highlights the index node.
                        node = new TreeNode(((MIndexColumn)node.getValue()).getParent());
                    }
                    StructuredSelection selection2 = new StructuredSelection(node);
                    
                    // The node is refreshed before it is selected, so its label and children
                    // reflect the model.
                    treeViewer.refresh(node);
                    if(!selection2.equals(treeViewer.getSelection()))
                    {
                        treeViewer.setSelection(selection2);
                    }
                }
            }
            
            // For events from this page's own tree, the selection is applied and then passed to
            // ContentOutlinePage, which notifies the page's own listeners.
            if(selection instanceof TreeSelection && event.getSource() == treeViewer)
            {
                treeViewer.setSelection(selection);
                super.selectionChanged(event);
            }
        }
    }
    
    /**
     * The listener currently attached to lastDBO; it is replaced on each registration.
     */
    private IModelListener<IModel> modelListener;
    
    /**
     * Only IModel objects get a listener. For any other object the old reference stays in the
     * field but is never used, because unregistering also checks lastDBO.
     */
    private void registerModelListener(final TreeViewer viewer, final AbstractObjectViewer detailViewer)
    {
        if(lastDBO instanceof IModel)
        {
            modelListener = new IModelListener<IModel>() {
                /*
                 * (non-Javadoc)
                 * @see
                 * com.raldaro.toadext.model.events.IModelListener#handleEvent(
                 * com.raldaro.toadext.model.events.ModelEvent)
                 */
                @Override
                public void handleEvent(ModelEvent<IModel> event)
                {
                    // asyncExec moves the rebuild onto the UI thread. The whole input is rebuilt
                    // from the detail viewer captured when the listener was registered.
                    Display.getDefault().asyncExec(new Runnable() {
                        public void run()
                        {
                            TreeNode[] treeNodes = detailViewer == null ? new TreeNode[0] : detailViewer.getOutlineNodes();
                            viewer.setInput(treeNodes);
                        }
                    });
                }
            };
            ((IModel)lastDBO).addListener(modelListener);
        }
    }
    
    private void unregisterModelListener()
    {
        if(lastDBO instanceof IModel)
        {
            ((IModel)lastDBO).removeListener(modelListener);
        }
    }
    
    /**
     * Return the currently selected unit
     * 
     * @param parser
     * @param offset
     * @return the unit at the given offset
     */
    private IPlSqlUnit findSelectedUnit(IPlSqlParser parser, int offset)
    {
        // Only IPlSqlBlock and INamedUnit units are matched at the offset. The caller turns a null
        // result into an empty selection.
        return parser.findUnit(new OffsetFilter(offset, new Class[] {IPlSqlBlock.class, INamedUnit.class}));
    }
    
    public DetailBrowser getDetailBrowser()
    {
        return browser;
    }
}
