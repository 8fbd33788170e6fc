/*
 * Pins or unpins the selected history items through the history service: selectionChanged picks
 * the direction and enables the action, and doRun applies it to every SqlHistoryItem in the
 * selection.
 */
package com.raldaro.toadext.history.actions;

import com.raldaro.toadext.history.SqlHistoryItem;
import com.raldaro.toadext.history.services.ISqlHistoryService;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class PinHistoryItemAction extends AbstractSqlHistoryAction
{

    private IStructuredSelection selection;
    private boolean pin;

    protected void doRun(IAction action) throws Exception
    {
        ISqlHistoryService service = getSqlHistoryService();

        for (Object object : selection)
        {
            if (object instanceof SqlHistoryItem)
            {
                service.pinItem((SqlHistoryItem) object, pin);
            }
        }

        // Flipped so that a second run with no new selection reverses the first.
        pin = !pin;
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        this.selection = (IStructuredSelection) selection;

        for (Object object : this.selection)
        {
            if (object instanceof SqlHistoryItem)
            {
                // The first history item in the selection decides the direction: if it is pinned,
                // the run unpins every selected item, otherwise it pins them.
                pin = !((SqlHistoryItem) object).isPinned();
                action.setEnabled(true);
                return;
            }
        }

        action.setEnabled(false);
    }
}
