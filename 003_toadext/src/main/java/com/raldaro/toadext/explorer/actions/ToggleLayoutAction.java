/*
 * Cycles the schema browser through its tree layouts and saves the layout index under "treeLayout"
 * in this delegate's settings. init(IViewPart) restores the saved index, or 0 when none is stored.
 * Each run moves the view to the next index, refreshes the tree and saves that index.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.explorer.SchemaBrowser;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class ToggleLayoutAction extends ToadextActionDelegate implements IViewActionDelegate {
    private SchemaBrowser view;
    
    @Override
    public void init(IViewPart view) {
        this.view = (SchemaBrowser) view;
        IDialogSettings settings = getSettings();
        
        int index = 0; 
        
        if (settings.get("treeLayout") == null) {
            index = 0;
        } else {
            index = settings.getInt("treeLayout");
        }
        
        this.view.setViewerIndex(index);
    }
    
    @Override
    protected void doRun(IAction action) throws Exception {
		// The check mark is cleared on each run, so the menu item never stays checked.
		action.setChecked(false);
		final int index = view.incrementIndex();

		view.getTreeViewer().refresh();
		view.setFocus();

		IDialogSettings settings = getSettings();
		// The saved index is the value returned by incrementIndex, so the next init restores the
		// layout shown now.
		settings.put("treeLayout", index);
	}
}
