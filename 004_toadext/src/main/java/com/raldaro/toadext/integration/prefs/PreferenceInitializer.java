/*
 * Supplies the integration preference defaults when the preference framework asks, by delegating
 * to the shared ToadextIntegrationPreferences instance.
 */
package com.raldaro.toadext.integration.prefs;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        ToadextIntegrationPreferences.instance.initializeDefaultPreferences();
    }

}
