package com.raldaro.toadext.ui.actions;

import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.ui.ToadextUiPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Base of the toolbar actions. The id of an action is its class name.
 */
public abstract class ToadextAction extends Action implements Runnable {

    private boolean failed;

    protected ToadextAction() {
        setId(getClass().getName());
    }

    public ToadextAction(String icon, String text, String toolTip) {
        this(icon, text, toolTip, SWT.PUSH);
    }

    public ToadextAction(String icon, String text, String toolTip, int style) {
        super(text, toActionStyle(style));
        setId(getClass().getName());
        setToolTipText(toolTip);
        setImageDescriptor(ToadextUiPlugin.getIcon(icon, true));
        setDisabledImageDescriptor(ToadextUiPlugin.getIcon(icon, false));
    }

    private static int toActionStyle(int style) {
        if ((style & SWT.CHECK) != 0) {
            return IAction.AS_CHECK_BOX;
        }
        if ((style & SWT.RADIO) != 0) {
            return IAction.AS_RADIO_BUTTON;
        }
        if ((style & SWT.DROP_DOWN) != 0) {
            return IAction.AS_DROP_DOWN_MENU;
        }
        return IAction.AS_PUSH_BUTTON;
    }

    protected abstract void execute() throws Exception;

    @Override
    public void run() {
        failed = false;
        try {
            execute();
        } catch (Exception e) {
            failed = true;
            showError(getText(), e);
        }
    }

    public boolean hasFailed() {
        return failed;
    }

    protected boolean confirmDrop() {
        if (!ToadextPreferences.instance.isConfirmDrop()) {
            return true;
        }
        return MessageDialog.openConfirm(Display.getDefault().getActiveShell(), getText(),
                "Do you really want to continue: " + getText() + "?");
    }

    static void showError(String title, Throwable e) {
        ToadextUiPlugin plugin = ToadextUiPlugin.getDefault();
        if (plugin != null) {
            plugin.getLog().log(new Status(IStatus.ERROR, ToadextUiPlugin.PLUGIN_ID, String.valueOf(e.getMessage()), e));
        }
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        MessageDialog.openError(Display.getDefault().getActiveShell(), title == null || title.length() == 0 ? "Error" : title, message);
    }
}
