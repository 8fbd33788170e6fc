/*
 * Toggle action that shows only pinned history entries: when checked it adds a shared filter to
 * the view's tree viewer, and when unchecked it removes that same filter instance.
 */
package com.raldaro.toadext.history.actions;

import com.raldaro.toadext.history.SqlHistoryItem;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class HideUnpinnedHistoryItemsAction extends ToadextActionDelegate implements IViewActionDelegate
{

    /**
     * One static instance, so removeFilter finds the exact object that addFilter added; it hides
     * only SqlHistoryItem elements that are not pinned and lets every other element through.
     */
    static final ViewerFilter unpinnedItemsFilter = new ViewerFilter()
    {

        public boolean select(Viewer viewer, Object parentElement, Object element)
        {
            if ((element instanceof SqlHistoryItem) && !((SqlHistoryItem) element).isPinned())
            {
                return false;
            }
            return true;
        }
    };

    private IViewPart view;

    public void init(IViewPart view)
    {
        this.view = view;
    }

    protected void doRun(IAction action) throws Exception
    {
        // Assumes the view registered its TreeViewer as the site's selection provider; otherwise
        // this cast fails.
        TreeViewer viewer = (TreeViewer) view.getSite().getSelectionProvider();

        if (action.isChecked())
        {
            viewer.addFilter(unpinnedItemsFilter);
        }
        else
        {
            viewer.removeFilter(unpinnedItemsFilter);
        }
    }
}
