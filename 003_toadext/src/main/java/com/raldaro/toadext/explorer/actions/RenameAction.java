/*
 * Renames one database object. The action is enabled only when exactly one renameable object is
 * selected and it returns a non-null rename script. A run shows a RenameDialog, which gets this
 * action as its IRenameAction so it can call rename. After the user confirms, the script for the
 * new name runs on the connection's executor; if it succeeds, the object's name is updated and the
 * object is refreshed.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.browser.actions.IRenameAction;
import com.raldaro.toadext.browser.actions.RenameDialog;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IRenameable;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;

public class RenameAction extends ToadextActionDelegate implements IRenameAction {
    private IRenameable renameable;
    
    @Override
    public SqlScript rename(String name) {
        // Passes the name to the selected object. A null script is what selectionChanged treats as
        // "not renameable".
        return renameable.getRenameScript(name);
        
    }
    @Override
    protected void doRun(IAction action) throws Exception {
        ISqlExecutor sqlExecutor = renameable.getConnection().getSqlExecutor();
        RenameDialog dialog = new RenameDialog(getShell(), (AbstractDBO) renameable, this);
        dialog.open();
        
        // A cancelled dialog leaves the database and the model unchanged.
        if (dialog.getReturnCode() == Dialog.CANCEL) return;
        
        String newName = dialog.getNewName();

        // The local name changes only when SqlRunnable.run reports success, so a failed statement
        // leaves the model unchanged.
        if (SqlRunnable.run(sqlExecutor, rename(newName))) {
            renameable.setName(newName);
            renameable.refresh();
        }
    }
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        List<IRenameable> dbos = filterSelectionByClass(selection, IRenameable.class);
        
        // A placeholder name only tests whether a rename script exists; the script itself is
        // discarded.
        if  (dbos.size() != 1 || dbos.get(0).getRenameScript("dummy_name") == null) {
            action.setEnabled(false);
        } else {
            action.setEnabled(true);
            this.renameable = dbos.get(0);
        }
    }

    
    

}
