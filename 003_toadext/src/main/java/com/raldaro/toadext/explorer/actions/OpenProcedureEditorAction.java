/*
 * Opens the selected compilable object's PL/SQL source in an editor. The action is enabled only
 * for exactly one such object, only while the direct-edit preference is on, and only if the object
 * is not wrapped.
 */
package com.raldaro.toadext.explorer.actions;

import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.editors.inputs.PlSqlEditorInput;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public class OpenProcedureEditorAction extends ToadextActionDelegate {
    private ICompilableDBO dbo;
    
    @Override
    protected void doRun(IAction action) throws Exception {
        ToadextEditorsPlugin.openPlSqlEditor(new PlSqlEditorInput(dbo), true);
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        List<ICompilableDBO> dbos = filterSelectionByClass(selection, ICompilableDBO.class);
        
        // Zero objects, several objects, or direct edit turned off disable the action and return
        // before dbo is reassigned.
        if (dbos.size() != 1 || !ToadextPreferences.instance.isAllowDirectEdit()) {
            action.setEnabled(false);
            return;
        }
        
        this.dbo = dbos.get(0);
        // A wrapped object is stored in dbo but leaves the action disabled.
        action.setEnabled(!dbo.isWrapped());
    }
}
