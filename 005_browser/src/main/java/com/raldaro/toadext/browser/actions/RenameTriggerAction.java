package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.MTrigger;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;

import java.util.List;

import org.eclipse.jface.window.Window;

public class RenameTriggerAction extends AbstractBrowserAction implements IRenameAction
{
    MTrigger trigger;
    
    public RenameTriggerAction()
    {
        super("rename", "Rename trigger", "Rename selected trigger");
    }
    
    public SqlScript rename(String newName)
    {
        return trigger.getRenameScript(newName);
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MTrigger> list = getSelection(MTrigger.class);
        if(!list.isEmpty())
        {
            trigger = list.get(0);
            RenameDialog dialog = new RenameDialog(getShell(), trigger, this);
            dialog.open();
            if(dialog.getReturnCode() != Window.CANCEL)
            {
                renameTo(dialog.getNewName());
            }
        }
    }
    
    void renameTo(String newName)
    {
        if(SqlRunnable.run(trigger.getConnection().getUserSqlExecutor(), rename(newName)))
        {
            trigger.setName(newName);
            trigger.refresh();
        }
    }
}
