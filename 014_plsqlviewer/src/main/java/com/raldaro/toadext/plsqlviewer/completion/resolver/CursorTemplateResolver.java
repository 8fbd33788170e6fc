/*
 * Resolves cursor declarations found through the parser into proposals with relevance 0. It uses
 * the offset filter limited to CursorDeclaration units, and naming and icons come from the shared
 * base-class template creation.
 */
package com.raldaro.toadext.plsqlviewer.completion.resolver;

import com.raldaro.toadext.core.parser.CursorDeclaration;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.filter.UntilOffsetFilter;
import com.raldaro.toadext.util.IFilter;

public class CursorTemplateResolver extends DeclarationTemplateResolver
{
	/**
	 * Constructor
	 * @param parser The parser
	 */
	public CursorTemplateResolver(IPlSqlParser parser)
	{
		super(parser, 0);
	}

	@Override
	protected IFilter<IPlSqlUnit> createFilter(int offset)
	{
		return (new UntilOffsetFilter(offset, CursorDeclaration.class));
	}
}
