/*
 * Selects parsed units by a position in the source and then by class, and also answers
 * IParserFilter's ignore question.
 */
package com.raldaro.toadext.core.parser.filter;

import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.util.ClassFilter;

/**
 * Filter by offset and type
 *
 */
public class OffsetFilter extends ClassFilter<IPlSqlUnit> implements IParserFilter {
	
	private final int offset;
	
	public OffsetFilter(int offset, Class<?>... clazz) {
		super(clazz);
		this.offset = offset;
	}
	
	public boolean ignore(IPlSqlUnit obj) {
		// Both ends are inclusive: a unit at offset 10 with length 5 is kept for offsets 10
		// through 15 and ignored for 16.
		if (obj.getOffset() <= offset && obj.getOffset() + obj.getLength() >= offset) {
			return false;
		}
		return true;
	}

	/**
	 * A null unit never matches, and the class check runs only after the position test passes.
	 */
	@Override
	public boolean matches(IPlSqlUnit obj) {
		// position filter
		if (obj == null || !obj.touched(offset)) {
			return false;
		}
		// type filter
		return super.matches(obj);
	}
}
