/*
 * Resolves constants into proposals with relevance 80. It narrows the offset filter to
 * ItemDeclaration units whose isConstant() is true.
 */
package com.raldaro.toadext.plsqlviewer.completion.resolver;

import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.ItemDeclaration;
import com.raldaro.toadext.core.parser.filter.UntilOffsetFilter;
import com.raldaro.toadext.util.IFilter;

/**
 * Resolves templates for constants
 */
public class ConstantTemplateResolver extends DeclarationTemplateResolver
{
	public ConstantTemplateResolver(IPlSqlParser parser)
	{
		super(parser, 80);
	}

	@Override
	protected IFilter<IPlSqlUnit> createFilter(int offset)
	{
		return new UntilOffsetFilter(offset, ItemDeclaration.class)
		{
			@Override
			public boolean matches(IPlSqlUnit unit)
			{
				// The inherited check runs first. The constant test is the only addition, and it
				// is the exact negation of the one in ItemTemplateResolver.
				return super.matches(unit) &&  ((ItemDeclaration)unit).isConstant();
			}
		};
	}
}
