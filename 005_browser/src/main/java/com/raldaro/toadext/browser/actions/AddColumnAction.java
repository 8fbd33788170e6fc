/*
 * Opens the add-column dialog for one selected table and refreshes that table unless the dialog
 * was cancelled.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.browser.dialogs.AddColumnDialog;
import com.raldaro.toadext.models.IMTable;

import java.util.List;

import org.eclipse.jface.window.Window;

/**
 * Add a column to a table
 */
public class AddColumnAction extends AbstractBrowserAction
{
    public AddColumnAction()
    {
        super("create", "Add column", "Add Column");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute() throws Exception
    {
        List<IMTable> list = getSelection(IMTable.class);
        
        if(!list.isEmpty())
        {
            // With several tables selected, only one is used, taken from the unordered selection
            // list.
            IMTable table = list.get(0);
            AddColumnDialog dialog = new AddColumnDialog(getShell(), table);
            dialog.open();
            // Any return code other than CANCEL, such as OK, triggers a refresh so the new column
            // shows.
            if(dialog.getReturnCode() != Window.CANCEL)
            {
                table.refresh();
            }
        }
    }
}
