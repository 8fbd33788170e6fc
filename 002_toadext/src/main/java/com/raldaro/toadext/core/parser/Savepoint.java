package com.raldaro.toadext.core.parser;

/**
 * Represents a <code>savepoint</code> statement.
 *
 */
public class Savepoint extends PlSqlUnit {
	/**
	 * Field initializers run after the superclass constructor, so getSource() already sees this
	 * unit's region.
	 */
	private final ObjectNameResolver resolver = new ObjectNameResolver(
			"savepoint\\s*", getSource());

	public Savepoint(IPlSqlUnit parent, Region region) {
		super(parent, region);
	}

	/**
	 * Get the name of the defined savepoint.
	 *
	 * @return the savepoint name
	 */
	public String getName() {
		return resolver.getName();
	}
}
