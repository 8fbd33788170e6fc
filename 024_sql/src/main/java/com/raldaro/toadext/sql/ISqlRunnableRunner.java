package com.raldaro.toadext.sql;

/**
 * Runs an {@link SqlRunnable} when requested by an {@link ISqlExecutor}.
 * @see {@link ISqlExecutor#run(ISqlRunnable)}.
 */
public interface ISqlRunnableRunner {

	/**
	 * Execute the {@link SqlRunnable}.
	 * 
	 * @param executor
	 * @param runnable
	 * @return true, if the {@link ISqlRunnable} has been run.
	 */
	public boolean run(ISqlExecutor executor, ISqlRunnable runnable);

}
