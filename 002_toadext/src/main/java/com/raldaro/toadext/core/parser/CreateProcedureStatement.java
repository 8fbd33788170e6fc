/*
 * A CREATE [OR REPLACE] PROCEDURE statement. Its body block comes from a shared resolver built
 * with "as" and "is", and CreateFunctionStatement overrides only its name pattern. Parameters are
 * scanned from this statement on first request and cached.
 */
package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.models.Parameter;

import java.util.List;

public class CreateProcedureStatement extends CreateStoredProcedureStatement implements IParameterizedUnit {

	private static StoredProcedureBodyResolver bodyResolver = new StoredProcedureBodyResolver("as", "is");
	
	private List<Parameter> parameters;

	public CreateProcedureStatement(Region region, String source) {
		super(region, source, bodyResolver);
	}

	@Override
	protected String getRegEx() {
		return "create\\s+(or\\s+replace\\s+)?procedure(\\s+|\\z)";
	}

	public final List<Parameter> getParameters() {
		if (parameters == null) {
			ParameterScanner scanner = new ParameterScanner(this);
			parameters = scanner.getParameters();
		}
		return parameters;
	}
	
}
