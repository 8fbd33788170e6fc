package com.raldaro.toadext.oracle.prefs;

import com.raldaro.toadext.oracle.ToadextOraclePlugin;
import com.raldaro.toadext.oracle.detectors.OracleInstallationRegistry;

import org.eclipse.jface.preference.IPreferenceStore;

public final class ToadextOraclePreferences {

	public static final ToadextOraclePreferences instance = new ToadextOraclePreferences();
	
	private final IPreferenceStore store = ToadextOraclePlugin.getDefault().getPreferenceStore();
	
	public static interface IConstants{
    	public String PREFERENCE_DRIVER	= "driverPath";
    }

	void initializeDefaultPreferences() {
		OracleInstallationRegistry oracleInstallationRegistry = new OracleInstallationRegistry();
		store.setDefault(IConstants.PREFERENCE_DRIVER, oracleInstallationRegistry.getJdbcDriverLocation());
	}
    
}
