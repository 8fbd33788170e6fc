/*
 * Base for CREATE statements. Each subclass supplies a regex for its leading keywords, and the
 * name and name offset are resolved from the statement source with that regex. One
 * ObjectNameResolver is created on first request and reused, so getRegEx is called at most once
 * per statement.
 */
package com.raldaro.toadext.core.parser;

public abstract class CreateStatement extends SqlStatement implements INamedUnit {

	private ObjectNameResolver nameResolver;
	
	public CreateStatement(Region region, String source) {
		super(region, source);
	}

	public String getName() {
		return getObjectNameResolver().getName();
	}

	public int getNameOffset() {
		return getObjectNameResolver().getOffset();
	}

	private ObjectNameResolver getObjectNameResolver() {
		if (nameResolver == null) {
			nameResolver = new ObjectNameResolver(getRegEx(), getSource());
		}
		return nameResolver;
	}
	
	protected abstract String getRegEx();
	
}
