/*
 * Runs a caller-given SQL template once per index with "{$name}" filled in, and refreshes the
 * indexes' parent objects once all commands are done.
 */
package com.raldaro.toadext.jobs;

import com.raldaro.toadext.models.IStoredDBO;
import com.raldaro.toadext.models.MIndex;
import com.raldaro.toadext.sql.SqlCommand;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnalyzeIndexJob extends AbstractSqlJob {
	
	public AnalyzeIndexJob(List<MIndex> dbos, String source) {
		super("Analyze Indexes");
		setRunnable(new AnalyzeIndexRunnable(dbos, source));
	}
	
	static final class AnalyzeIndexRunnable extends AbstractSqlJob.JobRunnable<MIndex> {
		
		/**
		 * Parents gathered during the run; because it is a set, a parent shared by several indexes
		 * is refreshed once in finish.
		 */
		private final Set<IStoredDBO> dbos = new HashSet<IStoredDBO>();
		
		private final String source;

		AnalyzeIndexRunnable(List<MIndex> indexes, String source) {
			super(indexes, "Analyze Indexes", "Analyze {0}");
			this.source = source;
		}

		@Override
		protected void finish() {
			// refresh objects after analyze is done
			for (IStoredDBO o : dbos) {
				o.refresh();
			}
		}
		
		@Override
		protected void refresh(MIndex dbo) {
			// Replaces the per-object refresh: the index itself is not refreshed, and only its
			// parent is remembered for finish.
			dbos.add(dbo.getParent());
		}
		
		@Override
		protected SqlCommand getCommand(MIndex dbo) {
			// String.replace fills every "{$name}" in the template with the name from
			// getDisplayName(true).
			return new SqlCommand(source.replace("{$name}", dbo.getDisplayName(true)));
		}
	}
}
