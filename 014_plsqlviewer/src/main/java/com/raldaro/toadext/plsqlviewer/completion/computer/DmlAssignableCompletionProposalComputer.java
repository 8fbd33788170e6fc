/*
 * Offers expression completions inside DML statements: the inherited assignable proposals, plus
 * aggregate functions and pseudo-columns when the statement is a SELECT. It locates the DML
 * regions around the caret, reads the region type flags at the caret, and contributes proposals
 * only when bit 4 is set. Each region is re-parsed through DmlScannerFactory, and
 * DmlCompletionProposalComputer.getRegionType supplies the flags. The fixed template list is
 * shared by every instance.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IDmlUnit;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.plsqlviewer.pldoc.FileInfo;
import com.raldaro.toadext.ui.IconFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

class DmlAssignableCompletionProposalComputer extends AssignableCompletionProposalComputer
{
	/**
	 * Static, fixed-size list shared by all instances. Names with a "#n" suffix let one function
	 * appear several times with different insert texts, for example "avg" and "avg#1" for the
	 * distinct form, while pointing to the same help file.
	 */
	static final List<Template> TEMPLATES = Arrays.asList(
		new IntrinsicTemplate("avg", "avg(expr)", "avg(${expr})", "avg.html"),
		new IntrinsicTemplate("avg#1", "avg(distinct expr)", "avg(distinct ${expr})", "avg.html"),
		new IntrinsicTemplate("corr", "corr(expr1,expr2)", "corr(${expr1},${expre2})", "corr.html"),
		new IntrinsicTemplate("count", "count(*)", "count(*)", "count.html"),
		new IntrinsicTemplate("count#1", "count(distinct column)", "count(distinct ${column})", "count.html"),
		new IntrinsicTemplate("count#2", "count(column)", "count(${column})", "count.html"),
		new IntrinsicTemplate("covar_pop", "covar_pop(expr1,expr2)", "covar_pop(${expr1},${expr2})", "covar_pop.html"),
		new IntrinsicTemplate("covar_samp", "covar_samp(expr1,expr2)", "covar_samp(${expr1},${expr2})", "covar_samp.html"),
		new IntrinsicTemplate("group_id", "group_id()", "group_id()", "group_id.html"),
		new IntrinsicTemplate("grouping", "grouping(expr)", "grouping(${expr})", "grouping.html"),
		new IntrinsicTemplate("grouping_id", "grouping_id(expr,...)", "grouping_id(${expr})", "grouping_id.html"),
		new IntrinsicTemplate("max", "max(expr)", "max(${expr})", "max.html"),
		new IntrinsicTemplate("max#1", "max(distinct expr)", "max(distinct ${expr})", "max.html"),
		new IntrinsicTemplate("min", "min(expr)", "min(${expr})", "min.html"),
		new IntrinsicTemplate("min#1", "min(distinct expr)", "min(distinct ${expr})", "min.html"),
		new IntrinsicTemplate("stddev", "stddev(expr)", "stddev(${expr})", "stddev.html"),
		new IntrinsicTemplate("stddev#1", "stddev(distinct expr)", "stddev(distinct ${expr})", "stddev.html"),
		new IntrinsicTemplate("stddev_pop", "stddev_pop(expr)", "stddev_pop(${expr})", "stddev_pop.html"),
		new IntrinsicTemplate("stddev_samp", "stddev_samp(expr)", "stddev_samp(${expr})", "stddev_samp.html"),
		new IntrinsicTemplate("sum", "sum(expr)", "sum(${expr})", "sum.html"),
		new IntrinsicTemplate("sum#1", "sum(distinct expr)", "sum(distinct ${expr})", "sum.html"),
		new IntrinsicTemplate("var_pop", "var_pop(expr)", "var_pop(${expr})", "var_pop.html"),
		new IntrinsicTemplate("var_samp", "var_samp(expr)", "var_samp(${expr})", "var_samp.html"),
		new IntrinsicTemplate("variance", "variance(expr)", "variance(${expr})", "variance.html"),
		new IntrinsicTemplate("variance#1", "variance(distinct expr)", "variance(distinct ${expr})", "variance.html"),
		new IntrinsicTemplate("level", "level", "level", "level.html"),
		new IntrinsicTemplate("rowid", "rowid", "rowid", "rowid.html"),
		new IntrinsicTemplate("rownum", "rownum", "rownum", "rownum.html")
	);
	
	@Override
	protected List<Template> collectTemplates(int offset)
	{
		// Regions are looked up relative to the DML unit's own source, so the caret offset is
		// shifted by the unit's start. For example, a unit at 100 and a caret at 130 give 30.
		IPlSqlUnit unit = ((IDmlUnit)getCurrentUnit()).getDmlUnit();
		List<Region> regions = DmlScannerFactory.create(unit.getSource())
				.getDmlRegionsAtOffset(offset - unit.getOffset());
		
		if (!regions.isEmpty())
		{
			// Only the last region in the returned list decides what is proposed.
			Region region = regions.get(regions.size() - 1);
			int type = DmlCompletionProposalComputer.getRegionType(unit, region, offset);
			
			// Bit 4 of the parser's type flags gates these proposals. Bits 1, 2 and 8 are read by
			// DmlCompletionProposalComputer for tables, columns and items.
			if ((type & 4) != 0)
			{
				// Copies the superclass result into a new list so the shared TEMPLATES can be
				// appended without changing the list returned by the superclass.
				final List<Template> templates = new ArrayList<Template>(
						super.collectTemplates(offset));
				String prefix = getTypedPrefix();
				
				// A prefix with a dot, such as "e.su", is a qualified column reference, so
				// functions and pseudo-columns are left out. A bare "su" in a SELECT gets them.
				if (!prefix.contains(".") && unit.getType() == UnitType.SELECT)
				{
					templates.addAll(TEMPLATES);
				}

				return templates;
			}
		}
		
		// Returns null, not an empty list, when no region contains the caret or bit 4 is clear.
		return null;
	}
	
	@Override
	protected boolean isActive(int offset)
	{
		return isDmlRegion(offset);
	}
	
	/**
	 * Fixes the "intrinsic" icon for all function and pseudo-column templates and wraps the help
	 * file name in a FileInfo. The final argument is always 0.
	 */
	private static class IntrinsicTemplate extends PlSqlTemplate
	{
		IntrinsicTemplate(String name, String label, String insert, String file)
		{
			super(name, IconFactory.getImage("intrinsic"), label, insert,
					new FileInfo(file), 0);
		}
	}
}
