/*
 * Enables every constraint that belongs to the parent of one selected constraint, in a background
 * job with the enable flag true.
 */
package com.raldaro.toadext.browser.actions;

import com.raldaro.toadext.jobs.EnableConstraintJob;
import com.raldaro.toadext.models.MConstraint;

import java.util.List;

public class EnableAllConstraintsAction extends AbstractBrowserAction
{
    public EnableAllConstraintsAction()
    {
        super("enable-all", "Enable all constraints", "Enable all constraints");
    }
    
    /*
     * (non-Javadoc)
     * @see com.raldaro.toadext.ui.actions.ToadextAction#execute()
     */
    @Override
    protected void execute()
    {
        List<MConstraint> selection = getSelection(MConstraint.class);
        // Needs at least one selected constraint. Only that constraint's parent is used, even when
        // constraints of several parents are selected.
        final List<MConstraint> models = selection.get(0).getParent().getConstraints().getModels();
        new EnableConstraintJob(models, true).schedule();
    }
}
