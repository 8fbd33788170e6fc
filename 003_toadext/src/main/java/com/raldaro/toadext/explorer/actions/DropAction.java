/*
 * Drops each selected stored object after the user confirms through confirmOnDrop. It then reloads
 * the current schema's invalid-object collection on the connection, so that list reflects the
 * drops.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.models.AbstractStoredDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class DropAction<T extends AbstractStoredDBO> extends ToadextActionDelegate {
    private List<T> dbos;

    @Override
    protected boolean doConfirm(IAction action) {
        return confirmOnDrop(action);
    }

    @Override
    protected void doRun(IAction action) throws Exception {
        // The connection and executor come from the first object, which needs a non-empty list;
        // the same executor is passed for every object.
        IMConnection connection = dbos.get(0).getConnection();
        ISqlExecutor sqlExecutor = connection.getUserSqlExecutor();
        
        for (T dbo : dbos) {
            doDrop(sqlExecutor, dbo);
        }
        
        connection.getCurrentSchema().getInvalidObjects().reload(true);
    }
    
    /**
     * Per-object hook that subclasses can override; the default ignores the executor and calls the
     * object's own drop.
     */
    protected void doDrop(ISqlExecutor executor, T dbo) {
        dbo.drop();
    }

    /**
     * The unchecked suppression covers assigning the AbstractStoredDBO-filtered list to List<T>.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        dbos = filterSelectionByClass(selection, AbstractStoredDBO.class);
        action.setEnabled(!dbos.isEmpty());
    }
}
