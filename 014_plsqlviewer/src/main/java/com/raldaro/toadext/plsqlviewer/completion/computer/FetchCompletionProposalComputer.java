/*
 * Completes the target list of a FETCH ... INTO statement. With a dotted prefix it offers a
 * package's items or a schema's packages, and otherwise local items plus, once something is typed,
 * schemas and packages. Only the text after the last dot is matched.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.CreatePackageStatement;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ItemTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ModelTemplateResolver;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

class FetchCompletionProposalComputer extends CompletionProposalComputer
{
	@Override
	protected List<Template> collectTemplates(int offset)
	{
		IPlSqlUnit unit = getCurrentUnit();
		// Takes the unit's text up to the caret, so only what has been typed so far is tested.
		String typedText = unit.getSource().substring(0, offset - unit.getOffset());
		String fetch = Str.mask(typedText + "#", MASK_FLAGS);

		// Matches "fetch <cursor> [bulk collect] into" followed by a comma-separated list of
		// targets. Anything after INTO that does not fit returns null.
		if (fetch.matches("fetch\\s+\\S+\\s+(bulk\\s+collect\\s+)?into\\s+([\\S^,]+(,\\s*)?)*"))
		{
			String prefix = getTypedPrefix();
			List<Template> templates = new ArrayList<Template>();
			
			if (prefix.contains("."))
			{
				INamedModel model = getModelFromPrefix();
				
				if (model instanceof IMPackage)
				{
					IPlSqlParser parser = createParser((IMPackage)model);
					
					if (parser != null)
					{
						// Casts the first parsed statement to CreatePackageStatement. Items are
						// collected as seen from the start of the package body.
						CreatePackageStatement pkg = (CreatePackageStatement)parser.getStatements().get(0);
						ItemTemplateResolver packageCollector = new ItemTemplateResolver(parser);
						
						templates.addAll(packageCollector.getTemplates(pkg.getBody().getBeginOffset()));
					}
				}
				else if (model instanceof IMSchema)
				{
					ModelTemplateResolver templateCollector;
					templateCollector = new ModelTemplateResolver((IMSchema)model, IMPackage.class);
					
					templates.addAll(templateCollector.getTemplates());
				}
			}
			else
			{
				ItemTemplateResolver variableCollector = new ItemTemplateResolver(getParser());
				
				templates.addAll(variableCollector.getTemplates(offset));
				
				// Schemas and packages are offered only once at least one character has been
				// typed.
				if (prefix.length() > 0)
				{
					ModelTemplateResolver schemaTemplateCollector;
					schemaTemplateCollector = new ModelTemplateResolver(getConnection(), IMSchema.class, IMPackage.class);
			
					templates.addAll(schemaTemplateCollector.getTemplates());
				}
			}
			return templates;
		}

		return null;
	}
	
	@Override
	protected String getTemplatePrefix()
	{
		String prefix = getTypedPrefix();
		
		// "pkg.va" gives "va". With no dot the whole prefix is kept.
		return prefix.substring(prefix.lastIndexOf('.') + 1);
	}
	
	@Override
	protected boolean isActive(int offset)
	{
		if (getCurrentUnit().getType() == UnitType.FETCH)
		{
			return true;
		}
		
		return false;
	}
}
