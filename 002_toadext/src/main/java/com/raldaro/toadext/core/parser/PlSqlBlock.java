package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.swt.graphics.Point;

/**
 * The unit type when the content contains one or more top level begin/end blocks
 * <p />
 * For example, a PL-SQL_BLOCK unit would be created in the following case:
 * <pre>declare
 * 	begin
 * 	begin
 * 		null;
 * end;
 * end;</pre>
 * In the above example, the whole thing is a PL_SQL block, and so is the DECLARE..END block. Only the
 * inner block (begin..end) is stored as a normal item type.
 * <p/> 
 * The logic for deciding which block contains which blocks is too complex for the simple 
 * pattern matching parser to take care of, so this class utilizes a one-time pass
 * assisted parser that is triggered by calling any of the "get" methods
 * <p/>
 * A variety of methods for retrieving parts of the block are available. See the method 
 * descriptions below for details
 */
public class PlSqlBlock extends PlSqlUnit implements IPlSqlBlock, IAdaptable {
	/**
	 * The static helper class that parses the block and figures out where individual units and sub-blocks
	 * start and end
	 */
	private static class PlSqlBlockParser {
		/**
		 * Maps each region type to the class the factory instantiates for it. Every mapped class
		 * extends Region, which ensureIsParsed relies on when it copies the typed units into a
		 * Region array.
		 */
		private static final Map<IType, Class<? extends Region>> classMap = new HashMap<IType, Class<? extends Region>>();
		private static final UnitFactory factory;

		static {
			classMap.put(UnitType.FOR, For.class);
			classMap.put(UnitType.FORALL, ForAll.class);
			classMap.put(UnitType.LOOP, PlSqlUnit.class);
			classMap.put(UnitType.WHILE, PlSqlUnit.class);
			classMap.put(UnitType.END_LOOP, PlSqlUnit.class);
			classMap.put(UnitType.IF, PlSqlUnit.class);
			classMap.put(UnitType.ELSE, PlSqlUnit.class);
			classMap.put(UnitType.ELSIF, PlSqlUnit.class);
			classMap.put(UnitType.END_IF, PlSqlUnit.class);
			classMap.put(UnitType.END, PlSqlUnit.class);
			classMap.put(UnitType.CASE, PlSqlUnit.class);
			classMap.put(UnitType.END_CASE, PlSqlUnit.class);
			classMap.put(UnitType.PROCEDURE, Procedure.class);
			classMap.put(UnitType.PROCEDURE_DECLARATION, ProcedureDeclaration.class);
			classMap.put(UnitType.FUNCTION, Function.class);
			classMap.put(UnitType.FUNCTION_DECLARATION, FunctionDeclaration.class);
			classMap.put(UnitType.WHEN, When.class);
			classMap.put(UnitType.CONSTRUCTOR, Constructor.class);
			classMap.put(UnitType.OTHER, PlSqlUnit.class);
			classMap.put(UnitType.CURSOR, CursorDeclaration.class);
			classMap.put(UnitType.PRAGMA, Pragma.class);
			classMap.put(UnitType.TYPE, PlSqlUnit.class);
			classMap.put(UnitType.SUBTYPE, PlSqlUnit.class);
			classMap.put(UnitType.OPEN, PlSqlUnit.class);
			classMap.put(UnitType.FETCH, PlSqlUnit.class);
			classMap.put(UnitType.CLOSE, PlSqlUnit.class);
			classMap.put(UnitType.LABEL, Label.class);
			classMap.put(UnitType.EXIT, PlSqlUnit.class);
			classMap.put(UnitType.GOTO, PlSqlUnit.class);
			classMap.put(UnitType.RETURN, PlSqlUnit.class);
			classMap.put(UnitType.SAVEPOINT, Savepoint.class);
			classMap.put(UnitType.ROLLBACK, PlSqlUnit.class);
			classMap.put(UnitType.ITEM, ItemDeclaration.class);
			classMap.put(UnitType.LOCK_TABLE, PlSqlUnit.class);
			classMap.put(UnitType.RAISE, PlSqlUnit.class);
			classMap.put(UnitType.SELECT, DmlUnit.class);
			classMap.put(UnitType.INSERT, DmlUnit.class);
			classMap.put(UnitType.UPDATE, DmlUnit.class);
			classMap.put(UnitType.MERGE, DmlUnit.class);
			classMap.put(UnitType.DELETE, DmlUnit.class);
			classMap.put(UnitType.EXCEPTION_DECLARATION, ExceptionDeclaration.class);
			classMap.put(UnitType.EXECUTE_IMMEDIATE, PlSqlUnit.class);
			// Begin/declare blocks and incomplete blocks get this type, so each sub-block is
			// itself a PlSqlBlock that parses lazily when its own getters are called.
			classMap.put(ModelType.PLSQL_BLOCK, PlSqlBlock.class);
			factory = new UnitFactory(classMap);
		}
		
