/*
 * Completes table names, and view names in a SELECT, after a schema qualifier inside DML, as in
 * "scott.em". The schema comes from the typed prefix. Only the text after the last dot is matched
 * against template names.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IDmlUnit;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.core.parser.dml.IDmlParser;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ModelTemplateResolver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

class DmlSchemaCompletionProposalComputer extends CompletionProposalComputer
{
	@Override
	public boolean isActive(int offset)
	{
		return isDmlRegion(offset);
	}
	
	@Override
	protected List<Template> collectTemplates(int offset)
	{
		List<Template> templates = new ArrayList<Template>();
		IPlSqlUnit unit = ((IDmlUnit)getCurrentUnit()).getDmlUnit();
		List<Region> regions = DmlScannerFactory.create(unit.getSource())
				.getDmlRegionsAtOffset(offset - unit.getOffset());
		
		if (!regions.isEmpty())
		{
			Region region = regions.get(regions.size() - 1);

			int type = getRegionType(unit, region, offset);
			
			// Proposes only where tables are expected (bit 1) and a dot has been typed.
			// Unqualified names are handled by DmlCompletionProposalComputer.
			if ((type & 1) != 0 && getTypedPrefix().contains("."))
			{
				INamedModel model = getModelFromPrefix();
				
				// A prefix that does not resolve to a schema, such as a table alias, yields no
				// proposals.
				if (model instanceof IMSchema)
				{
					ModelTemplateResolver collector;
					
					collector = new ModelTemplateResolver((IMSchema)model, IMTable.class);
					templates.addAll(collector.getTemplates());
		
					if (region.getType() == UnitType.SELECT)
					{
						collector = new ModelTemplateResolver((IMSchema)model, IMView.class);
						templates.addAll(collector.getTemplates());
					}
				}
			}
		}
		
		return templates;
	}
	
	/**
	 * Converts the caret to an offset inside the region and returns the parser's flags there. It
	 * has the same logic as DmlCompletionProposalComputer.getRegionType.
	 */
	static int getRegionType(IPlSqlUnit unit, Region region, int offset)
	{
		IDmlParser dmlParser = DmlScannerFactory.create(unit.getSource().substring(region.getOffset(),
				region.getOffset() + region.getLength()));
		return dmlParser.getTypeAtOffset(
				offset - unit.getOffset() - region.getOffset());
	}
	
	@Override
	protected String getTemplatePrefix()
	{
		String prefix = getTypedPrefix();
		
		// "scott.em" gives "em". Without a dot, lastIndexOf returns -1 and the whole prefix is
		// used.
		return prefix.substring(prefix.lastIndexOf('.') + 1);
	}
}
