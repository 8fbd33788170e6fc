/*
 * Proposes data types inside a subtype declaration through the connection-based resolver, which
 * yields schema types, synonyms and built-in data types.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.resolver.DataTypeTemplateResolver;

import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * Computes templates on subtypes
 */
class SubtypeCompletionProposalComputer extends CompletionProposalComputer
{
	@Override
	protected boolean isActive(int offset)
	{
		return getCurrentUnit().getType() == UnitType.SUBTYPE;
	}

	@Override
	protected List<Template> collectTemplates(int offset)
	{
		String[] tokens = getUnitTokens();
		// Only a four-token unit whose third token is "is" qualifies, e.g. "subtype", "t", "is",
		// "v"; any other shape returns null.
		if(tokens.length == 4 && "is".equals(tokens[2]))
		{
			return new DataTypeTemplateResolver(getConnection()).getTemplates();
		}
		return null;
	}
}