		/**
		 * An abstract representation of an individual region being considered
		 * by the parser
		 */
		private static class StackEntry {
			/**
			 * Stays -1 until the entry's body BEGIN is seen. An entry opened by BEGIN starts with
			 * its own offset.
			 */
			Region region;
			int beginOffset = -1;
			
			StackEntry(Region region) {
				this.region = region;
				if (region.getType() == UnitType.BEGIN)
					this.beginOffset = region.getOffset();
			}
		};
		
		/**
		 * Absolute offsets of the top-level BEGIN and EXCEPTION, or -1 when not found. For blocks
		 * without declarations, ensureIsParsed presets beginOffset to 0. That stops the first
		 * BEGIN from being recorded and stops OTHER statements from becoming items.
		 */
		int beginOffset = -1;
		int exceptionOffset = -1;
		
		/**
		 * Create units and sub-blocks out of the given top-level block
		 * @param block The top-level block
		 * @return A list of statement units and sub-blocks
		 */
		List<IPlSqlUnit> createTypedUnits(PlSqlBlock block) {
			List<IPlSqlUnit> list = new ArrayList<IPlSqlUnit>();
			int offset = block.getOffset();
			String text = block.getSource();
			// The region list may belong to an ancestor block. Only regions whose offset lies in
			// [offset, offset + length) are walked, and bounds.y is inclusive.
			Region[] regions = block.getUnitList().getRegions();
			final Point bounds = PlSqlBlock.getSubListBounds(regions, 
					new Point(block.getOffset(), block.getOffset() + block.getLength()));
			// The first stack entry is the outermost DECLARE or BEGIN. Only constructs directly
			// inside it (stack size 1) are emitted as units.
			LinkedList<StackEntry> stack = new LinkedList<StackEntry>(); 

			for (int i = bounds.x; i <= bounds.y; ++i) {
				final Region region = regions[i];
				StackEntry prev = null;
				// getLast throws on an empty stack, in which case prev stays null.
				try {
					prev = stack.getLast();
				} catch (NoSuchElementException e) {
				}
				
				final int stackSize = stack.size();
				final IType type = region.getType();
				final IType prevType = prev == null ? null : prev.region.getType();
				
				if (type == UnitType.BEGIN && stackSize <= 1 && beginOffset == -1) {
					beginOffset = region.getOffset(); 
				} else if (type == UnitType.EXCEPTION && stackSize == 1) {
					exceptionOffset = region.getOffset();
				}
				
				if (type == UnitType.PROCEDURE || type == UnitType.FUNCTION || type == UnitType.CONSTRUCTOR) {
					stack.add(new StackEntry(region));
				} else if (type == UnitType.WHEN) {
					// when regions should only to blocks unto themselves if they occur in the top level block
					if (prev != null && prevType == UnitType.WHEN) {
						// A second WHEN closes the previous handler just before the new one
						// starts.
						list.add(createWhen(block, prev.region, region));				
						stack.removeLast();
					} 
					if (stack.size() <= 1) {
						stack.add(new StackEntry(region));
					}
				} else if (prev == null && (type == UnitType.DECLARE || type == UnitType.BEGIN)) {
					stack.add(new StackEntry(region));					
				} else if (type == UnitType.DECLARE) {
					// A DECLARE right after a subprogram header belongs to that subprogram and
					// opens nothing new.
					if (prevType != UnitType.PROCEDURE && prevType != UnitType.FUNCTION
						&& prevType != UnitType.CONSTRUCTOR)
						stack.add(new StackEntry(region));
				} else if (type == UnitType.BEGIN) {
					// prev is never null here, because a BEGIN on an empty stack took the branch
					// above. If the open entry already has a body or is a handler, this BEGIN
					// starts a nested block. Otherwise it is the body of the pending DECLARE or
					// subprogram.
					if (prev.beginOffset != -1 || prevType == UnitType.WHEN) {
						// create a new begin block
						stack.add(new StackEntry(region));
					} else
						prev.beginOffset = region.getOffset();
				} else if (prev != null && type == UnitType.END) {
					// Only a plain END closes entries, since END LOOP, END IF and END CASE have
					// their own types. An END after a handler closes both the handler and the
					// construct holding it.
					StackEntry temp = stack.removeLast();
					if (prevType == UnitType.WHEN && !stack.isEmpty()) {
						list.add(createWhen(block, prev.region, region));
						temp = stack.removeLast();
					}
					// Deeper blocks emit nothing, since they lie inside the unit emitted for their
					// enclosing block. Closing the outermost entry emits nothing either.
					if (stack.size() == 1) {
						// create a complete block
						list.add(createEnclosedBlock(block, region, temp.region));
					}
				} else if (stack.size() == 1 && type != UnitType.EXCEPTION) {
					// Before the top-level BEGIN, an unrecognised statement is taken as a
					// declaration item.
					if (beginOffset == -1 && type == UnitType.OTHER) {
						// the statement is probably a declaration item
						final Region temp = new Region(UnitType.ITEM, region.getOffset(), region.getLength());
						list.add((IPlSqlUnit) factory.createTypedUnit(block, temp));
					} else {
						list.add((IPlSqlUnit) factory.createTypedUnit(block, region));						
					}
				}
			}
			
			// add an incomplete block statement for any remaining items in the stack
			while (stack.size() > 1) {
				final Region region = stack.removeLast().region;
				IType type = region.getType();
				if (type == UnitType.BEGIN || type == UnitType.DECLARE) {
					type = ModelType.PLSQL_BLOCK;
				}
				// Entries left open, except the outermost, run to the end of the source. Example:
				// a block at 100 with 50 characters and an open region at 120 give length 30.
				final Region temp = new Region(type, region.getOffset(), 
						offset + text.length() - region.getOffset());
				list.add((PlSqlUnit) factory.createTypedUnit(block, temp));
			}
			
			return list;
		}
		
