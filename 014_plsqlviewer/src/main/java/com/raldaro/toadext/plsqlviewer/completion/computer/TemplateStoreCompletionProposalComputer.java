/*
 * Supplies every template from the plugin's template store, but only when the caret is neither in
 * a stored-procedure statement nor in a DML region.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IStoredProcedure;
import com.raldaro.toadext.ui.ToadextUiPlugin;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

class TemplateStoreCompletionProposalComputer extends CompletionProposalComputer
{
	@Override
	protected boolean isActive(int offset)
	{
		return !(getParser().findStatementAtOffset(offset) instanceof IStoredProcedure) && !isDmlRegion(offset);
	}

	@Override
	protected List<Template> collectTemplates(int offset)
	{
		// Arrays.asList gives a fixed-size view, so callers cannot add to or remove from the
		// returned list.
		return Arrays.asList(ToadextUiPlugin.getDefault().getTemplateStore().getTemplates());
	}
}
