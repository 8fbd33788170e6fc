package com.raldaro.toadext.oracle.prefs;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        ToadextOraclePreferences.instance.initializeDefaultPreferences();
    }
}
