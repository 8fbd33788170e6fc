package com.raldaro.toadext.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.ToadextPlugin;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.junit.jupiter.api.Test;

class InitialSetupDialogTest {

    @Test
    void theChosenLayoutIsTheOneTheSchemaBrowserOpensWith() {
        final IDialogSettings settings = new DialogSettings("Workbench");
        new ToadextPlugin() {
            @Override
            public IDialogSettings getDialogSettings() {
                return settings;
            }
        };
        PreferenceStore store = new PreferenceStore();
        InitialSetupDialog dialog = new InitialSetupDialog(null, store, ToadextPlugin.INITIAL_SETUP);
        dialog.setBlockOnOpen(false);
        dialog.open();

        button(dialog.getShell(), "Treeview").setSelection(false);
        button(dialog.getShell(), "Accordion").setSelection(true);
        button(dialog.getShell(), IDialogConstants.OK_LABEL).notifyListeners(SWT.Selection, null);

        assertEquals(1, settings.getSection("com.raldaro.toadext.explorer.actions.ToggleLayoutAction").getInt("treeLayout"));
        assertTrue(store.getBoolean(ToadextPlugin.INITIAL_SETUP));
    }

    private static Button button(Composite parent, String text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Button && text.equals(((Button) child).getText())) {
                return (Button) child;
            }
            Button found = child instanceof Composite ? button((Composite) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
