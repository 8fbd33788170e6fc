/*
 * Schedules a background job that enables the selected constraints, passing the enable flag true.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.jobs.EnableConstraintJob;
import com.raldaro.toadext.models.MConstraint;

import java.util.List;

public class EnableConstraintAction extends AbstractBrowserAction
{
    public EnableConstraintAction()
    {
        super("enable", "Enable constraint", "Enable selected constraints");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MConstraint> list = getSelection(MConstraint.class);
        // The list is passed as is, so an empty selection still schedules a job.
        new EnableConstraintJob(list, true).schedule();
    }
}
