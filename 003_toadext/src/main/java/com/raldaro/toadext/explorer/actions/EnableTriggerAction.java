/*
 * Enables the selected triggers by scheduling one EnableTriggerJob with true as its flag.
 * DisableTriggerAction schedules the same job with false.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.jobs.EnableTriggerJob;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class EnableTriggerAction extends ToadextActionDelegate {
    private List<IMTrigger> triggers;
    
    @Override
    protected void doRun(IAction action) throws Exception {
        new EnableTriggerJob(triggers, true).schedule();
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // The action is disabled when no IMTrigger is in the filtered selection.
        this.triggers = filterSelectionByClass(selection, IMTrigger.class);
        action.setEnabled(!triggers.isEmpty());
    }
}
