/*
 * Passes Eclipse's default-preference initialization to the shared DatasetConverterPreference
 * instance.
 */
package com.raldaro.toadext.ui.converter.prefs;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferenceInitializer extends AbstractPreferenceInitializer
{
	public void initializeDefaultPreferences()
	{
		DatasetConverterPreference.instance.initializeDefaultPreferences();
	}
}
