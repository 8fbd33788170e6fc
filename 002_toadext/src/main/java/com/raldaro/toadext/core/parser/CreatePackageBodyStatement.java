/*
 * A CREATE PACKAGE BODY statement. Its body block comes from one resolver built with "as" and
 * "is", shared through a static field, and its name follows "package body".
 */
package com.raldaro.toadext.core.parser;

public class CreatePackageBodyStatement extends CreateStoredProcedureStatement {

	private final static StoredProcedureBodyResolver bodyResolver;
	
	static {
		bodyResolver = new StoredProcedureBodyResolver("as", "is");
	}
	
	public CreatePackageBodyStatement(Region region, String source) {
		super(region, source, bodyResolver);
	}

	@Override
	protected final String getRegEx() {
		return "create\\s+(or\\s+replace\\s+)?package\\s+body(\\s+|\\z)";
	}
	
}
