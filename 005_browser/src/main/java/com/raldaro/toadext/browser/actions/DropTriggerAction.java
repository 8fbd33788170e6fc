/*
 * After confirmation, calls drop on each selected trigger.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.IMTrigger;

import java.util.List;

/**
 * Drops triggers
 */
public class DropTriggerAction extends AbstractBrowserAction
{
    public DropTriggerAction()
    {
        super("drop", "Drop trigger", "Drop selected triggers");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<IMTrigger> list = getSelection(IMTrigger.class);
        // Unlike the other drop actions, confirmation is asked even when the list is empty.
        if(confirmDrop())
        {
            for(IMTrigger trigger : list)
            {
                trigger.drop();
            }
        }
    }
    
}
