/*
 * Listener base class that dispatches each event by its type to one protected hook per type. Every
 * hook is empty, so subclasses override only the events they care about, and handleEvent is final
 * so the dispatch cannot be bypassed.
 */
package com.raldaro.toadext.sql;

public abstract class SqlExecutionAdapter implements ISqlExecutionListener {

	public final void handleEvent(SqlExecutionEvent e) {
		switch (e.type) {
		case ON_LOGON:
			onLogon(e);
			break;
		case ON_LOGOFF:
			onLogoff(e);
			break;
		case BEFORE_EXECUTE:
			beforeExecute(e);
			break;
		case AFTER_CREATE_STATEMENT:
			afterCreateStatement(e);
			break;
		case AFTER_EXECUTE:
			afterExecute(e);
			break;
		case AFTER_FETCH:
			afterFetch(e);
			break;
		case ON_EXECUTION_EXCEPTION:
			onExecutionException(e);
			break;
		default:
			// Only reached by an event type that has no case above.
			throw new IllegalArgumentException("Unknow event type for SqlExecutionEvent");
		}
	}
	
	protected void onExecutionException(SqlExecutionEvent e) {		
	}

	protected void onLogon(SqlExecutionEvent e) {
	}

	protected void onLogoff(SqlExecutionEvent e) {
	}

	protected void beforeExecute(SqlExecutionEvent e) {
	}

	protected void afterExecute(SqlExecutionEvent e) {
	}

	protected void afterFetch(SqlExecutionEvent e) {
	}

	protected void afterCreateStatement(SqlExecutionEvent e) {
	}

}
