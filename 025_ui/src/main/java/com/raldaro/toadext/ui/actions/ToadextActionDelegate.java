package com.raldaro.toadext.ui.actions;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.sql.adapter.ISolution;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.PlatformUI;

/**
 * Base of the action delegates contributed in plugin.xml.
 */
public abstract class ToadextActionDelegate implements IActionDelegate2 {

    public void init(IAction action) {
    }

    public void dispose() {
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

    public void runWithEvent(IAction action, Event event) {
        run(action);
    }

    public final void run(IAction action) {
        try {
            if (doConfirm(action)) {
                doRun(action);
            }
        } catch (Throwable e) {
            ISolution solution = getSolution(e);
            if (solution != null) {
                solution.solve();
            } else {
                ToadextAction.showError(action.getText(), e);
            }
        }
    }

    protected abstract void doRun(IAction action) throws Exception;

    protected boolean doConfirm(IAction action) {
        return true;
    }

    protected boolean confirmOnDrop(IAction action) {
        if (!ToadextPreferences.instance.isConfirmDrop()) {
            return true;
        }
        return MessageDialog.openConfirm(getShell(), action.getText(),
                "Do you really want to continue: " + action.getText() + "?");
    }

    protected ISolution getSolution(Throwable e) {
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static <E> List<E> filterSelectionByClass(ISelection selection, Class<?> clazz) {
        List<E> list = new ArrayList<E>();
        if (selection instanceof IStructuredSelection) {
            for (Object element : ((IStructuredSelection) selection).toList()) {
                if (clazz.isInstance(element)) {
                    list.add((E) element);
                }
            }
        }
        return list;
    }

    protected IDialogSettings getSettings() {
        return ToadextPlugin.getSettings(getClass());
    }

    protected Shell getShell() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
    }
}
