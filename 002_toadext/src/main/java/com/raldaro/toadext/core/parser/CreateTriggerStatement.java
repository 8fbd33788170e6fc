/*
 * A CREATE [OR REPLACE] TRIGGER statement whose body is located with a resolver built with
 * "declare" and "begin".
 */
package com.raldaro.toadext.core.parser;

public class CreateTriggerStatement extends CreateStoredProcedureStatement {

	private static StoredProcedureBodyResolver bodyResolver = new StoredProcedureBodyResolver("declare", "begin");

	public CreateTriggerStatement(Region region, String source) {
		super(region, source, bodyResolver);
	}

	@Override
	protected final String getRegEx() {
		return "create\\s+(or\\s+replace\\s+)?trigger(\\s+|\\z)";
	}
	
}
