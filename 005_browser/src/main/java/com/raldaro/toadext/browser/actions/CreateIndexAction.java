/*
 * Opens the create-index dialog for one selected table and does nothing when no table is selected.
 * Unlike AddColumnAction, it neither checks the dialog result nor refreshes the table.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.browser.dialogs.CreateIndexDialog;
import com.raldaro.toadext.models.IMTable;

import java.util.List;

/**
 * This is the action that creates indexes
 */
public class CreateIndexAction extends AbstractBrowserAction
{
    public CreateIndexAction()
    {
        super("create", "Create index", "Create new index");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<IMTable> list = getSelection(IMTable.class);
        
        if(!list.isEmpty())
        {
            // With several tables selected, only one is used.
            IMTable table = list.get(0);
            CreateIndexDialog dialog = new CreateIndexDialog(table);
            dialog.open();
        }
    }
}
