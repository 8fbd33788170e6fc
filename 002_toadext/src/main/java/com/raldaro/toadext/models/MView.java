/*
 * Base for view-like schema objects. Source text and compile errors load on first access and stay
 * cached until refresh clears them. Columns start in a collection with no resolver, so they stay
 * empty until models are put into it; refresh marks them for a deferred reload. Renaming and
 * comment changes run as SQL scripts, and the local state changes only after a script succeeds.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.OraUtil;

import java.util.Collection;
import java.util.Collections;

public abstract class MView extends AbstractGrantableDBO implements IMView, IRenameable {
	private String source;
	private String comment = "";
	private boolean valid;
	private Collection<MCompileError> errors;
	
	private final IModelCollection<MColumn> columns;
	private final IModelCollection<IMTrigger> triggers;
	
	protected MView(IMSchema schema, String name, ModelType type) {
		super(schema, name, type);
		// No resolver is passed, so this collection never loads on its own; models must be put
		// into it.
		this.columns = new ModelCollection<MColumn>(null, MColumn.class);
		this.triggers = new TriggerCollection(getSchema().getTriggers(), this);
	}

	public GrantType[] getUsedPrivilegeTypes() {
		return new GrantType[] {GrantType.SELECT};
	}
	
	public String getSource() {
		if(source == null) {
			// Stays cached until refresh sets it back to null.
			source = loadSource(true);
		}
		return source;
	}

	public final boolean isWrapped() {
		return false;
	}
	
	public MColumn getColumn(String columnName) {
		return getColumns().get(columnName);
	}

	public IModelCollection<MColumn> getColumns() {
		return columns;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment==null?"":comment;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isCompiledWithDebug() {
		return false;
	}

	public void setCompileWithDebug(boolean debug) {
	}

	public Collection<MCompileError> getCompileErrors() {
		if (errors == null) {
			errors = MCompileError.load(this);
		}
		return errors;
	}

	public void setBlankErrorsCollection() {
		// An empty list keeps getCompileErrors from loading, because it loads only while the field
		// is null.
		errors = Collections.emptyList();
	}

	public boolean modifyComment(String newValue) {
		// The comment field changes only when the script reports success, which keeps it in step
		// with the database.
		boolean ok = runScript(null, MTable.modifyComment(this, newValue));
		if (ok) {
			setComment(newValue);
		}
		return ok;
	}

	public IModelCollection<IMTrigger> getTriggers() {
		return this.triggers;
	}
	
	@Override
	public boolean refresh() {
		this.source = null;
		this.errors = null;
		if(super.refresh()) {
			// Passing false defers the column reload until the columns are next read.
			columns.reload(false);
			return true;
		}
		return false;
	}

	public SqlScript getRenameScript(String newName) {
		// Only plain views in the default schema get a script; a materialized view, or a view in
		// another schema, gets null.
		if (getType() != ModelType.VIEW || !getSchema().isDefaultSchema()) {
			return null;
		}
		final SqlScript script = new SqlScript();
		script.append("RENAME " + getDisplayName() + " TO " + OraUtil.makeDisplayName(newName));
		return script;
	}

	public abstract String loadSource(boolean force);
}
