/*
 * Checked exception for failed SQL execution that keeps the command involved; the command is null
 * when reconnect wraps a connection failure.
 */
package com.raldaro.toadext.sql;

public class SqlExecutionException extends Exception {

	private static final long serialVersionUID = -568970364185826525L;
	private final ISqlCommand cmd;

	public SqlExecutionException(String message, ISqlCommand cmd) {
		super(message);
		this.cmd = cmd;
	}

	public SqlExecutionException(Throwable cause, ISqlCommand cmd) {
		super(cause);
		this.cmd = cmd;
	}
	
	/**
	 * @return the {@link ISqlCommand} that generated this {@link SqlExecutionException}.
	 */
	public final ISqlCommand getSqlCommand() {
		return cmd;
	}
}
