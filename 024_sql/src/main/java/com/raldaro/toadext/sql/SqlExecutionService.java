/*
 * Process-wide singleton that fans SQL execution events out to its own listeners. Every registered
 * executor gets the same forwarding listener.
 */
package com.raldaro.toadext.sql;

import com.raldaro.toadext.util.ListenerList;

public final class SqlExecutionService implements ISqlExecutionService {

	private static ISqlExecutionService instance = new SqlExecutionService();
	private final ListenerList<ISqlExecutionListener> listeners = new ListenerList<ISqlExecutionListener>(); 

	/**
	 * Shared forwarder that walks the current listener list on each event, so listeners added to
	 * the service later still get events from executors registered earlier.
	 */
	private final ISqlExecutionListener listener = new ISqlExecutionListener() {
		public void handleEvent(SqlExecutionEvent e) {
			for (ISqlExecutionListener l : listeners) {
				l.handleEvent(e);
			}
		}
	};
	
	public static ISqlExecutionService getDefault() {
		return instance;
	}

	private SqlExecutionService() {
	}

	public void addListener(ISqlExecutionListener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(ISqlExecutionListener listener) {
		this.listeners.remove(listener);
	}
	
	public void registerExecutor(ISqlExecutor executor) {
		executor.addListener(listener);
	}
	
}
