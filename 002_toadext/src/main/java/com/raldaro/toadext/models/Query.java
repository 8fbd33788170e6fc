/*
 * Named SQL queries read once from queries.xml beside this class; a missing or unreadable file
 * makes class initialisation fail.
 */
package com.raldaro.toadext.models;

import java.util.Properties;

public enum Query {
	USER_SQL_SOURCE,
	ALL_SQL_SOURCE,
	DBA_SQL_SOURCE;
	
	private static final Properties queries;
	
	static {
		queries = new Properties();
		try {
			queries.loadFromXML(Query.class.getResourceAsStream("queries.xml"));
		} catch (Exception ex) {
			throw new RuntimeException("Error while reading queries.xml", ex);
		}
	}
	
	public String getSql () {
		// Looks up the text by constant name and strips leading and trailing whitespace.
		return queries.getProperty(this.name())
				.replaceFirst("^\\s*", "")
				.replaceFirst("\\s*$", "");
	}
}
