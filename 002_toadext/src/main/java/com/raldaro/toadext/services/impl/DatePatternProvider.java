package com.raldaro.toadext.services.impl;

import com.raldaro.toadext.prefs.ToadextPreferences;
import com.raldaro.toadext.sql.IDatePatternProvider;
import com.raldaro.toadext.util.Str;

import org.eclipse.jface.preference.IPreferenceStore;

public class DatePatternProvider implements IDatePatternProvider {

	private final IPreferenceStore store;

	public DatePatternProvider(IPreferenceStore store) {
		this.store = store;
	}

	public String getOutputPattern() {
		return store.getString(ToadextPreferences.IConstants.PREFERENCE_DATE_OUTPUT_FORMAT_PATTERN);
	}

	public String[] getInputPatterns() {
		String patterns = store.getString(ToadextPreferences.IConstants.PREFERENCE_DATE_INPUT_FORMAT_PATTERNS);
		return Str.isEmpty(patterns) ? null : patterns.split(",");
	}
}