		/** 
		 * Create a block enclosed in matching begin..end regions
		 * @param parent The parent PL/SQL unit
		 * @param endRegion The region that encloses the block
		 * @param beginRegion The first region of the block
		 * @return A new PL/SQL unit originating from a block type
		 */
		private IPlSqlUnit createEnclosedBlock(IPlSqlUnit parent, Region endRegion, Region beginRegion) {
			IType type;
			if (beginRegion.getType() == UnitType.DECLARE || beginRegion.getType() == UnitType.BEGIN) {
				type = ModelType.PLSQL_BLOCK;
			} else {
				type = beginRegion.getType();
			}
			// The length runs through the END region. Example: BEGIN at 120 and END at 180 with
			// length 4 give length 64.
			final Region temp = new Region(type, beginRegion.getOffset(), 
					endRegion.getOffset() - beginRegion.getOffset() + endRegion.getLength());
			return (IPlSqlUnit) factory.createTypedUnit(parent, temp);  			
		}
		
		/** 
		 * Create a when block
		 * @param parent The parent PL/SQL unit
		 * @param beginRegion The first region of the when block
		 * @param endRegion The last region of the block
		 * @return A new PL/SQL unit representing a when region
		 */
		private IPlSqlUnit createWhen(IPlSqlUnit parent, Region beginRegion, Region endRegion) {
			final String source = parent.getSource();
			// Offsets are absolute, so subtracting the parent offset indexes its source. The text
			// stops one character before the next region and is trimmed. Example: parent at 100,
			// WHEN at 130 and next region at 160 give substring(30, 59).
			final String value = source.substring(beginRegion.getOffset() - parent.getOffset(),
					endRegion.getOffset() - parent.getOffset() - 1);
			final Region temp = new Region(UnitType.WHEN, beginRegion.getOffset(), value.trim().length());
			return (IPlSqlUnit) factory.createTypedUnit(parent, temp);
		}
	}

	/**
	 * This inner class splits the source of the block into a list of regions
	 */
	class UnitList {
		/**
		 * Computed once and cached, with absolute offsets. As an inner class, UnitList calls
		 * getSource, getOffset and getRegionDetectors on the block that created it, and child
		 * blocks share that list through getAdapter.
		 */
		private Region[] regions;
		
