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

public class CreateTypeStatement extends CreateStatement implements IStoredProcedure, IParentUnit {

	private static final Parser parser = new Parser();
	private IPlSqlUnit[] units;
	
	public CreateTypeStatement(Region region, String source) {
		super(region, source);
	}

	@Override
	protected final String getRegEx() {
		return "create\\s+(or\\s+replace\\s+)?type(\\s+|\\z)";
	}

	/**
	 * Returns a DECLARE region, relative to the statement source, between the first "(" after the
	 * type keywords and its matching ")". If the keywords or "(" are missing, or the brackets
	 * after the keywords are unbalanced, it returns an empty OTHER region at the end of the source
	 * after trimming trailing ";" and "/".
	 */
	private Region getRegion(String source) {

		Matcher matcher = AS_OBJECT_PATTERN.matcher(source);
		
		int start = -1;
		int stop = -1;
		
		if ( matcher.find() ) {
			start = matcher.end();
		}
		else {
			
			matcher = AS_OPAQUE_PATTERN.matcher(source);
			
			if ( matcher.find() ) {
				start = matcher.end();
			}
			else {
				return new Region(UnitType.OTHER, Str.rtrim(source, ";/").length(), 0);
			}
		}
		
		// Example: in "create type t as object (a number, b date)", the keyword match ends at 24,
		// which is also where "(" is.
		stop = source.indexOf('(', start);
		
		if ( stop == -1 || !hasAllClosingBrackets( source.substring(start) ) ) {
			return new Region(UnitType.OTHER, Str.rtrim(source, ";/").length(), 0);
		}
		else {
			// If the matching ")" is at 41, the length is 41 - 24 - 1 = 16, so the region starts
			// at 25 and covers "a number, b date".
			int length = (Str.findClosingBracket(source, '(', ')', stop) - stop - 1);
			return new Region(UnitType.DECLARE, stop + 1, length);
		}
	}
	
	/**
	 * Balanced here means equal counts of "(" and ")"; their positions are not compared.
	 */
	private boolean hasAllClosingBrackets(String in) {
		
		int opening = Str.indexOfCount(in, '(');
		int closing = Str.indexOfCount(in, ')');
		
		if ( opening != closing ) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * The region is found on the masked source, but the parser receives the raw source and masks
	 * the slice itself. The region offset is relative, so the parser adds the parent's offset.
	 */
	private IPlSqlUnit[] getAllUnits() {
		if ( units == null ) {
			String source = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);
			Region region = getRegion(source);
			int offset = region.getOffset();
			int length = region.getLength();
			units = parser.getUnits(this, new Region(UnitType.OTHER, offset, length), getSource());
		}
		return units;
	}

	public IPlSqlUnit[] getChildUnits() {
		return new IPlSqlUnit[] { getBody() };
	}
	
