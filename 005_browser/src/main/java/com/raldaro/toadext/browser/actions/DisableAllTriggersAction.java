/*
 * Disables every trigger of one selected queryable object, in a background job with the enable
 * flag false.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.jobs.EnableTriggerJob;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.sql.SqlExecutionException;

import java.util.List;

public class DisableAllTriggersAction extends AbstractBrowserAction
{
    public DisableAllTriggersAction()
    {
        super("disable-all", "Disable all triggers", "Disable all triggers");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute() throws SqlExecutionException
    {
        List<IQueryable> selection = getSelection(IQueryable.class);
        // Needs at least one selected queryable object. Fetching the trigger list may throw
        // SqlExecutionException, which execute declares.
        final List<IMTrigger> models = selection.get(0).getTriggers().getModels();
        new EnableTriggerJob(models, false).schedule();
    }
}
