/*
 * A procedure-like unit whose name is located after the words "constructor function".
 */
package com.raldaro.toadext.core.parser;

public class Constructor extends Procedure {

	public Constructor(IPlSqlUnit parent, Region region) {
		super(parent, region);
	}
	
	@Override
	protected ObjectNameResolver createObjectNameResolver() {
		return new ObjectNameResolver("constructor\\s+function\\s+", getSource());
	}
	
}
