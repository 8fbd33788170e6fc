/*
 * Enables or disables triggers in the background with one ALTER TRIGGER <name> ENABLE or DISABLE
 * statement per trigger. Progress shows "Enable {0}" or "Disable {0}" filled with each trigger's
 * name.
 */
package com.raldaro.toadext.jobs;

import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.sql.SqlCommand;

import java.util.List;

public class EnableTriggerJob extends AbstractSqlJob {
	
	public EnableTriggerJob(List<IMTrigger> triggers, boolean enable) {
		super("Alter Triggers");
		setRunnable(new EnableTriggerRunnable(triggers, enable));
	}
	
	static final class EnableTriggerRunnable extends AbstractSqlJob.JobRunnable<IMTrigger> {

		private final boolean enable;
	
		EnableTriggerRunnable(List<IMTrigger> trigger, boolean enable) {
			super(trigger, "Alter Triggers", enable ? "Enable {0}" : "Disable {0}");
			this.enable = enable;
		}

		@Override
		protected SqlCommand getCommand(IMTrigger dbo) {
			StringBuilder source = new StringBuilder();
			source.append("ALTER TRIGGER ");
			source.append(dbo.getDisplayName(true));
			source.append(enable ? " ENABLE" : " DISABLE");
			// After this succeeds, the inherited refresh hook reloads the trigger before the next
			// one.
			return new SqlCommand(source.toString());
		}
	}
}
