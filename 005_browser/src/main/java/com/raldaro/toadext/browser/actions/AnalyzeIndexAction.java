/*
 * Maps the selected index columns to their distinct parent indexes and asks for analyze options in
 * a dialog. Unless the dialog is cancelled, it schedules one background job for all those indexes.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.browser.dialogs.AnalyzeDialog;
import com.raldaro.toadext.jobs.AnalyzeIndexJob;
import com.raldaro.toadext.models.MIndex;
import com.raldaro.toadext.models.MIndexColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.window.Window;

public class AnalyzeIndexAction extends AbstractBrowserAction
{
    public AnalyzeIndexAction()
    {
        super("analyze", "Analyze index", "Analyze the selected index");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MIndexColumn> list = getSelection(MIndexColumn.class);
        // Deduplicates the indexes: three selected columns of one index yield a single index.
        Set<MIndex> set = new HashSet<MIndex>();
        for(MIndexColumn column : list)
        {
            set.add(column.getParent());
        }
        List<MIndex> indexes = new ArrayList<MIndex>(set);
        
        // Needs at least one selected index column, because get(0) on an empty list throws. The
        // dialog uses the first index's connection.
        AnalyzeDialog dialog = new AnalyzeDialog(indexes.get(0).getConnection(), "index", "Analyze Index");
        int result = dialog.open();
        if(result != Window.CANCEL)
        {
            // The option chosen in the dialog is passed to the job together with every collected
            // index.
            new AnalyzeIndexJob(indexes, dialog.getSource()).schedule();
        }
    }
}
