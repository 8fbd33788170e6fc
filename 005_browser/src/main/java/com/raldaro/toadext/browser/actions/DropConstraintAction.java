/*
 * After confirmation, drops the selected constraints one at a time. Each successful drop removes
 * that constraint from its parent's constraint list.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.MConstraint;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlRunnable;

import java.util.List;

public class DropConstraintAction extends AbstractBrowserAction
{
    public DropConstraintAction()
    {
        super("drop", "Drop constraint", "Drop selected constraints");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MConstraint> list = getSelection(MConstraint.class);
        if(!list.isEmpty() && confirmDrop())
        {
            // Every drop runs through the user executor of the first constraint's connection.
            ISqlExecutor executor = list.get(0).getConnection().getUserSqlExecutor();
            for(MConstraint constraint : list)
            {
                // A failed drop does not stop the loop; that constraint stays in its parent's
                // list.
                boolean result = SqlRunnable.run(executor, MConstraint.drop(constraint));
                if(result)
                {
                    constraint.getParent().getConstraints().remove(constraint);
                }
            }
        }
    }
}
