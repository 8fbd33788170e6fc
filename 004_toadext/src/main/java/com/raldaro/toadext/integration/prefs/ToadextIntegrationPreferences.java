/*
 * Holds the integration preference keys and sets their defaults in the plugin's preference store.
 */
package com.raldaro.toadext.integration.prefs;

import com.raldaro.toadext.ToadExtOracleWin32Plugin;
import com.raldaro.toadext.integration.ApplicationRegistry;

import org.eclipse.jface.preference.IPreferenceStore;

@SuppressWarnings("deprecation")
public class ToadextIntegrationPreferences {

    private final IPreferenceStore store;

    /**
     * Created when the class loads, so the plugin's preference store must be available by then.
     */
    public static final ToadextIntegrationPreferences instance = new ToadextIntegrationPreferences();

    private ToadextIntegrationPreferences() {
        store = ToadExtOracleWin32Plugin.getDefault().getPreferenceStore();
    }

    public interface IConstants {
        // preference page
        public static final String PREFERENCE_SELECTED_TOAD = "selectedToad";
        public static final String PREFERENCE_TOAD_INTEGRATE = "toadIntegrate";

        // defaults
        public static final boolean DEFAULT_PREFERENCE_TOAD_INTEGRATE = true;
    }

    /**
     * Package-private and called by PreferenceInitializer. The default selected path is the
     * registry's default application path, or "" when none is found; integration defaults to on.
     */
    void initializeDefaultPreferences() {
        ApplicationRegistry applications = ApplicationRegistry.getDefault();
        store.setDefault(IConstants.PREFERENCE_SELECTED_TOAD, applications.getDefaultApplication().getApplicationPath());
        store.setDefault(IConstants.PREFERENCE_TOAD_INTEGRATE, IConstants.DEFAULT_PREFERENCE_TOAD_INTEGRATE);
    }

}
