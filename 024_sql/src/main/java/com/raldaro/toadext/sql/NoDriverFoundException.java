/*
 * Checked exception that carries only a message text.
 */
package com.raldaro.toadext.sql;

public class NoDriverFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoDriverFoundException(String message) {
		super(message);
	}

}
