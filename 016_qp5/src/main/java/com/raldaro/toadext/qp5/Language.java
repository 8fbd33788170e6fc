package com.raldaro.toadext.qp5;

/**
 * Enumeration containing the languages supported by
 * QP5 library.
 * <br>
 * Every language contains two attributes; ID and text.
 * Both are used internally by QP5 library. 
 * 
 * @see #isSame(String)
 * @see #findLanguage(String)
 */
public enum Language {

	/**
	 * Oracle language identifier
	 */
	ORACLE(10, "oracle"),
	/**
	 * Oracle RMAN language identifier
	 */
	ORA_RMAN(11, "ora_rman"),
	/**
	 * Oracle TNS language identifier
	 */
	ORA_TNS(12, "ora_tns"),
	/**
	 * Microsoft SQL Server language identifier
	 */
	TSQL(20, "tsql"),
	/**
	 * Azure language identifier
	 */
	AZURE(21, "azure"),
	/**
	 * MySQL language identifier
	 */
	MYSQL(30, "mysql"),
	/**
	 * IBM DB2 LUW language identifier
	 */
	DB2_LUW(40, "db2_luw"),
	/**
	 * IBM DB2 for z/OS language identifier
	 */
	DB2_ZOS(41, "db2_zos"),
	/**
	 * Sybase ASE language identifier
	 */
	SYBASE(50, "sybase"), 
	/**
	 * PostgreSQL language identifier
	 */
        POSTGRE(60, "postgre"); 
	
	
	/**
	 * Passed to the native side when a shell is created, so each constant's id must stay as it is.
	 */
	private final int id;
	private final String text;
	
	
	/**
	 * Sets up a language instance with the given 
	 * properties.
	 * @param id the identifier which will identify
	 * this language.
	 * @param text the text value that represents 
	 * this language to user.
	 */
	private Language(int id, String text) {
		this.id = id;
		this.text = text;
	}
	
	/**
	 * Gets this language's id.
	 * @return the identifier. 
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Finds a language trying to match the given
	 * <code>text</code>. It will try to match by text.
	 * If none matches returns {@link #ORACLE}
	 * @param text the value to match.
	 * @return language matching given text.
	 */
	public static Language findLanguage(String text) {
		// The match is exact and case-sensitive, so "Oracle" does not match the constant with text
		// "oracle".
		for(Language lang: values()) {
			if(lang.text.equals(text)) {
				return lang;
			}
		}
		// Null or unknown text falls back to ORACLE instead of failing, so callers cannot tell a
		// miss from a real match.
		return ORACLE;
	}
	
	/**
	 * Tells whether the given text is this language's text.
	 * @param text the value to compare.
	 * @return <code>true</code> if the text matches.
	 */
	public boolean isSame(String text) {
		// Null text gives false, because the receiver is always this constant's non-null text.
		return this.text.equals(text);
	}

}
