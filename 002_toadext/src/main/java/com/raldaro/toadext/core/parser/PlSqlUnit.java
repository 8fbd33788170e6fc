/*
 * Base for parsed units covering a span of source beneath a parent unit, answering offset tests
 * and cutting their text and PL/Doc out of the parent's source.
 */
package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.util.Str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for all units which are PL-SQL contributors. 
 */
public class PlSqlUnit extends Region implements IPlSqlUnit
{
	/** */
	private static final Matcher PLDOC_MATCHER = Pattern.compile("/\\*{2}.*\\*/\\s*([ai]s\\s*)?", Pattern.DOTALL).matcher("");
	/** */
	private final IPlSqlUnit parent;
	
	/**
	 * @param parent parent Unit
	 * @param region region
	 */
	public PlSqlUnit(IPlSqlUnit parent, Region region) 
	{
		super(region.getType(), region.getOffset(), region.getLength());
		this.parent = parent;
	}
	
	/** {@inheritDoc} */
	public String getSource() 
	{
		// Cuts the text from the parent's source at the parent-relative offset, so the parent must
		// enclose this unit; parent at 100, unit at 120 of length 10 gives substring(20, 30).
		int soffsetInParent = getOffset() - getParent().getOffset();
		return getParent().getSource().substring(soffsetInParent, soffsetInParent + getLength());
	}
	
	/**
	 * Get the {@link #getParent() parent} unit.
	 * @return parent unit
	 */
	public IPlSqlUnit getParent() 
	{
		return parent;
	}

	/** {@inheritDoc} */
	public boolean includes(int offset) 
	{
		return offset >= getOffset() && offset < getOffset() + getLength();
	}
	
	/** {@inheritDoc} */
	public boolean touched(int offset)
	{
		return offset >= getOffset() && offset <= getOffset() + getLength();
	}
	
	/** {@inheritDoc} */
	public String getPlDoc()
	{
		String result = null;
		
		if (this instanceof IPlDocUnit)
		{
			IPlSqlUnit 	unit 		= this.getParent();
			String 		statement 	= Str.mask(unit.getSource().substring(0, this.getOffset() - unit.getOffset()), Str.MASK_SINGLE_LINE_COMMENTS);
			int 		s 			= statement.lastIndexOf("/**");
			int			e			= statement.lastIndexOf("*/") + 2;
			
			if (s != -1 && e != 1 && e > s && PLDOC_MATCHER.reset(statement.substring(s)).matches())
				result = statement.substring(s, e);
		}
		
		return result;
	}
}
