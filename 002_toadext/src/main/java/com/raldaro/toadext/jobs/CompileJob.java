/*
 * Compiles stored program units with one ALTER ... COMPILE statement each, optionally with DEBUG.
 * The schemas of all units are gathered in the constructor. When the loop ends, every model
 * collection of a compilable class in those schemas is reloaded, on top of the inherited per-unit
 * refresh.
 */
package com.raldaro.toadext.jobs;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IBody;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.ISpec;
import com.raldaro.toadext.sql.SqlCommand;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompileJob extends AbstractSqlJob {

	public CompileJob(List<? extends ICompilableDBO> units, boolean debug) {
		super("Compile");
		setRunnable(new CompileRunnable(units, debug));
	}

	static final class CompileRunnable extends AbstractSqlJob.JobRunnable<ICompilableDBO> {
		
		private final boolean debug;
		private final Set<IMSchema> schemas = new HashSet<IMSchema>();

		CompileRunnable(List<? extends ICompilableDBO> units, boolean debug) {
			super(units, "Compile", "Compile {0}");
			this.debug = debug;
			for (ICompilableDBO unit : units) {
				schemas.add(unit.getSchema());
			}
		}
		
		@Override
		protected void finish() {
			// refresh all compilable dbos
			for (IMSchema schema : schemas) {
				for (IModelCollection col : schema.getModelCollections()) {
					Class cls = col.getModelClass();
					// isAssignableFrom keeps collections whose model class is ICompilableDBO or
					// any subtype of it.
					if (ICompilableDBO.class.isAssignableFrom(cls)) {
						col.reload(false);
					}
				}
			}
		}
	
		@Override
		protected SqlCommand getCommand(ICompilableDBO dbo) {
			StringBuilder source = new StringBuilder();
			source.append("ALTER ");
			// For a body or spec, only the first word of the type name is kept and the part is
			// named at the end. If the type name were "PACKAGE BODY", debug mode would give "ALTER
			// PACKAGE <name> COMPILE DEBUG BODY".
			if (dbo instanceof IBody || dbo instanceof ISpec) {
				// keep only the first word of the type name
				source.append(dbo.getType().getName().split(" ")[0]);
			} else {
				source.append(dbo.getType().getName());
			}
			source.append(" ");
			source.append(dbo.getDisplayName(true));
			source.append(" COMPILE");
			if (debug) {
				source.append(" DEBUG");
			}
			if (dbo instanceof IBody) {
				source.append(" BODY");
			} else if (dbo instanceof ISpec) {
				source.append(" SPECIFICATION");
			}
			return new SqlCommand(source);
		}
	}
}