		/** 
		 * Parse the given source into smaller units. Units can be any
		 * statement such as select, insert, delete, plsqlblock, etc.
		 * @return A list of units that the block contains
		 */
		synchronized Region[] getRegions() {

			if (regions == null) {
				final String str = Str.mask(getSource(), PlSqlParser.PREPARE_FLAGS);
				final char[] chars = str.toCharArray();
				int start = 0;
				final List<Region> regionList = new ArrayList<Region>();

				// findNextNonWhitespace returns length + 1 when only blanks remain, which ends the
				// loop.
				while ( (start = findNextNonWhitespace(chars, start)) <= str.length()) {
					// Detectors see the text from index 0 up to and including the next ';', or to
					// the end when none follows. This keeps match offsets relative to the whole
					// string.
					int end = str.indexOf(';', start);
					if (end == -1)
						end = str.length() - 1;
					final String source = str.substring(0, end + 1);
					// The first matching detector wins, so detector order sets precedence.
					for (IRegionDetector detector : getRegionDetectors()) {
						Region region = detector.matches(source, start);
						if (region != null)
						{
							start += region.getLength();
							regionList.add(region);
							break;
						}
					}
				}
				regions = regionList.toArray(new Region[regionList.size()]);
				for (int i = 0; i < regions.length; ++i) {
					// Shift to absolute offsets. Example: block at 100, region at 5 becomes 105.
					regions[i] = new Region(regions[i].getType(), regions[i].getOffset() + getOffset(), regions[i].getLength());
				}
			}
			return regions;
		}

		private int findNextNonWhitespace(char[] chars, int startIndex) {
			final int len = chars.length;
			
			for (int i = startIndex; i < len; ++i) {
				// Characters up to and including space are skipped, such as tabs and line breaks,
				// but a NUL counts as content.
				if (chars[i] == '\0' || chars[i] > ' ')
					return i;
			}
			
			// return a number one longer than text length (ie no found)
			return len + 1;
		}
	}

	/**
	 * Set once by ensureIsParsed; the offset and bounds fields below are only valid after that.
	 */
	private boolean parsed;	
	private int beginOffset = -1;
	private int exceptionOffset = -1;
	private UnitList unitList;
	private IRegionDetector[] detectors = RegionDetectorFactory.PLSQL_PATTERNS;
	private List<IPlSqlUnit> typedUnits;
	private Point declarationBounds;
	private Point bodyBounds;
	private Point exceptionBounds;
	
	/**
	 * Instantiate a new PL/SQL block
	 * @param parent The parent of the block, or null for top-level.
	 * @param region The region structure of the block (offset, length, type)
	 */
	public PlSqlBlock(IPlSqlUnit parent, Region region) {
		super(parent, region);
	}
	
	/**
	 * Retrieve the list of units and contained blocks in this block
	 * @return A total global list of units and any contained sub-blocks
	 */
	public IPlSqlUnit[] getChildUnits() {
		ensureIsParsed();		
		return typedUnits.toArray(new IPlSqlUnit[typedUnits.size()]);
	}

	/**
	 * Retrieve the units and contained blocks that are located in the declaration portion of this block
	 * @return A list of units or contained blocks in the declaration portion of this block
	 */
	public List<IPlSqlUnit> getDeclarationUnits() {
		ensureIsParsed();		
		// Returns a view backed by typedUnits. Bounds are inclusive, so y + 1 is the exclusive
		// end, and y = x - 1 yields an empty list.
		return typedUnits.subList(declarationBounds.x, declarationBounds.y + 1);
	}

	/**
	 * Retrieve the offset where the body of this block begins
	 * @return The offset of the first body "begin" keyword, or the end of the block if this block has no body
	 */
	public synchronized int getBeginOffset() {
		ensureIsParsed();		
		return beginOffset;
	}

	/**
	 * Retrieve the units and contained blocks that are located in the body portion of this block
	 * @return A list of units or contained blocks in the body portion of this block
	 */
	
	public List<IPlSqlUnit> getBodyUnits() {
		ensureIsParsed();		
		return typedUnits.subList(bodyBounds.x, bodyBounds.y + 1);
	}

	/**
	 * Retrieve the offset where the exception portion of this block begins, if it exists
	 * @return The offset where the exception portion of this block begins, or the end of the block if it was not found
	 */
	public synchronized int getExceptionOffset() {
		ensureIsParsed();		
		return exceptionOffset;
	}

	/**
	 * Retrieve the units and contained blocks that are located in the exception portion of this block
	 * @return A list of units or contained blocks in the exception portion of this block
	 */
	public List<IPlSqlUnit> getExceptionUnits() {
		ensureIsParsed();		
		return typedUnits.subList(exceptionBounds.x, exceptionBounds.y + 1);
	}
	
