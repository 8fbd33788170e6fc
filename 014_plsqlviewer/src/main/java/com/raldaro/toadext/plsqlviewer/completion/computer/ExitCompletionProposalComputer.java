/*
 * Completes an EXIT statement with the names of labels found at the caret, lower-cased, plus the
 * keyword "when".
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.Label;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

class ExitCompletionProposalComputer extends CompletionProposalComputer
{
	@Override
	protected List<Template> collectTemplates(int offset)
	{
		List<Template> templates = new ArrayList<Template>();
		
		for (Label label : getParser().findLabels(offset))
		{
			String name = Str.mask(label.getName(), Str.MASK_TO_LOWERCASE);
			templates.add(new PlSqlTemplate(name, IconFactory.get(label)));
		}
		
		// "when" is added after the labels and is always present, even when no label is found.
		templates.add(new PlSqlTemplate("when"));
		return templates;
	}
	
	@Override
	protected boolean isActive(int offset)
	{
		String[] lineTokens = getUnitTokens();
		
		// Activates only for an EXIT unit whose unit has exactly two tokens, the keyword and the
		// partial word being typed.
		if (lineTokens.length == 2 && getCurrentUnit().getType() == UnitType.EXIT)
		{
			return true;
		}
		
		return false;
	}
}
