/*
 * Clears the whole SQL history by giving the service a filter that matches every item.
 */
package com.raldaro.toadext.history.actions;

import com.raldaro.toadext.history.SqlHistoryItem;
import com.raldaro.toadext.util.IFilter;

import org.eclipse.jface.action.IAction;

public class RemoveAllHistoryItemsAction extends AbstractSqlHistoryAction
{

    protected void doRun(IAction action) throws Exception
    {
        getSqlHistoryService().removeItems(new ItemFilter());
    }

    /**
     * Returns true for any item, so removeItems drops every entry, pinned ones included.
     */
    static final class ItemFilter implements IFilter<SqlHistoryItem>
    {

        public boolean matches(SqlHistoryItem item)
        {
            return true;
        }
    }
}
