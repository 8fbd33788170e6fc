/*
 * A CREATE [OR REPLACE] FUNCTION statement; it reuses procedure handling and changes only the
 * pattern that locates the name.
 */
package com.raldaro.toadext.core.parser;

public class CreateFunctionStatement extends CreateProcedureStatement {

	public CreateFunctionStatement(Region region, String source) {
		super(region, source);
	}

	@Override
	protected final String getRegEx() {
		return "create\\s+(or\\s+replace\\s+)?function(\\s+|\\z)";
	}
	
}
