package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.MGrant;

import java.util.List;

/**
 * Revokes the selected grants
 */
public class RevokeAction extends AbstractBrowserAction
{
    public RevokeAction()
    {
        super("revoke", "Revoke", "Revoke selected grants");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MGrant> list = getSelection(MGrant.class);
        for(MGrant grant : list)
        {
            grant.revoke();
        }
    }
}
