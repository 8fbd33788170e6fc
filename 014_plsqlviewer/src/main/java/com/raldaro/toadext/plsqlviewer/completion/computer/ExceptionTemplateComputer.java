/*
 * Proposes statements inside an exception section. A "when ... then" handler template is always
 * offered, and ordinary body templates are offered only once a handler exists before the caret or
 * the unit sits inside a WHEN.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.templates.StatementTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

class ExceptionTemplateComputer extends BodyTemplateComputer
{
	@Override
	protected List<Template> collectTemplates(int offset)
	{
		String lineTokens[] = getLineTokens();

		// Proposals are made only while the line holds a single token. Otherwise null is returned.
		if (lineTokens.length == 1)
		{
			IPlSqlUnit unit = getCurrentUnit();
			IPlSqlUnit previous = getPreviousUnit(offset);
			List<Template> templates = new ArrayList<Template>();
			
			if (previous != null || unit.getParent().getType() == UnitType.WHEN)
			{
				templates.addAll(super.collectTemplates(offset));
			}
			
			templates.add(new StatementTemplate("when",
					"when ${exception} then\n" + "\t${cursor}"));
			
			return templates;
		}

		return null;
	}
	
	/**
	 * Walks the block's exception units from last to first and returns the first one ending
	 * strictly before the offset, or null if none does.
	 */
	private IPlSqlUnit getPreviousUnit(int offset)
	{
		IPlSqlUnit units[] = getCurrentPlSqlBlock().getExceptionUnits().toArray(new IPlSqlUnit[0]);
		
		for (int i = units.length - 1; i >= 0; i--)
		{
			if (units[i].getOffset() + units[i].getLength() < offset)
			{
				return units[i];
			}
		}
		
		return null;
	}
	
	@Override
	protected boolean isActive(int offset)
	{
		// Activates in exception units and in WHEN units.
		if (isExceptionUnit() || getCurrentUnit().getType() == UnitType.WHEN)
		{
			return true;
		}
		
		return false;
	}
}
