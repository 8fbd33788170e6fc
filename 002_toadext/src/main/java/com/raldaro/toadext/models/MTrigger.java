/*
 * Models a database trigger and its attributes, which are filled by setters. The schema is stored
 * apart from the parent model, and getSchema and getConnection use that stored schema. Source text
 * and compile errors are loaded lazily and cached; reload clears both caches before delegating to
 * the superclass. makeScript emits the source followed by a slash terminator.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.OraUtil;

import java.util.Collection;
import java.util.Collections;

public abstract class MTrigger extends AbstractStoredDBO implements IMTrigger, IRenameable {

	private Collection<MCompileError> errors;
	private boolean enabled;
	private boolean valid;
	private boolean debug;
	private String triggerType;
	private String events;
	private String whenClause;
	private String source;
	private final IMSchema schema;
	private final IMTrigger.BaseObjectTypes baseObjectType;

	protected MTrigger(final IMSchema schema, final IModel parent,
			final String name, final IMTrigger.BaseObjectTypes baseObjectType) {
		super(parent, name, ModelType.TRIGGER);
		this.schema = schema;
		this.baseObjectType = baseObjectType;
	}

	public IMTrigger.BaseObjectTypes getBaseObjectType() {
		return baseObjectType;
	}

	public IMConnection getConnection() {
		return getSchema().getConnection();
	}

	public IMSchema getSchema() {
		return this.schema;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getEvents() {
		return events;
	}

	public void setEvents(String events) {
		this.events = events;
	}

	public String getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getWhenClause() {
		return whenClause;
	}

	public void setWhenClause(String whenClause) {
		this.whenClause = whenClause;
	}

	/**
	 * Appends nothing when no source can be loaded, so the script is returned unchanged.
	 */
	public SqlScript makeScript(SqlScript script) {
		final String source = getSource();
		if (source != null) {
			script.append(new SqlCommand(source, "\n/"));
		}
		return script;
	}

	public SqlScript getRenameScript(String newName) {
		final SqlScript script = new SqlScript();
		script.append("ALTER TRIGGER " + getDisplayName(true) + " RENAME TO " + OraUtil.makeDisplayName(newName));
		return script;
	}

	/**
	 * Implemented by subclasses to fetch the trigger text; getSource always passes true.
	 */
	public abstract String loadSource(boolean force);

	/**
	 * Cached after the first load. If loadSource returns null, it is called again on the next
	 * request.
	 */
	public final String getSource() {
		if (source == null) {
			this.source = loadSource(true);
		}
		return source;
	}

	public final boolean isWrapped() {
		return false;
	}

	public boolean isCompiledWithDebug() {
		return debug;
	}

	public void setCompiledWithDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Delegates to setCompiledWithDebug, so both setters change the same flag.
	 */
	public void setCompileWithDebug(boolean debug) {
		setCompiledWithDebug(debug);
	}

	/**
	 * Stores an immutable empty list, so getCompileErrors returns it without loading errors from
	 * the database.
	 */
	public void setBlankErrorsCollection() {
		errors = Collections.emptyList();
	}

	@Override
	public final boolean reload() {
		source = null;
		errors = null;
		return super.reload();
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public final INamedModel getParent() {
		return (INamedModel) super.getParent();
	}

	/**
	 * Loaded on first call and cached until reload or setBlankErrorsCollection replaces it.
	 */
	public Collection<MCompileError> getCompileErrors() {
		if (errors == null) {
			errors = MCompileError.load(this);
		}
		return errors;
	}

}