	/**
	 * This method must be invoked each time data is retrieved from the block. 
	 * It instantiates the block parser and essentially performs initialization.
	 */
	private synchronized void ensureIsParsed() {
		if (!parsed) {
			PlSqlBlockParser parser = new PlSqlBlockParser();
			
			if (!hasDeclarations())
				parser.beginOffset = 0;
			
			typedUnits = parser.createTypedUnits(this);
			// A missing BEGIN or EXCEPTION maps to the absolute end of the block, so the sections
			// after it come out empty.
			beginOffset = parser.beginOffset == -1 ? getLength() + getOffset() : parser.beginOffset;
			exceptionOffset = parser.exceptionOffset == -1 ? getLength() + getOffset() : parser.exceptionOffset;

			final Region[] regions = typedUnits.toArray(new Region[typedUnits.size()]);					

			// getSubListBounds binary-searches typedUnits by offset, so the list must be ordered
			// by offset. A lower bound of 0 covers everything before the body because offsets are
			// absolute.
			declarationBounds = PlSqlBlock.getSubListBounds(regions, 
					new Point(0, beginOffset));
					
			bodyBounds = PlSqlBlock.getSubListBounds(regions, 
					new Point(beginOffset, exceptionOffset));
				
			exceptionBounds = PlSqlBlock.getSubListBounds(regions, 
					new Point(exceptionOffset, getOffset() + getLength()));
			
			parsed = true;
		}
	}

	/**
	 * By default code blocks are assumed to have a declaration portion, unless overridden.
	 * @return True if this type of block can have a declaration portion, and false if not
	 */
	protected boolean hasDeclarations() {
		return true;
	}
	
	/**
	 * For a given array of regions, find the bounds based on a list of lower and upper offsets
	 * @param regions An array of regions to search
	 * @param pointBounds A point structure where the x value is the lower bounds offset and the y value is the upper offset
	 * @return A point structure where x is the start index in the list of regions and y is the end index
	 */
	static Point getSubListBounds(Region[] regions, Point pointBounds) {
		// x is the index of the first region at or after the lower offset, and y the index of the
		// last region before the upper offset. Example: offsets 10, 20, 30 with bounds (15, 30)
		// give (1, 1). With equal offsets, any matching index may be returned.
		int binarySearchResult = search(regions, pointBounds.x);
		int fromIndex = binarySearchResult >= 0 ? binarySearchResult : -binarySearchResult - 1;
		binarySearchResult = search(regions, pointBounds.y);
		int toIndex = binarySearchResult >= 0 ? binarySearchResult : -binarySearchResult - 1;
		return new Point(fromIndex, toIndex - 1);	
	}
	
	private static int search(Region[] regions, int value) {
		int low = 0;
		int high = regions.length - 1;

		while (low <= high) {
		    int mid = (low + high) >> 1;
		    int midVal = regions[mid].getOffset() - value;

		    if (midVal < 0)
			low = mid + 1;
		    else if (midVal > 0)
			high = mid - 1;
		    else
			return mid; // key found
		}
		// As with Arrays.binarySearch, a miss returns -(insertion point + 1).
		return -(low + 1);  // key not found.
	}

	private UnitList getUnitList() {
		return (UnitList) getAdapter(UnitList.class);
	}

	/**
	 * Specify the "detectors" that will be used to help figure out top-level split of top-level units
	 */
	public void setRegionDetectors(IRegionDetector[] patterns) {
		// Detectors are read only when a UnitList first computes its regions, and then from the
		// block that created the list. A block sharing its parent's list uses the parent's
		// detectors.
		this.detectors = patterns; 
	}
	
	/**
	 * Retrieve the detectors that will be used to figure out the top-level split of statements
	 */
	public IRegionDetector[] getRegionDetectors() {
		return detectors;
	}

	/**
	 * Adapt to extra interfaces
	 */
	public Object getAdapter(Class adapter) {
		if (adapter == UnitList.class) {
			// The parent's list is taken first, so the whole tree splits the source once, in the
			// outermost adaptable ancestor. Only a block with no such ancestor creates its own.
			// Any other adapter yields null.
			if (unitList == null) {
				if (getParent() instanceof IAdaptable) 
					unitList = (UnitList) ((IAdaptable) getParent()).getAdapter(adapter);
				if (unitList == null) {
			    	unitList = new UnitList();					
				}
			}
			return unitList;
		}
		return null;
	}
}
