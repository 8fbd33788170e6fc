/*
 * Helpers that wrap a script, a command or a fetch into an ISqlRunnable and pass it to the
 * executor's run, so the executor's runner decides how the work is carried out.
 */
package com.raldaro.toadext.sql;

import com.raldaro.toadext.sql.dataset.IDataset;

import java.sql.ResultSet;
import java.sql.Statement;

public abstract class SqlRunnable implements ISqlRunnable {

	public static boolean run(ISqlExecutor executor, final ISqlScript script) {
		return executor.run(new SqlScriptRunnable(script));
	}

	public static boolean run(ISqlExecutor executor, final ISqlCommand cmd) {
		return executor.run(new SqlCommandRunnable(cmd));
	}
	
	/**
	 * The dataset is filled in finally, with a null result set when fetch fails, before the
	 * command is closed; the dataset is returned whatever the runner did.
	 */
	public final static IDataset fetch(ISqlExecutor executor, final SqlCommand cmd) {
		final IDataset ds = executor.newDataset();

		executor.run(new ISqlRunnable(){
			@Override
			public void run(ISqlExecutor executor) throws Exception {
				ResultSet rs = null;
				try {
					rs = executor.fetch(cmd);
				} finally {
					ds.fetch(executor, rs);
					cmd.close();
				}
			}
			
		});
		
		return ds;
	}
	
	static class SqlScriptRunnable implements ISqlRunnable {

		private final ISqlScript script;

		public SqlScriptRunnable(ISqlScript script) {
			this.script = script;
		}
		
		public void run(ISqlExecutor executor) throws Exception {
			executor.execute(script);
		}
		
	}
	
	static class SqlCommandRunnable implements ISqlRunnable {

		private final ISqlCommand cmd;

		public SqlCommandRunnable(ISqlCommand cmd) {
			this.cmd = cmd;
		}
		
		public void run(ISqlExecutor executor) throws Exception {
			Statement stmt = executor.execute(this.cmd);
			// A statement with a result set stays open for the caller to read; any other is closed
			// here.
			if (stmt != null && stmt.getResultSet() == null) {
				stmt.close();
			}
		}
		
	}
}
