/*
 * Completes the WHEN clause of an exception handler. Right after "when" or "or" it lists
 * predefined and declared exceptions plus "others", after any other token it offers "or" and
 * "then", and with fewer than two tokens it returns null.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ExceptionTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.plsqlviewer.pldoc.FileInfo;
import com.raldaro.toadext.ui.IconFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

class WhenCompletionProposalComputer extends CompletionProposalComputer
{
	/**
	 * The default when templates
	 */
	private static final List<Template> TEMPLATES = new ArrayList<Template>();

	/**
	 * Built once, and collectTemplates returns this same instance, so callers must not modify it.
	 */
	static
	{
		TEMPLATES.add(new PlSqlTemplate("or"));
		TEMPLATES.add(new PlSqlTemplate("then"));
	}

	@Override
	protected boolean isActive(int offset)
	{
		return getCurrentUnit().getType() == UnitType.WHEN;
	}

	@Override
	protected List<Template> collectTemplates(int offset)
	{
		String[] tokens = getUnitTokens();
		if(tokens.length > 1)
		{
			// The second-to-last token decides: tokens "when", "no" give exception names, while
			// "when", "no_data_found", "t" give "or" and "then".
			String candidateToken = tokens[tokens.length - 2];
			if("or".equals(candidateToken) || "when".equals(candidateToken))
			{
				List<Template> templates = new ExceptionTemplateResolver(getParser(), offset).getTemplates();
				// Appending is harmless here because the resolver returns a copy of its static
				// list.
				templates.add(new PlSqlTemplate("others", IconFactory.getImage("error"), new FileInfo("others.html")));
				return templates;
			}
			return TEMPLATES;
		}
		return null;
	}
}
