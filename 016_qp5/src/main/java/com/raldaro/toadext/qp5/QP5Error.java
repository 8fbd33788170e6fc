package com.raldaro.toadext.qp5;

/**
 * Generic Error thrown by QP5 library.
 */
public class QP5Error extends Error {

	/**
	 * It extends Error, so callers are not forced to catch or declare it.
	 */
	private static final long serialVersionUID = 6921745181406645267L;

	/**
	 * Creates a new instance.
	 * @param message error message.
	 */
	public QP5Error(String message) {
		super(message);
	}
}
