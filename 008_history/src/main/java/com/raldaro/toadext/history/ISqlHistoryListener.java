package com.raldaro.toadext.history;

/**
 * An interface for the applicable listeners for the history service. 
 */ 
public interface ISqlHistoryListener {
	/**
	 * Notifies the listener of a change in the history.
	 * @param event the corresponding event
	 */
	public void changed(SqlHistoryEvent event);
}
