package com.raldaro.toadext.plsqlviewer.completion.resolver;

import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.IFilter;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract helper class for creating templates for {@link INamedUnit}s
 */
public abstract class DeclarationTemplateResolver
{
	/**
	 * The parser
	 */
	private final IPlSqlParser parser;
	/**
	 * The relevance to use when creating templates
	 */
	private final int relevace;

	/**
	 * Constructor
	 * @param parser The parser to search in
	 * @param relevance The relevance to use when creating templates for the units found
	 */
	protected DeclarationTemplateResolver(IPlSqlParser parser, int relevance)
	{
		this.parser = parser;
		this.relevace = relevance;
	}

	/**
	 * Collects the {@link PlSqlTemplate} for all the named unit matching the filter created 
	 * by {@link #createFilter(int)}.
	 * @param offset The offset to search from
	 * @return The templates
	 */
	public final Collection<PlSqlTemplate> getTemplates(int offset)
	{
		List<PlSqlTemplate> templates = new ArrayList<PlSqlTemplate>();
		IFilter<IPlSqlUnit> filter = createFilter(offset);
		// The cast below requires the filter to pass only INamedUnit instances.
		for(IPlSqlUnit unit : parser.findDeclarations(offset, filter, true))
		{
			templates.add(createTemplate((INamedUnit)unit));
		}
		return templates;
	}

	protected PlSqlTemplate createTemplate(INamedUnit unit)
	{
		// The name is lowercased and used as both the template name and its pattern.
		String name = Str.mask(unit.getName(), Str.MASK_TO_LOWERCASE);
		// Every template from this resolver gets the same relevance.
		return new PlSqlTemplate(name, IconFactory.get(unit), null, name, null, relevace);
	}

	/**
	 * Creates the filter to be used when querying the parser
	 * @param offset The offset to search from
	 * @return The filter
	 */
	protected abstract IFilter<IPlSqlUnit> createFilter(int offset);

	protected IPlSqlParser getParser()
	{
		return parser;
	}
}
