/*
 * Accepts only parsed units that carry a name equal to the one given, then applies the class check
 * inherited from ClassFilter to the same unit.
 */
package com.raldaro.toadext.core.parser.filter;

import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.util.ClassFilter;
import com.raldaro.toadext.util.OraUtil;

/**
 * Filter by unit name and type
 *
 */
public class NameFilter extends ClassFilter<IPlSqlUnit> {
	
	private final String name;
	
	public NameFilter(String name, Class<?>... clazz) {
		super(clazz);
		// Converted once here through OraUtil.OraName; matches compares it with getName() by exact
		// equals.
		this.name = new OraUtil.OraName(name).toString();
	}

	@Override
	public boolean matches(IPlSqlUnit obj) {
		if (!(obj instanceof INamedUnit)) {
			return false;
		}
		// name filter
		if (!((INamedUnit)obj).getName().equals(name)) {
			return false;
		}
		// type filter
		return super.matches(obj);
	}
}
