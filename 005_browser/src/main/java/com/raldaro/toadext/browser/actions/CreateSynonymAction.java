/*
 * Opens a create-synonym dialog for each selected grantable object, skipping objects that are
 * themselves synonyms.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.browser.dialogs.CreateSynonymDialog;
import com.raldaro.toadext.models.AbstractGrantableDBO;
import com.raldaro.toadext.models.MSynonym;

import java.util.List;

public class CreateSynonymAction extends AbstractBrowserAction
{
    public CreateSynonymAction()
    {
        super("create", "Create synonym", "Create new synonym for selected object");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<AbstractGrantableDBO> selection = getSelection(AbstractGrantableDBO.class);
        for(AbstractGrantableDBO model : selection)
        {
            // The Object cast keeps this instanceof check compiling however the two types are
            // related. Selected synonyms get no dialog.
            if(!((Object)model instanceof MSynonym))
            {
                // Dialogs open one after another, one per remaining object.
                new CreateSynonymDialog(model).open();
            }
        }
    }
}
