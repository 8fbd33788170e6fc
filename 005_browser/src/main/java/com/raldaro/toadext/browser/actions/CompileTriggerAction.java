/*
 * Schedules one background CompileJob over all selected triggers, with the debug flag set to
 * false.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.jobs.CompileJob;
import com.raldaro.toadext.models.IMTrigger;

import java.util.List;

/**
 * Compile triggers
 */
public class CompileTriggerAction extends AbstractBrowserAction
{
    public CompileTriggerAction()
    {
        super("compile", "Compile trigger", "Compile selected triggers");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute() throws Exception
    {
        // size holds the selected triggers; no emptiness check is made before the job is
        // scheduled.
        List<IMTrigger> size = getSelection(IMTrigger.class);
        CompileJob runnable = new CompileJob(size, false);
        runnable.schedule();
    }
}
