package com.raldaro.toadext.sql;

public interface ISqlExecutionListener {

	public static enum SqlExecutionEventType {
		/**
		 * SqlExecutor fires BEFORE_EXECUTE, AFTER_CREATE_STATEMENT and AFTER_EXECUTE in that order
		 * for each command.
		 */
		ON_LOGON, ON_LOGOFF, BEFORE_EXECUTE, AFTER_CREATE_STATEMENT, AFTER_EXECUTE, AFTER_FETCH,ON_EXECUTION_EXCEPTION;
	};
	
	/**
	 * Handle SQL Execution Event.
	 *
	 * @param e the event.
	 */
	public void handleEvent(SqlExecutionEvent e);

	
}
