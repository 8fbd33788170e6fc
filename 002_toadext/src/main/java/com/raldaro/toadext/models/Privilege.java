/*
 * System privilege names whose toString gives the SQL text, such as "CREATE PUBLIC SYNONYM".
 */
package com.raldaro.toadext.models;

public enum Privilege {
	SELECT_ANY_DICTIONARY("SELECT ANY DICTIONARY"),
	CREATE_PUBLIC_SYNONYM("CREATE PUBLIC SYNONYM");
	
	private final String name;
	
	private Privilege(String name) {
		this.name = name;
	}
	
	public String toString() {
		return this.name;
	}
}
