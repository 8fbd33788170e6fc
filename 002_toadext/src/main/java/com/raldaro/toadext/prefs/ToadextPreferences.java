/*
 * Holds the plugin's preference keys and default values and offers typed getters over its
 * preference store through one shared instance. The preference pages implement IConstants so they
 * can use the keys unqualified. PreferenceInitializer calls initializeDefaultPreferences to
 * register the defaults, and other code reads current values through the getters. Each getter
 * queries the store on every call, so it reflects the latest stored value.
 */
package com.raldaro.toadext.prefs;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.qp5.eclipse.QP5Registry;

import org.eclipse.jface.preference.IPreferenceStore;

public final class ToadextPreferences {
	
	/**
	 * Created when the class is first loaded, which also looks up the store below, so
	 * ToadextPlugin.getDefault() must already return the running plugin at that point.
	 */
	public static final ToadextPreferences instance = new ToadextPreferences();
	private final IPreferenceStore store = ToadextPlugin.getDefault().getPreferenceStore();
	
	public interface IConstants {
		String PREFERENCE_SHOW_NULL_TEXT = "showNullText";
		boolean DEFAULT_SHOW_NULL_TEXT = true;
		
		String PREFERENCE_TRIM_LEADING_SPACES = "trimLeadingSpaces";
		boolean DEFAULT_TRIM_LEADING_SPACES = false;
		
		String PREFERENCE_TRIM_TRAILING_SPACES = "trimTrailingSpaces";
		boolean DEFAULT_TRIM_TRAILING_SPACES = false;
		
		String PREFERENCE_CONFIRM_RECORD_DELETIONS = "confirmRecordDeletions";
		boolean DEFAULT_CONFIRM_RECORD_DELETIONS = false;
		
		String PREFERENCE_CONFIRM_DROP = "confirmDrop";
		boolean DEFAULT_CONFIRM_DROP = true;
		
		String PREFERENCE_OPEN_AFTER_CONNECT = "openAfterConnect";
		String DEFAULT_OPEN_AFTER_CONNECT = "browser";
		
		String PREFERENCE_ALLOW_DIRECT_EDIT = "allowDirectEdit";
		boolean DEFAULT_ALLOW_DIRECT_EDIT = true;
		
		/**
		 * There is no default constant for this key, because its default is computed in
		 * initializeDefaultPreferences.
		 */
		String PREFERENCE_SYNTAX_CHECK = "syntaxCheck";
		
		String PREFERENCE_AUTO_ACTIVATION_ENABLED = "autoActivationEnabled";
		boolean DEFAULT_AUTO_ACTIVATION_ENABLED = true;
		String PREFERENCE_AUTO_ACTIVATION_DELAY = "autoActivationDelay";
		int DEFAULT_AUTO_ACTIVATION_DELAY = 200;
		
		String PREFERENCE_INSERT_SINGLE_PROPOSAL = "insertSingleProposal";
		boolean DEFAULT_INSERT_SINGLE_PROPOSAL = false;
		
		String PREFERENCE_ADD_NATURE_AUTOMATICALLY = "automaticallyAddNature";
		boolean DEFAULT_ADD_NATURE_AUTOMATICALLY = true;
		
		/**
		 * The two date pattern keys get no default here, so the store's built-in empty-string
		 * default applies until a value is stored.
		 */
		String PREFERENCE_DATE_OUTPUT_FORMAT_PATTERN = "toadext.dateOutputFormatPattern";
		String PREFERENCE_DATE_INPUT_FORMAT_PATTERNS = "toadext.dateInputFormatPatterns";
	}
	
	public String getNullValue() {
		// Gives the text shown for a NULL cell: "{null}" when the option is on, otherwise an empty
		// string.
		return store.getBoolean(IConstants.PREFERENCE_SHOW_NULL_TEXT) ? "{null}" : "";
	}

	public boolean isTrimLeadingSpaces() {
		return store.getBoolean(IConstants.PREFERENCE_TRIM_LEADING_SPACES);
	}
	
