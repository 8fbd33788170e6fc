/*
 * Finds the PLDoc comment of a parsed PL/SQL unit, by caret offset through a parser or from a
 * given unit, and returns it as HTML.
 */
package com.raldaro.toadext.plsqlviewer.pldoc;

import com.raldaro.toadext.core.parser.IPlDocUnit;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.filter.OffsetFilter;

public class UnitPlDocResolver implements IPlDocResolver
{
	private final IPlDocUnit unit;
	private final int offset;
	private final IPlSqlParser parser;

	public UnitPlDocResolver(final IPlSqlParser parser, final int offset)
	{
		this.parser = parser;
		this.offset = offset;
		this.unit = (IPlDocUnit)parser.findUnit(new OffsetFilter(offset, new Class<?>[]{IPlDocUnit.class}));
	}

	public UnitPlDocResolver(final IPlDocUnit unit)
	{
		this.unit = unit;
		this.parser = null;
		// With no parser and offset -1, getPlDoc relies on the unit alone.
		this.offset = -1;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver#getPlDoc()
	 */
	public String getPlDoc()
	{
		String plDocComment = null;
		
		// The parser's comment at the offset wins; the unit's own comment is only a fallback, and
		// null is returned when neither exists.
		if (parser != null)
			plDocComment = parser.findPlDoc(offset);
		
		if ((plDocComment == null) && (unit != null))
			plDocComment =  unit.getPlDoc();
		
		if (plDocComment != null)
			return PlDocFormatter.plDocToHtml(PlDocFormatter.commentToPlDoc(plDocComment));
		
		return null;
	}
}
