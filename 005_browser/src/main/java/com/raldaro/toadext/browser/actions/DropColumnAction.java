/*
 * After confirmation, drops all selected columns from one selected table in a single SQL run. On
 * success it refreshes the table while the column list's events are switched off.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.MTable;
import com.raldaro.toadext.sql.SqlRunnable;

import java.util.List;

public class DropColumnAction extends AbstractBrowserAction
{
    public DropColumnAction()
    {
        super("drop", "Drop column", "Drop selected columns");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MColumn> list = getSelection(MColumn.class);
        // Confirmation is asked only when at least one column is selected.
        if(!list.isEmpty() && confirmDrop())
        {
            // The table comes from a separate selection query, so a table must be selected as
            // well; get(0) throws otherwise.
            IMTable table = getSelection(IMTable.class).get(0);
            // One run covers all columns; the refresh happens only when the run reports success.
            boolean result = SqlRunnable.run(table.getConnection().getUserSqlExecutor(), MTable.dropColumns(table, list));
            if(result)
            {
                try
                {
                    // Column events stay off during the refresh, and finally turns them back on
                    // even if the refresh throws.
                    table.getColumns().setFireEvents(false);
                    table.refresh();
                }
                finally
                {
                    table.getColumns().setFireEvents(true);
                }
            }
        }
    }
}
