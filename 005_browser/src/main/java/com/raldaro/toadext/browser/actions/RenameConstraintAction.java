package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.MConstraint;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;

import java.util.List;

import org.eclipse.jface.window.Window;

public class RenameConstraintAction extends AbstractBrowserAction implements IRenameAction
{
    MConstraint constraint;
    
    public RenameConstraintAction()
    {
        super("rename", "Rename constraint", "Rename selected constraint");
    }
    
    public SqlScript rename(String newName)
    {
        return MConstraint.rename(constraint, newName);
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MConstraint> list = getSelection(MConstraint.class);
        if(!list.isEmpty())
        {
            constraint = list.get(0);
            RenameDialog dialog = new RenameDialog(getShell(), constraint, this);
            dialog.open();
            if(dialog.getReturnCode() != Window.CANCEL)
            {
                renameTo(dialog.getNewName());
            }
        }
    }
    
    void renameTo(String newName)
    {
        if(SqlRunnable.run(constraint.getConnection().getUserSqlExecutor(), rename(newName)))
        {
            constraint.getParent().refresh();
        }
    }
}
