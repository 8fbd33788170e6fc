/*
 * Expands the whole schema browser tree, then selects the first top-level item and scrolls to it.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.explorer.SchemaBrowser;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class ExpandAllAction extends ToadextActionDelegate implements IViewActionDelegate {
    private SchemaBrowser browser;

    @Override
    protected void doRun(IAction action) throws Exception {
        TreeViewer treeViewer = browser.getTreeViewer();
        Tree tree = treeViewer.getTree();
        
        // Redraw is off while expandAll creates every item, so the tree repaints once at the end.
        // The finally block turns redraw back on even if expansion throws, so the tree is not left
        // frozen.
        tree.setRedraw(false);
        try {
            treeViewer.expandAll();
            // Guard for an empty tree, where getItem(0) has no item to return.
            if (tree.getItemCount() > 0) {
                tree.setSelection(tree.getItem(0));
                tree.showSelection();
            }
        } finally {
            tree.setRedraw(true);
        }
    }
    
    @Override
    public void init(IViewPart view) {
        this.browser = (SchemaBrowser) view;
    }
}
