/*
 * Models a package specification, which has no executable part. getBody therefore builds a
 * synthetic PlSqlBlock whose declaration units are the spec's declarations and whose body and
 * exception lists are empty. getRegion finds the declaration text between the first " as " or " is
 * " and the closing END. The nested Parser walks that masked text with regex detectors and turns
 * each match into a typed unit through UnitFactory. The body and the units are each computed once
 * and cached.
 */
package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreatePackageStatement extends CreateStatement implements IStoredProcedure, IParentUnit {

	private static final Parser parser = new Parser();
	/**
	 * Whitespace, "as" or "is", then whitespace; the end of the first match is where the
	 * declarations start.
	 */
	private static final Pattern PATTERN_START = Pattern.compile("\\s[ai]s\\s");
	
	private IPlSqlUnit[] units;
	private IPlSqlBlock body;
	
	public CreatePackageStatement(Region region, String source) {
		super(region, source);
	}

	@Override
	protected final String getRegEx() {
		return "create\\s+(or\\s+replace\\s+)?package(\\s+|\\z)";
	}

	public IPlSqlUnit[] getChildUnits() {
		// The statement's only child is the body block; the declarations hang below the block.
		return new IPlSqlUnit[] { getBody() };
	}
	
	public IPlSqlBlock getBody() {
		if (body == null) {
			// The region is computed on the same masked copy that getAllUnits uses, so both agree
			// on offsets.
			String source = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);
			body = new PlSqlBlock(this, getRegion(source)) {

				@Override
				public List<IPlSqlUnit> getDeclarationUnits() {
					return Arrays.asList(CreatePackageStatement.this.getAllUnits());
				}

				@Override
				public int getBeginOffset() {
					// This uses the block's own offset and source, so the begin offset lies at the
					// block's end, because a spec has no BEGIN part.
					return getOffset() + getSource().length();
				}

				@Override
				public List<IPlSqlUnit> getBodyUnits() {
					return Collections.emptyList();
				}

				@Override
				public List<IPlSqlUnit> getExceptionUnits() {
					return Collections.emptyList();
				}

				@Override
				public int getExceptionOffset() {
					return getOffset() + getSource().length();
				}

				@Override
				public IPlSqlUnit[] getChildUnits() {
					return CreatePackageStatement.this.getAllUnits();
				}
				
			};
		}
		return body;
	}

	/**
	 * Returns an absolute DECLARE region from just after the first " as "/" is " up to the END
	 * that closes the package. If there is no as/is, it returns an empty OTHER region at the end
	 * of the statement.
	 */
	private Region getRegion(String source) {
		
		Matcher startMatcher = PATTERN_START.matcher(source);
		
		if ( startMatcher.find() ) {
			
			// The pattern matches "end", an optional package name and ";", followed by a "/" on a
			// following line or by end of text. The bare \z alternative always matches, so find()
			// always succeeds, and a missing END makes the region run to the end of the text.
			String endString = "end(\\s+" + Pattern.quote( getName() ) + ")?\\s*;((\\s*\\n/)|(\\s*\\z))|\\z";
			Matcher stopMatcher = Pattern.compile(endString, Pattern.CASE_INSENSITIVE).matcher(source);
			stopMatcher.find();
			
			// Example: in "create package p as x number; end p;", start is 20 and END is found at
			// 30, giving length 10 for "x number; ".
			int start = startMatcher.end();
			int length = stopMatcher.start() - start;

			return new Region(UnitType.DECLARE, getOffset() + start, length);
		}
		else return new Region(UnitType.OTHER, getOffset() + source.length(), 0);
	}

	/**
	 * getBody is passed as the parent. Parser.getUnits subtracts the offset of the block's parent
	 * (this statement) from the block's offset to find where to start in the masked source.
	 */
	private IPlSqlUnit[] getAllUnits() {
		if ( units == null ) {
			String source = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);
			Region region = getRegion(source);
			units = parser.getUnits(getBody(), region, source);
		}
		return units;
	}
	
	public final String getPlDoc() {
		return getBody().getPlDoc();
	}

	/**
	 * At each position the detectors are tried in order and the first match wins. The keyword
	 * detectors must therefore precede the ITEM detector, whose start pattern "." accepts any
	 * character.
	 */
	private static class Parser {
		
		private static final List<IRegionDetector> detectors;
		private static final Map<IType, Class<? extends Region>> classMap;
		private static final UnitFactory factory;
		
		static {
			detectors = new ArrayList<IRegionDetector>();
			classMap = new HashMap<IType, Class<? extends Region>>();
			
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.PROCEDURE, "procedure\\s+", ";|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.FUNCTION, "function\\s+", ";|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.CURSOR, "cursor\\s", ";", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.PRAGMA, "pragma\\s", ";", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.TYPE, "type\\s", ";", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.SUBTYPE, "subtype\\s", ";", 0) );
			detectors.add( new RegionDetectorFactory.ExceptionDeclarationDetector() );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.ITEM, ".", ";|\\z", 0) );
			
			// Maps each detected type to the unit class that UnitFactory creates; TYPE and SUBTYPE
			// become plain PlSqlUnit instances.
			classMap.put(UnitType.PROCEDURE, ProcedureDeclaration.class);
			classMap.put(UnitType.FUNCTION, FunctionDeclaration.class);
			classMap.put(UnitType.CURSOR, CursorDeclaration.class);
			classMap.put(UnitType.PRAGMA, Pragma.class);
			classMap.put(UnitType.TYPE, PlSqlUnit.class);
			classMap.put(UnitType.SUBTYPE, PlSqlUnit.class);
			classMap.put(UnitType.EXCEPTION_DECLARATION, ExceptionDeclaration.class);
			classMap.put(UnitType.ITEM, ItemDeclaration.class);
			
			factory = new UnitFactory(classMap);
		}
		
		IPlSqlUnit[] getUnits(IPlSqlUnit parent, Region region, String source) {

			List<PlSqlUnit> result = new ArrayList<PlSqlUnit>();
			// Converts the block's absolute offset into an index into the statement source. In the
			// example above this is 20, and stop is 20 + 10 = 30.
			int offset = parent.getOffset() - parent.getParent().getOffset();
			int stop = offset + region.getLength();
			
			offset = Str.findNextNonWhitespace(source, offset);

			while (offset < stop) {
				for (IRegionDetector detector : detectors) {
					Region matching = detector.matches(source, offset);
					if (matching != null) {
						// A match that ends at or past stop is discarded. In the example, if ITEM
						// returns the 9 characters "x number;", offset becomes 29, which is below
						// 30, so the unit is kept.
						offset += matching.getLength();
						if (offset < stop) {
							// Detector offsets are relative to the statement source, so the
							// statement's absolute offset is added back before the unit is
							// created.
							matching = new Region(matching.getType(), matching.getOffset() + parent.getParent().getOffset(), matching.getLength());
							result.add((PlSqlUnit) factory.createTypedUnit(parent, matching));
							break;
						}
					}
				}
				offset = Str.findNextNonWhitespace(source, offset);
			}
			
			return result.toArray(new IPlSqlUnit[result.size()]);
		}
	}
	
}
