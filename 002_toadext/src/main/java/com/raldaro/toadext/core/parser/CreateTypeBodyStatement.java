/*
 * A CREATE TYPE BODY statement resolved like a package body, with "as" and "is". The difference is
 * that every body block it creates gets a detector array with the type-body patterns placed before
 * the general PL/SQL patterns.
 */
package com.raldaro.toadext.core.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateTypeBodyStatement extends CreateStoredProcedureStatement {
	
	private final static StoredProcedureBodyResolver bodyResolver;
	
	static {
		bodyResolver = new TypeBodyBodyResolver();
	}

	public CreateTypeBodyStatement(Region region, String source) {
		super(region, source, bodyResolver);
	}

	@Override
	protected final String getRegEx() {
		return "create\\s+(or\\s+replace\\s+)?type\\s+body(\\s+|\\z)";
	}
	
	/**
	 * Overrides block creation to install the combined detector array. The array is built once in
	 * the static initializer and shared by every block this resolver creates.
	 */
	private static class TypeBodyBodyResolver extends StoredProcedureBodyResolver {
		
		private final static IRegionDetector[] detectors;
		
		static {
			List<IRegionDetector> list = new ArrayList<IRegionDetector>();
			// The type-body patterns go first and the general PL/SQL patterns follow them in the
			// array.
			list.addAll( Arrays.asList(RegionDetectorFactory.TYPE_BODY_PATTERNS) );
			list.addAll( Arrays.asList(RegionDetectorFactory.PLSQL_PATTERNS) );
			detectors = list.toArray( new IRegionDetector[ list.size() ] );
		}
		
		TypeBodyBodyResolver() {
			super("as", "is");
		}
		
		@Override
		protected PlSqlBlock createTypedUnit(IPlSqlUnit parent, Region region, String source) {
			PlSqlBlock block = super.createTypedUnit(parent, region, source);
			block.setRegionDetectors(detectors);
			return block;
		}
		
	}
}
