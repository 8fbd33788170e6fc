package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.browser.dialogs.GrantDialog;
import com.raldaro.toadext.models.AbstractGrantableDBO;

import java.util.List;

/**
 * Opens the grants matrix of the shown object
 */
public class GrantAction extends AbstractBrowserAction
{
    public GrantAction()
    {
        super("grant", "Grant", "Grant privileges");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<AbstractGrantableDBO> list = getSelection(AbstractGrantableDBO.class);
        if(!list.isEmpty())
        {
            new GrantDialog(getShell(), list.get(0)).open();
        }
    }
}
