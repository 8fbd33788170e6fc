package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.MTable;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;

import java.util.List;

import org.eclipse.jface.window.Window;

public class RenameColumnAction extends AbstractBrowserAction implements IRenameAction
{
    IMTable table;
    MColumn column;
    
    public RenameColumnAction()
    {
        super("rename", "Rename column", "Rename selected column");
    }
    
    public SqlScript rename(String newName)
    {
        return MTable.renameColumn(table, column, newName);
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MColumn> list = getSelection(MColumn.class);
        if(!list.isEmpty())
        {
            column = list.get(0);
            table = getSelection(IMTable.class).get(0);
            RenameDialog dialog = new RenameDialog(getShell(), column, this);
            dialog.open();
            if(dialog.getReturnCode() != Window.CANCEL)
            {
                renameTo(dialog.getNewName());
            }
        }
    }
    
    void renameTo(String newName)
    {
        if(SqlRunnable.run(table.getConnection().getUserSqlExecutor(), rename(newName)))
        {
            table.refresh();
        }
    }
}
