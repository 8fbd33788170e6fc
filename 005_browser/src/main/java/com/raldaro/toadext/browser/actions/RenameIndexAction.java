package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.MIndex;
import com.raldaro.toadext.models.MIndexColumn;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;

import java.util.List;

import org.eclipse.jface.window.Window;

public class RenameIndexAction extends AbstractBrowserAction implements IRenameAction
{
    MIndex index;
    
    public RenameIndexAction()
    {
        super("rename", "Rename index", "Rename selected index");
    }
    
    public SqlScript rename(String newName)
    {
        return MIndex.rename(index, newName);
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MIndexColumn> list = getSelection(MIndexColumn.class);
        if(!list.isEmpty())
        {
            index = list.get(0).getParent();
            RenameDialog dialog = new RenameDialog(getShell(), index, this);
            dialog.open();
            if(dialog.getReturnCode() != Window.CANCEL)
            {
                renameTo(dialog.getNewName());
            }
        }
    }
    
    void renameTo(String newName)
    {
        if(SqlRunnable.run(index.getConnection().getUserSqlExecutor(), rename(newName)))
        {
            index.getParent().refresh();
        }
    }
}
