/*
 * Maps the selected index columns to their distinct parent indexes and, once the drop is
 * confirmed, calls drop on each index.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.models.MIndex;
import com.raldaro.toadext.models.MIndexColumn;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This is the action that drops indexes
 */
public class DropIndexAction extends AbstractBrowserAction
{
    public DropIndexAction()
    {
        super("drop", "Drop indexes", "Drop selected indexes");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MIndexColumn> list = getSelection(MIndexColumn.class);
        // Confirmation is asked only when something is selected.
        if(!list.isEmpty() && confirmDrop())
        {
            // Deduplicates, so an index with two selected columns is dropped once.
            Set<MIndex> set = new HashSet<MIndex>();
            for(MIndexColumn column : list)
            {
                set.add(column.getParent());
            }
            for(MIndex index : set)
            {
                index.drop();
            }
        }
    }
}
