package com.raldaro.toadext.sql;

/**
 * Central listener hub. Listeners added here receive events from every registered executor,
 * including executors registered before the listener was added.
 */
public interface ISqlExecutionService {

	/**
	 * Add a {@link ISqlExecutionListener} to receive SQL execution events.
	 * @param listener
	 */
	public void addListener(ISqlExecutionListener listener);

	/**
	 * Remove a {@link ISqlExecutionListener}.
	 * @param listener
	 */
	public void removeListener(ISqlExecutionListener listener);
	
	/**
	 * Register a {@link ISqlExecutor}. The {@link ISqlExecutionService}
	 * will notify all listeners of {@link SqlExecutionEvent}s related
	 * to the registered {@link ISqlExecutor}.
	 *  
	 * @param executor
	 */
	public void registerExecutor(ISqlExecutor executor);
	
}
