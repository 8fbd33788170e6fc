/*
 * Compiles every selected compilable database object in one background CompileJob. The action is
 * enabled only when the filtered selection holds at least one such object.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.jobs.CompileJob;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class CompileAction extends ToadextActionDelegate {
    private List<ICompilableDBO> dbos;
    
    @Override
    protected void doRun(IAction action) throws Exception {
        new CompileJob(dbos, isCompileWithDebug()).schedule();
    }
    
    /**
     * Subclass hook for CompileJob's debug flag; this class returns false.
     */
    protected boolean isCompileWithDebug() {
        return false;
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        dbos = filterSelectionByClass(selection, ICompilableDBO.class);
        action.setEnabled(!dbos.isEmpty());
    }
}
