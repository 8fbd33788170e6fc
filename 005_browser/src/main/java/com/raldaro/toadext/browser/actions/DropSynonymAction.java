/*
 * After confirmation, calls drop on each selected synonym.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.MSynonym;

import java.util.List;

public class DropSynonymAction extends AbstractBrowserAction
{
    public DropSynonymAction()
    {
        super("drop", "Drop synonym", "Drop selected synonyms");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MSynonym> list = getSelection(MSynonym.class);
        // No prompt appears when no synonym is selected.
        if(!list.isEmpty() && confirmDrop())
        {
            for(MSynonym synonym : list)
            {
                synonym.drop();
            }
        }
    }
}
