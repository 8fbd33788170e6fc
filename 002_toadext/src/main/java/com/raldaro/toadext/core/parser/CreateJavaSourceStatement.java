/*
 * A CREATE JAVA SOURCE statement. The name follows keywords that may include OR REPLACE, AND
 * RESOLVE or COMPILE, and NOFORCE.
 */
package com.raldaro.toadext.core.parser;

public class CreateJavaSourceStatement extends CreateStatement {

	public CreateJavaSourceStatement(Region region, String source) {
		super(region, source);
	}

	@Override
	protected final String getRegEx() {
		return "create\\s+(or\\s+replace\\s+)?(and\\s+((resolve)|(compile))\\s+)?(noforce\\s+)?java\\s+source\\s+named(\\s+|\\z)";
	}
	
}
