package com.raldaro.toadext.sql;

import java.util.EventObject;

/**
 * The event source is always the executor, so getSqlExecutor can cast it.
 */
public class SqlExecutionEvent extends EventObject {

	private static final long serialVersionUID = -1644329753288168158L;
	private final ISqlCommand cmd;
	public final ISqlExecutionListener.SqlExecutionEventType type;

	public SqlExecutionEvent(ISqlExecutor executor, ISqlExecutionListener.SqlExecutionEventType type, ISqlCommand cmd) {
		super(executor);
		this.type = type;
		this.cmd = cmd;
	}
	
	/**
	 * @return the {@link ISqlExecutor} that fired this event.
	 */
	public ISqlExecutor getSqlExecutor() {
		return (ISqlExecutor)this.source;
	}
	
	/**
	 * @return the {@link ISqlCommand} this event relates to or null.
	 */
	public ISqlCommand getSqlCommand() {
		// Null for ON_LOGON and ON_LOGOFF events fired by SqlExecutor.
		return cmd; 
	}
}
