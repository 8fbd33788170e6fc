/*
 * Preference initializer that passes the setup of default values to the shared
 * CodeAssistPreferences instance.
 */
package com.raldaro.toadext.editors.prefs;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferenceInitializer
    extends AbstractPreferenceInitializer
{
    @Override
    public void initializeDefaultPreferences()
    {
        CodeAssistPreferences.instance.initializeDefaultPreferences();
    }
}
