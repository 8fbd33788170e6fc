/*
 * Proposes the pseudo-columns currval and nextval when the model resolved at the caret is a
 * sequence, and returns null for any other model.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.models.IMSequence;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

class SequenceCompletionProposalComputer extends ModelCompletionProposalComputer
{
	/**
	 * Constructor
	 */
	public SequenceCompletionProposalComputer()
	{
		super('.');
	}

	@Override
	protected List<Template> collectTemplates(int offset)
	{
		if(getModel() instanceof IMSequence)
		{
			// A new list is built on each call, so callers may add to it.
			List<Template> templates = new ArrayList<Template>();
			templates.add(new PlSqlTemplate("currval"));
			templates.add(new PlSqlTemplate("nextval"));
			return templates;
		}
		return null;
	}
}
