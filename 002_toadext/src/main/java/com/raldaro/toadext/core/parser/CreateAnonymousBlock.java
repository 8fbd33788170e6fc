/*
 * An anonymous block statement. Its body comes from a resolver built with "declare" and "begin".
 * It has no name, so getName returns an empty string at offset 0, and the null regex is never
 * needed by those methods.
 */
package com.raldaro.toadext.core.parser;

public class CreateAnonymousBlock extends CreateStoredProcedureStatement {
	
	private static StoredProcedureBodyResolver bodyResolver = new StoredProcedureBodyResolver("declare", "begin");
	
	public CreateAnonymousBlock(Region region, String source) {
		super(region, source, bodyResolver);
	}

	@Override
	protected String getRegEx() {
		return null;
	}
	
	@Override
	public String getName() {
		return "";
	}
	
	@Override
	public int getNameOffset() {
		return 0;
	}
	
}
