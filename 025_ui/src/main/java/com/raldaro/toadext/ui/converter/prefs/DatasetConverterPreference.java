/*
 * Holds the preference keys and default values for exporting a dataset to XML, HTML and CSV, and
 * registers those defaults in the plugin's preference store. The single shared instance captures
 * the store when the class is initialized. initializeDefaultPreferences must run before any reader
 * relies on defaults coming back from the store.
 */
package com.raldaro.toadext.ui.converter.prefs;

import com.raldaro.toadext.ui.ToadextUiPlugin;
import com.raldaro.toadext.util.Str;

import java.sql.Types;

import org.eclipse.jface.preference.IPreferenceStore;

public final class DatasetConverterPreference
{
	/**
	 * Created during class initialization, so ToadextUiPlugin.getDefault() must already return the
	 * running plugin when this class is first used.
	 */
	public static final DatasetConverterPreference instance = new DatasetConverterPreference();

	private final IPreferenceStore store = ToadextUiPlugin.getDefault().getPreferenceStore();

	/**
	 * Sets only defaults, never current values, so values a user has saved stay in effect. It is
	 * package-private, and the initializer in this package calls it.
	 */
	void initializeDefaultPreferences()
	{
		store.setDefault(IConstants.PREFERENCE_ENCODING, IConstants.DEFAULT_ENCODING);
		store.setDefault(IConstants.PREFERENCE_ROOTTAGNAME, IConstants.DEFAULT_ROOTTAGNAME);
		store.setDefault(IConstants.PREFERENCE_ROWTAGNAME, IConstants.DEFAULT_ROWTAGNAME);
		store.setDefault(IConstants.PREFERENCE_TRIMVALUES, IConstants.DEFAULT_TRIMVALUES);
		store.setDefault(IConstants.PREFERENCE_INDENTSIZE, IConstants.DEFAULT_INDENTSIZE);
		store.setDefault(IConstants.PREFERENCE_NULLFIELDS, IConstants.DEFAULT_NULLFIELDS);
		store.setDefault(IConstants.PREFERENCE_SEPARATOR, IConstants.DEFAULT_SEPARATOR);
		store.setDefault(IConstants.PREFERENCE_QUOTECHAR, IConstants.DEFAULT_QUOTECHAR);
		store.setDefault(IConstants.PREFERENCE_ESCAPECHAR, IConstants.DEFAULT_ESCAPECHAR);
		store.setDefault(IConstants.PREFERENCE_COLUMNHEADERS, IConstants.DEFAULT_COLUMNHEADERS);
		store.setDefault(IConstants.PREFERENCE_OPENFILE, IConstants.DEFAULT_OPENFILE);
		store.setDefault(IConstants.PREFERENCE_COLUMNASCDATA, IConstants.DEFAULT_COLUMNASCDATA);
		store.setDefault(IConstants.PREFERENCE_CSSSTYLE, IConstants.DEFAULT_CSSSTYLE);
		store.setDefault(IConstants.PREFERENCE_NUMBERSINQUOTATIONS, IConstants.DEFAULT_NUMBERSINQUOTATIONS);
	}

	/**
	 * Each PREFERENCE_ key pairs with the DEFAULT_ value below it. The preference page reads and
	 * writes the same keys, so renaming a key leaves values already stored under the old key
	 * unread.
	 */
	public interface IConstants
	{
		String PREFERENCE_ENCODING = "encoding";
		String DEFAULT_ENCODING = "UTF-8";
		String PREFERENCE_ROOTTAGNAME = "rootTagName";
		String DEFAULT_ROOTTAGNAME = "ROWSET";
		String PREFERENCE_ROWTAGNAME = "rowTagName";
		String DEFAULT_ROWTAGNAME = "ROW";
		String PREFERENCE_TRIMVALUES = "trimValues";
		boolean DEFAULT_TRIMVALUES = true;
		String PREFERENCE_INDENTSIZE = "indentSize";
		int DEFAULT_INDENTSIZE = 2;
		String PREFERENCE_NULLFIELDS = "nullFields";
		boolean DEFAULT_NULLFIELDS = true;
		String PREFERENCE_SEPARATOR = "separator";
		String DEFAULT_SEPARATOR = ";";
		String PREFERENCE_QUOTECHAR = "quotechar";
		String DEFAULT_QUOTECHAR = "\"";
		String PREFERENCE_ESCAPECHAR = "escapechar";
		String DEFAULT_ESCAPECHAR = "\"";
		String PREFERENCE_COLUMNHEADERS = "columnHeaders";
		boolean DEFAULT_COLUMNHEADERS = true;
		String PREFERENCE_OPENFILE = "openFile";
		boolean DEFAULT_OPENFILE = true;
		String PREFERENCE_COLUMNASCDATA = "columnAsCdata";
		/**
		 * Stored as text built by Str.intArrayToString from JDBC type codes. The preference page
		 * parses it back with Str.stringToIntArray, so both sides must keep that format. The
		 * default marks CLOB and BLOB columns.
		 */
		String DEFAULT_COLUMNASCDATA = Str.intArrayToString(new int[] { Types.CLOB, Types.BLOB });
		String PREFERENCE_CSSSTYLE = "cssStyle";
		String DEFAULT_CSSSTYLE = "style1";
		String PREFERENCE_NUMBERSINQUOTATIONS = "numbersWithouthQuotations";
		boolean DEFAULT_NUMBERSINQUOTATIONS = false;
	}
}
