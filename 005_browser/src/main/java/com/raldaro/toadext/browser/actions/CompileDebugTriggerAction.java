/*
 * Schedules one background CompileJob over all selected triggers, with the debug flag set to true.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.jobs.CompileJob;
import com.raldaro.toadext.models.IMTrigger;

import java.util.List;

/**
 * Compile a trigger with debug
 */
public class CompileDebugTriggerAction extends AbstractBrowserAction
{
    public CompileDebugTriggerAction()
    {
        super("compile-debug", "Compile trigger with debug", "Compile selected triggers with debug option");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute() throws Exception
    {
        // size holds the selected triggers, not a count. An empty list is handed to the job
        // unchanged.
        List<IMTrigger> size = getSelection(IMTrigger.class);
        CompileJob runnable = new CompileJob(size, true);
        runnable.schedule();
    }
}