	public boolean isTrimTrailingSpaces() {
		return store.getBoolean(IConstants.PREFERENCE_TRIM_TRAILING_SPACES);
	}
	
	public boolean isConfirmRecordDeletions() {
		return store.getBoolean(IConstants.PREFERENCE_CONFIRM_RECORD_DELETIONS);
	}
	
	public boolean isConfirmDrop() {
		return store.getBoolean(IConstants.PREFERENCE_CONFIRM_DROP);
	}
	
	public String getOpenAfterConnect() {
		return store.getString(IConstants.PREFERENCE_OPEN_AFTER_CONNECT);
	}
	
	public boolean isAllowDirectEdit() {
		return store.getBoolean(IConstants.PREFERENCE_ALLOW_DIRECT_EDIT);
	}
	
	public boolean isAutoActivationEnabled() {
		return store.getBoolean(IConstants.PREFERENCE_AUTO_ACTIVATION_ENABLED);
	}
	
	public int getAutoActivationDelay() {
		// Uses the store's int conversion, and the registered default is 200.
		return store.getInt(IConstants.PREFERENCE_AUTO_ACTIVATION_DELAY);
	}
	
	public boolean isInsertSingleProposal() {
		return store.getBoolean(IConstants.PREFERENCE_INSERT_SINGLE_PROPOSAL);
	}
	
	/**
	 * Reads no preference.
	 */
	public static boolean isParticipating() {
		return true;
	}
	
	public boolean isSyntaxCheck() {
		return store.getBoolean(IConstants.PREFERENCE_SYNTAX_CHECK);
	}

	public boolean isAddNature() {
		return store.getBoolean(IConstants.PREFERENCE_ADD_NATURE_AUTOMATICALLY);
	}
	
	/**
	 * Registers defaults only, so values already stored by the user still take precedence.
	 * Package-private, so it is reached through PreferenceInitializer.
	 */
	void initializeDefaultPreferences() {
		store.setDefault(IConstants.PREFERENCE_SHOW_NULL_TEXT, IConstants.DEFAULT_SHOW_NULL_TEXT);
		store.setDefault(IConstants.PREFERENCE_TRIM_LEADING_SPACES, IConstants.DEFAULT_TRIM_LEADING_SPACES);
		store.setDefault(IConstants.PREFERENCE_TRIM_TRAILING_SPACES, IConstants.DEFAULT_TRIM_TRAILING_SPACES);
		store.setDefault(IConstants.PREFERENCE_CONFIRM_RECORD_DELETIONS, IConstants.DEFAULT_CONFIRM_RECORD_DELETIONS);
		store.setDefault(IConstants.PREFERENCE_CONFIRM_DROP, IConstants.DEFAULT_CONFIRM_DROP);
		store.setDefault(IConstants.PREFERENCE_OPEN_AFTER_CONNECT, IConstants.DEFAULT_OPEN_AFTER_CONNECT);
		store.setDefault(IConstants.PREFERENCE_ALLOW_DIRECT_EDIT, IConstants.DEFAULT_ALLOW_DIRECT_EDIT);
		store.setDefault(IConstants.PREFERENCE_AUTO_ACTIVATION_DELAY, IConstants.DEFAULT_AUTO_ACTIVATION_DELAY);
		store.setDefault(IConstants.PREFERENCE_AUTO_ACTIVATION_ENABLED, IConstants.DEFAULT_AUTO_ACTIVATION_ENABLED);
		store.setDefault(IConstants.PREFERENCE_INSERT_SINGLE_PROPOSAL, IConstants.DEFAULT_INSERT_SINGLE_PROPOSAL);
		// The default is whatever QP5Registry.isQP5Ready() reports at initialization time, so it
		// is off when that returns false.
		store.setDefault(IConstants.PREFERENCE_SYNTAX_CHECK, QP5Registry.isQP5Ready());
		store.setDefault(IConstants.PREFERENCE_ADD_NATURE_AUTOMATICALLY, IConstants.DEFAULT_ADD_NATURE_AUTOMATICALLY);
	}
}