	/**
	 * Not cached: each call masks the source and builds a new block, so getChildUnits and getPlDoc
	 * each create their own.
	 */
	public IPlSqlBlock getBody() {
		String source = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);
		Region region = getRegion(source);
		return new PlSqlBlock(this, region) {

			@Override
			public List<IPlSqlUnit> getDeclarationUnits() {
				return Arrays.asList(CreateTypeStatement.this.getAllUnits());
			}

			@Override
			public int getBeginOffset() {
				// A type spec has no BEGIN or EXCEPTION part, so both offsets are the block's
				// source length.
				return getSource().length();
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
				return getSource().length();
			}

			@Override
			public IPlSqlUnit[] getChildUnits() {
				return CreateTypeStatement.this.getAllUnits();
			}
			
		};
	}
	
	public final String getPlDoc() {
		
		// The block offset is used as an index into this statement's source, and single-line
		// comments are masked before searching for the doc markers.
		String source = Str.mask( getSource().substring(0, getBody().getOffset()), Str.MASK_SINGLE_LINE_COMMENTS );
		int start = source.lastIndexOf("/**");
		int stop = source.lastIndexOf("*/") + 2;

		if ( start == -1 || stop == 1 || stop <= start ) {
			return null;
		}
		else {
			return source.substring(start, stop);
		}
	}
	
	/**
	 * Both patterns are case-insensitive and DOTALL. With the greedy .*, the list search starts
	 * after the last "using library".
	 */
	private static final Pattern AS_OBJECT_PATTERN = Pattern.compile("\\s(([ai]s\\s+object)|(under))\\s", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
	private static final Pattern AS_OPAQUE_PATTERN = Pattern.compile("\\s[ai]s\\s+opaque\\s.*using\\s+library\\s+", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	/**
	 * Detectors are tried in order and the first match wins. Methods may carry NOT, OVERRIDING,
	 * FINAL or INSTANTIABLE modifiers, each declaration ends at "," or end of text, and ITEM
	 * catches the attributes.
	 */
	private static class Parser {
		
		private static final List<IRegionDetector> detectors;
		private static final Map<IType, Class<? extends Region>> classMap;
		private static final UnitFactory factory;
		
		static {
			detectors = new ArrayList<IRegionDetector>();
			classMap = new HashMap<IType, Class<? extends Region>>();
			
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.CONSTRUCTOR, "((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*constructor\\s+function(\\s+|\\z)", ",|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.FUNCTION, "((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*member\\s+function(\\s+|\\z)", ",|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.PROCEDURE, "((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*member\\s+procedure(\\s+|\\z)", ",|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.FUNCTION, "((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*static\\s+function(\\s+|\\z)", ",|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.PROCEDURE, "((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*static\\s+procedure(\\s+|\\z)", ",|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.FUNCTION, "((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*map\\s+member\\s+function(\\s+|\\z)", ",|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.FUNCTION, "((not\\s+)?((overriding)|(final)|(instantiable))\\s+)*order\\s+member\\s+function(\\s+|\\z)", ",|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.PRAGMA, "pragma\\s", ",|\\z", 0) );
			detectors.add( new RegionDetectorFactory.RegexDetector(UnitType.ITEM, ".", ",|\\z", 0) );
			
			classMap.put(UnitType.PROCEDURE, ProcedureDeclaration.class);
			classMap.put(UnitType.FUNCTION, FunctionDeclaration.class);
			// Constructors become FunctionDeclaration units.
			classMap.put(UnitType.CONSTRUCTOR, FunctionDeclaration.class);
			classMap.put(UnitType.PRAGMA, Pragma.class);
			classMap.put(UnitType.ITEM, ItemDeclaration.class);
			
			factory = new UnitFactory(classMap);
		}
		
		IPlSqlUnit[] getUnits(IPlSqlUnit parent, Region region, String source) {

			List<IPlSqlUnit> result = new ArrayList<IPlSqlUnit>();
			// Only the region slice is scanned, so detector offsets are relative to the slice.
			String masked = Str.mask( source.substring( region.getOffset(), region.getOffset() + region.getLength() ), PlSqlParser.PREPARE_FLAGS );

			int offset = Str.findNextNonWhitespace(masked, 0);

			while (offset <= masked.length()) {
				
				for (IRegionDetector detector : detectors) {
					Region matching = detector.matches(masked, offset);
					if ( matching != null ) {
						// Example: in the slice "a number, b date" at region offset 25, ITEM
						// matches "a number," (length 9). The raw source at 9 + 25 - 1 = 33 is
						// ",", so the length becomes 8. "b date" ends at \z, so it keeps length 6.
						offset += matching.getLength();
						// the separating comma does not belong to the declaration
						int length = (source.charAt(offset + region.getOffset() - 1) == ',') ? matching.getLength() - 1 : matching.getLength();
						// Slice-relative offset plus region offset plus parent offset; with parent
						// offset 100, the first unit starts at 0 + 25 + 100 = 125.
						int absolutOffset = matching.getOffset() + region.getOffset() + parent.getOffset();
						result.add((PlSqlUnit) factory.createTypedUnit(parent, new Region(matching.getType(), absolutOffset, length)));
						break;
					}
				}
				offset = Str.findNextNonWhitespace(masked, offset);
			}

			return result.toArray(new IPlSqlUnit[result.size()]);
		}
	}
}
