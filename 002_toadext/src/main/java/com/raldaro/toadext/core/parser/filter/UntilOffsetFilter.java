package com.raldaro.toadext.core.parser.filter;

import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.util.ClassFilter;

/**
 * Filter by offset and type
 * Pass only units that end at or before the given offset.
 *
 */
public class UntilOffsetFilter extends ClassFilter<IPlSqlUnit> {
	
	private final int offset;
	
	public UntilOffsetFilter(int offset, Class<?>... clazz) {
		super(clazz);
		this.offset = offset;
	}
	
	@Override
	public boolean matches(IPlSqlUnit obj) {
		// offset filter
		if (obj == null || obj.getOffset() + obj.getLength() > offset) {
			return false;
		}
		// type filter
		return super.matches(obj);
	}
}
