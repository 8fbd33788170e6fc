package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.jobs.EnableTriggerJob;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.sql.SqlExecutionException;

import java.util.List;

/**
 * Enables the selected triggers in a background job
 */
public class EnableTriggerAction extends AbstractBrowserAction
{
    public EnableTriggerAction()
    {
        super("enable", "Enable trigger", "Enable selected triggers");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute() throws SqlExecutionException
    {
        List<IMTrigger> list = getSelection(IMTrigger.class);
        new EnableTriggerJob(list, true).schedule();
    }
}
