package com.raldaro.toadext.ui;

import com.raldaro.toadext.ui.converter.prefs.PreferenceInitializer;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * The ui plug-in outside OSGi: in-memory preference store and dialog settings, export defaults applied.
 */
public final class UiTestPlugin {

    private static final PreferenceStore STORE = new PreferenceStore();
    private static final IDialogSettings SETTINGS = new DialogSettings("ui");

    private UiTestPlugin() {
    }

    public static IPreferenceStore install() {
        if (ToadextUiPlugin.getDefault() == null) {
            new ToadextUiPlugin() {
                @Override
                public IPreferenceStore getPreferenceStore() {
                    return STORE;
                }

                @Override
                public IDialogSettings getDialogSettings() {
                    return SETTINGS;
                }
            };
            new PreferenceInitializer().initializeDefaultPreferences();
            STORE.setValue("openFile", false);
        }
        return STORE;
    }
}
