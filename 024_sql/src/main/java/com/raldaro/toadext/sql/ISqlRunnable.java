package com.raldaro.toadext.sql;

/**
 * Checked exceptions thrown here are wrapped in RuntimeException by the default runner.
 */
public interface ISqlRunnable {

	/**
	 * Operation to run with the given executor.
	 * 
	 * @param executor
	 */
	public void run(ISqlExecutor executor) throws Exception; 

}
