/*
 * Runs a caller-given SQL template once per table, with each "{$name}" replaced by the table's
 * getDisplayName(true). The inherited refresh reloads each table right after its command succeeds.
 */
package com.raldaro.toadext.jobs;

import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.sql.SqlCommand;

import java.util.List;

public class AnalyzeTableJob extends AbstractSqlJob {


	public AnalyzeTableJob(List<IMTable> dbos, String source) {
		super("Analyze Tables");
		setRunnable(new AnalyzeTableRunnable(dbos, source));
	}
	
	static final class AnalyzeTableRunnable extends AbstractSqlJob.JobRunnable<IMTable> {
		
		private final String source;

		AnalyzeTableRunnable(List<IMTable> tables, String source) {
			super(tables, "Analyze Tables", "Analyze {0}");
			this.source = source;
		}

		@Override
		protected SqlCommand getCommand(IMTable dbo) {
			return new SqlCommand(source.replace("{$name}", dbo.getDisplayName(true)));
		}
	}
}
