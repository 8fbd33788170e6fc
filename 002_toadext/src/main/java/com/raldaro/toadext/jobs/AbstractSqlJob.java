/*
 * Base for background jobs that run one SQL command per database object on a private executor. A
 * subclass constructor hands a runnable to setRunnable before the job is scheduled. run then opens
 * an executor from the runnable's connection, lets the runnable work through its objects with
 * progress reporting, and logs the executor off. JobRunnable supplies that loop, and subclasses
 * supply each object's command plus optional refresh and finish hooks.
 */
package com.raldaro.toadext.jobs;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IStoredDBO;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.SqlRunnable;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

abstract class AbstractSqlJob extends Job {
	
	private IJobRunnable run;
	
	protected AbstractSqlJob(String name) {
		super(name);
	}
	
	protected void setRunnable(IJobRunnable sqlRunnable) {
		run = sqlRunnable;
	}
	
	IJobRunnable getRunnable() {
		return run;
	}
	
	@Override
	protected IStatus run(final IProgressMonitor monitor) {
		IJobRunnable runnable = getRunnable();
		// the job runs on its own executor, closed when done
		final ISqlExecutor executor;
		try {
			// If no executor can be created, the job ends with an ERROR status and the runnable is
			// never called.
			executor = runnable.getConnection().createSqlExecutor();
		} catch (SqlExecutionException e) {
			return new Status(IStatus.ERROR, "com.raldaro.toadext", e.getMessage(), e);
		}
		try {
			runnable.run(executor, monitor);
		} finally {
			// In finally, so the executor is logged off even when the runnable throws.
			executor.logoff();
		}
		// OK is returned even when the runnable stopped at a failed command.
		return Status.OK_STATUS;
	}

	/**
	 * Work done by the job on the given executor
	 */
	interface IJobRunnable {
		void run(ISqlExecutor executor, IProgressMonitor monitor);
		IMConnection getConnection();
	}

	protected abstract static class JobRunnable<M extends IStoredDBO> implements IJobRunnable {
		
		private final List<? extends M> dbos;
		private final String taskName;
		private final String taskSubName;

		public JobRunnable(List<? extends M> dbos, String jobName, String progressTitle) {
			this.dbos = dbos;
			this.taskName = jobName;
			this.taskSubName = progressTitle;
		}
		
		@Override
		public void run(ISqlExecutor executor, IProgressMonitor monitor) {
			// One unit of work per object, so the progress total equals the list size.
			monitor.beginTask(taskName, dbos.size());
			for (M dbo : dbos) {
				// taskSubName is a MessageFormat pattern: "Compile {0}" with an object named EMP
				// shows "Compile EMP".
				monitor.setTaskName(MessageFormat.format(taskSubName, dbo.getName()));
				boolean ok = SqlRunnable.run(executor, getCommand(dbo));
				// The first failed command ends the loop before that object is refreshed or
				// counted as worked.
				if (!ok) {
					break;
				}
				refresh(dbo);
				monitor.worked(1);
				// Cancellation is checked only between objects, after the current command has
				// finished.
				if (monitor.isCanceled()) {
					break;
				}
			}
			// finish runs after a failure or a cancel as well as after the whole list.
			finish();
		}
		
		protected void refresh(final M dbo) {
			dbo.refresh();
		}
		
		protected void finish() {
		}

		@Override
		public final IMConnection getConnection() {
			// Takes the connection from the first object, so the list must not be empty, and every
			// command runs on that one connection.
			return dbos.get(0).getConnection();
		}

		protected abstract SqlCommand getCommand(final M dbo);
	}
}
