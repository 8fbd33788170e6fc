/*
 * Removes the selected entries from the SQL history: selectionChanged enables the action only when
 * the selection holds at least one SqlHistoryItem, and doRun gives the service a filter built from
 * the selection's list.
 */
package com.raldaro.toadext.history.actions;

import com.raldaro.toadext.history.SqlHistoryItem;
import com.raldaro.toadext.history.services.ISqlHistoryService;
import com.raldaro.toadext.util.IFilter;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class RemoveHistoryItemAction extends AbstractSqlHistoryAction
{

    private IStructuredSelection selection;

    protected void doRun(IAction action) throws Exception
    {
        ISqlHistoryService sqlHistoryService = getSqlHistoryService();
        // The selection is read as a list when the action runs; elements that are not history
        // items do no harm, because the filter is only asked about stored items.
        List<?> selectedItems = selection.toList();

        sqlHistoryService.removeItems(new ItemFilter(selectedItems));
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
        this.selection = (IStructuredSelection) selection;

        for (Object object : this.selection)
        {
            if (object instanceof SqlHistoryItem)
            {
                action.setEnabled(true);
                return;
            }
        }

        action.setEnabled(false);
    }

    static final class ItemFilter implements IFilter<SqlHistoryItem>
    {

        private final List<?> selectedItems;

        private ItemFilter(List<?> selectedItems)
        {
            this.selectedItems = selectedItems;
        }

        public boolean matches(SqlHistoryItem item)
        {
            // An item is removed when the list's contains finds an element equal to it.
            return selectedItems.contains(item);
        }
    }
}
