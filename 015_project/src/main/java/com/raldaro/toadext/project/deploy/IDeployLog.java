package com.raldaro.toadext.project.deploy;

import java.util.Calendar;
import java.util.List;

/**
 * Result of one deploy run: every deployed file with its status, the run's start and end times,
 * and counts of deployed and not deployed files.
 */
public interface IDeployLog {

	/**
	 * Return all deploy log items (deployed files with status message).
	 */
	List<IDeployItem> getItems();

	/**
	 * Return false if all items were deploy successfully.
	 */
	boolean isAnyDeployError();

	/**
	 * Return false if all items has not any deploy success.
	 */
	boolean isAnyDeploySuccess();

	/**
	 * Return true if any item has at least one compile error.
	 */
	boolean isAnyCompileError();

	/**
	 * Return true if any item has at least one error (compile or deploy/upload)
	 */
	boolean isAnyError();
	
	/**
	 * Return starting time of the whole deploy task.
	 */
	Calendar getStartTime();
	
	/**
	 * Return ending time of the whole deploy task.
	 */
	Calendar getEndTime();
	
	/**
	 * Return count of deployed files
	 */
	int getDeployedCount();
	
	/**
	 * Return count of not deployed files
	 */
	int getNotDeployedCount();

}
