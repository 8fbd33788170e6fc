package com.raldaro.toadext.history;

import com.raldaro.toadext.history.services.ISqlHistoryService;

import java.util.EventObject;

/**
 * The event indicating a change in the history.
 */
public class SqlHistoryEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Creates a new sql history event.
	 * @param sqlHistoryService the sql history service 
	 */
	public SqlHistoryEvent(final ISqlHistoryService sqlHistoryService) {
		super(sqlHistoryService);
	}
	
	@Override
	public ISqlHistoryService getSource() {
		// The cast holds because the only constructor takes an ISqlHistoryService as the event
		// source.
		return (ISqlHistoryService) super.getSource();
	}
}
