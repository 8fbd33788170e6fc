/*
 * Lets the user analyze the selected tables. A selection change stores the IMTable list from
 * filterSelectionByClass and enables the action only when that list is not empty. A run opens an
 * AnalyzeDialog and schedules one AnalyzeTableJob over all stored tables.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.browser.dialogs.AnalyzeDialog;
import com.raldaro.toadext.jobs.AnalyzeTableJob;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;

public class AnalyzeTableAction extends ToadextActionDelegate {
    private List<IMTable> tables;
    
    @Override
    protected void doRun(IAction action) throws Exception {   
        // The dialog is bound to the first table's connection, so doRun needs a non-empty list.
        AnalyzeDialog dialog = new AnalyzeDialog(tables.get(0).getConnection(), "table", "Analyze Table");
        
        // Cancelling the dialog schedules no job.
        if (dialog.open() == Dialog.CANCEL) return;
        
        new AnalyzeTableJob(tables, dialog.getSource()).schedule();
    }
    
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        this.tables = filterSelectionByClass(selection, IMTable.class);
        action.setEnabled(!tables.isEmpty());
    }
}
