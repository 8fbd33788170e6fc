/*
 * Fetches a table's row from ALL_TABLES through the connection's SQL executor so that the stats
 * base class can show it.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

import org.eclipse.swt.widgets.Composite;

public class TableStatsViewer extends AbstractStatsViewer<IMTable>
{
    /**
     * The two bind values are the owner (schema) name and then the table name, in that order.
     */
    private static final String STATS = "SELECT * FROM ALL_TABLES WHERE OWNER=? AND TABLE_NAME=?"; 

    public TableStatsViewer(Composite parent)
    {
        super(parent);
    }
    
    @Override
    protected IDataset createDataset(IMTable model)
    {
        Object bind[] = new Object[]{model.getSchema().getName(), model.getName()};
        return SqlRunnable.fetch(model.getConnection().getSqlExecutor(), new SqlCommand(STATS, bind));
    }

}
