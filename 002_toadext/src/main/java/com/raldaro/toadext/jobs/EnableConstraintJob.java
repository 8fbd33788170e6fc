/*
 * Enables or disables table constraints with one ALTER TABLE statement per constraint, and the
 * flag also picks the progress title.
 */
package com.raldaro.toadext.jobs;

import com.raldaro.toadext.models.MConstraint;
import com.raldaro.toadext.sql.SqlCommand;

import java.util.List;

public class EnableConstraintJob extends AbstractSqlJob {


	public EnableConstraintJob(List<MConstraint> constraints, boolean enable) {
		super("Alter Constraints");
		setRunnable(new EnableConstraintRunnable(constraints, enable));
	}
	
	static final class EnableConstraintRunnable extends AbstractSqlJob.JobRunnable<MConstraint> {
		
		private final boolean enable;
	
		EnableConstraintRunnable(List<MConstraint> constraints, boolean enable) {
			super(constraints, "Alter Constraints", enable ? "Enable {0}" : "Disable {0}");
			this.enable = enable;
		}
	
		@Override
		protected SqlCommand getCommand(MConstraint dbo) {
			StringBuilder source = new StringBuilder();
			source.append("ALTER TABLE ");
			// The table is written with getDisplayName(true), but the constraint uses
			// getDisplayName() with no argument, giving "ALTER TABLE <table> ENABLE CONSTRAINT
			// <constraint>".
			source.append(dbo.getParent().getDisplayName(true));
			source.append(enable ? " ENABLE CONSTRAINT " : " DISABLE CONSTRAINT ");
			source.append(dbo.getDisplayName());
			return new SqlCommand(source);
		}
	}
}
