/*
 * Truncates each selected table after the user confirms through confirmOnDrop, the same prompt
 * that DropAction uses. Statements run one table at a time on the first table's connection
 * executor.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MTable;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class TruncateTableAction extends ToadextActionDelegate {
    private List<IMTable> tables;
    
    @Override
    protected boolean doConfirm(IAction action) {
        return confirmOnDrop(action);
    }

    @Override
    protected void doRun(IAction action) throws Exception {
        // Reading the first table needs a non-empty list; the action is disabled for an empty
        // selection.
        ISqlExecutor sqlExecutor = tables.get(0).getConnection().getSqlExecutor();
        
        for (IMTable table : tables) {
            // Only a table whose truncate succeeds is refreshed. A false result skips that
            // refresh, and the loop moves on to the next table.
            if (SqlRunnable.run(sqlExecutor, MTable.truncate(table))) {
                table.refresh();
            }
        }
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        this.tables = filterSelectionByClass(selection, IMTable.class);
        action.setEnabled(!tables.isEmpty());
    }
}
