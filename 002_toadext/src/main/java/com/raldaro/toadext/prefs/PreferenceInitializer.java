/*
 * Hands the platform's default-preference step to the shared ToadextPreferences instance, which
 * registers the defaults.
 */
package com.raldaro.toadext.prefs;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	@Override
	public void initializeDefaultPreferences() {
		ToadextPreferences.instance.initializeDefaultPreferences();
	}
}
