/*
 * Proposes tables, views, columns, local items and parameters inside DML statements, based on flag
 * bits the DML parser reports at the caret. The statement is split into regions, and the last
 * region's flags choose the kinds of proposal. For columns, every region's FROM-list is parsed
 * into an alias-to-name map and resolved against the connection's models. Each resulting column
 * template is then shaped by whether the typed prefix is qualified and whether more than one table
 * is in scope. The static helpers are also used by other computers in the package.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IDmlUnit;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.Region;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.core.parser.dml.IDmlParser;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.ISynonym;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ItemTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ModelTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ParameterTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.templates.ModelTemplate;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.OraUtil.OraName;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.jface.text.templates.Template;

class DmlCompletionProposalComputer extends CompletionProposalComputer
{
	@Override
	public boolean isActive(int offset)
	{
		return isDmlRegion(offset);
	}
	
	@Override
	protected List<Template> collectTemplates(int offset)
	{
		// Unlike the assignable computer, this always returns a list, which is empty when the
		// caret lies in no region.
		final List<Template> templates = new ArrayList<Template>();
		IPlSqlUnit unit = ((IDmlUnit)getCurrentUnit()).getDmlUnit();
		List<Region> regions = DmlScannerFactory.create(unit.getSource())
				.getDmlRegionsAtOffset(offset - unit.getOffset());
		
		if (!regions.isEmpty())
		{
			Region last = regions.get(regions.size() - 1);
		
			int type = getRegionType(unit, last, offset);
			IMConnection connection = getConnection();

			// Bit 1 asks for table names. Tables and schemas are always offered, and views only
			// when the last region is a SELECT, since DML targets are tables.
			if ((type & 1) != 0)
			{
				ModelTemplateResolver collector;
				
				collector = new ModelTemplateResolver(connection, IMTable.class, IMSchema.class);
				templates.addAll(collector.getTemplates());
				
				if (last.getType() == UnitType.SELECT)
				{
					collector = new ModelTemplateResolver(connection, IMView.class);
					templates.addAll(collector.getTemplates());
				}
			}
			
			if ((type & 2) != 0)
			{
				// Bit 2 asks for columns of every table visible through the aliases of all
				// regions, not just the last one.
				templates.addAll(getColumnTemplates(getAliasMap(connection, unit.getSource(), regions), getTypedPrefix()));
			}
			// Bit 8 asks for local PL/SQL items and parameters at the caret offset.
			if ((type & 8) != 0)
			{
				ItemTemplateResolver itemCollector = new ItemTemplateResolver(getParser());
				
				templates.addAll(itemCollector.getTemplates(offset));
				
				ParameterTemplateResolver collector;
				
				collector = new ParameterTemplateResolver(getParser());
				templates.addAll(collector.getTemplates(offset, 2));
			}
		}
		
		return templates;
	}
	
	/**
	 * Re-parses just the region's text and converts the caret to an offset inside that region. For
	 * example, unit 100, region 20 and caret 130 give 10.
	 */
	static int getRegionType(IPlSqlUnit unit, Region region, int offset)
	{
		IDmlParser dmlParser = DmlScannerFactory.create(unit.getSource().substring(region.getOffset(),
				region.getOffset() + region.getLength()));
		return dmlParser.getTypeAtOffset(
				offset - unit.getOffset() - region.getOffset());
	}
	
	/**
	 * Builds one template per column of each aliased table. For the map {E: EMP, D: DEPT} and
	 * prefix "e.na", each column of EMP is inserted, created and labelled as "e.<column>". With a
	 * single table and no dot typed, the bare column name is used throughout.
	 */
	static List<Template> getColumnTemplates(Map<String, INamedModel> aliasMap, String prefix)
	{
		List<Template> columns = new ArrayList<Template>();
		
		String alias = getAliasFromPrefix(prefix);

		for (Entry<String, INamedModel> entry : aliasMap.entrySet())
		{
			String key = entry.getKey().toLowerCase(Locale.US);
			INamedModel model = entry.getValue();
			// A synonym contributes the columns of the object it points to. getAliasMap only
			// stores synonyms whose target is queryable.
			IQueryable iq = (model instanceof ISynonym) ? (IQueryable)((ISynonym)model).getDBO() : (IQueryable)model;

			if (iq != null)
			{
				for (MColumn column : iq.getColumns())
				{
					String insert;

					// With a single table in scope the column needs no qualifier when inserted.
					if (aliasMap.size() == 1)
					{
						insert = column.getDisplayName();
					}
					else
					{
						insert = key + "." + column.getDisplayName();
					}
					
					String create;
					
					// Once an alias has been typed, the created text keeps the qualifier so it
					// matches what the user typed.
					if (alias == null)
					{
						create = column.getDisplayName();
					}
					else
					{
						create = key + "." + column.getDisplayName();
					}
					
					String label;
					
					// When a table is used under its own name rather than an alias, the label
					// shows the bare column. Otherwise the alias is shown so columns of different
					// tables stay distinct.
					if (alias == null && model instanceof IQueryable &&
							((IQueryable)model).getDisplayName(true).equalsIgnoreCase(key))
					{
						label = column.getDisplayName();
					}
					else if (alias == null && model.getDisplayName().equalsIgnoreCase(key))
					{
						label = column.getDisplayName();
					}
					else
					{
						label = key + "." + column.getDisplayName();
					}

					columns.add(new ModelTemplate(column, create, insert, label, 90));
				}
			}
		}
		return columns;
	}
	
	/**
	 * Returns the text before the first dot, ignoring dots inside quoted names, or null if there
	 * is none. Unquoted aliases are upper-cased to match the keys built by getAliasMapFromString,
	 * so "emp.na" gives "EMP" while "\"Emp\".na" keeps "\"Emp\"".
	 */
	static String getAliasFromPrefix(String prefix)
	{
		String masked = Str.mask(prefix, Str.MASK_QUOTED_STRINGS);
		int idx = masked.indexOf('.');
		String alias = null;

		if (idx != -1)
		{
			alias = prefix.substring(0, idx);

			if (!alias.startsWith("\""))
			{
				alias = alias.toUpperCase();
			}
		}

		return alias;
	}

	/**
	 * Maps each alias, upper-cased unless quoted, to the model it refers to. A later region that
	 * reuses an alias replaces the earlier entry. Names that resolve to nothing, or to a
	 * non-queryable object, are dropped.
	 */
	static Map<String, INamedModel> getAliasMap(IMConnection connection, String source, List<Region> regions)
	{
		Map<String, INamedModel> aliasModelMap = new HashMap<String, INamedModel>();
		IDmlParser scanner;
		Iterator<Region> iterator = regions.iterator();

		// the first region of an INSERT is its target table
		if (regions.size() > 1)
		{
			if (regions.get(0).getType() == UnitType.INSERT)
			{
				iterator.next();
			}
		}

		while (iterator.hasNext())
		{
			Region region = iterator.next();
			scanner = DmlScannerFactory.create(source.substring(region.getOffset(),
					region.getOffset() + region.getLength()));
			Map<String, OraName> aliasMap = getAliasMapFromString(scanner.getTableNames());

			for (Entry<String, OraName> entry : aliasMap.entrySet())
			{
				// The second argument is passed as false to findModel for every lookup.
				INamedModel model = connection.findModel(entry.getValue(), false);

				if (model instanceof ISynonym && ((ISynonym)model).getDBO() instanceof IQueryable)
				{
					aliasModelMap.put(entry.getKey(), model);
				}
				if (model instanceof IQueryable)
				{
					aliasModelMap.put(entry.getKey(), model);
				}
			}
		}
		return aliasModelMap;
	}

	/**
	 * Splits a comma-separated table list into aliases. An entry with no alias is keyed by its own
	 * name. If readName returns the leading name, "emp e, dept" yields {E: emp, DEPT: dept}.
	 */
	static Map<String, OraName> getAliasMapFromString(String names)
	{
		Map<String, OraName> aliasMap = new HashMap<String, OraName>();
		
		while (names.length() > 0)
		{
			String sqlName = OraUtil.readName(names);

			// Stops when no name can be read, so unparsable text cannot loop forever.
			if ("".equals(sqlName))
			{
				break;
			}

			String rest = Str.ltrim(names.substring(sqlName.length()), " \t\n\r");
			String alias = sqlName;
			
			// Any text other than a comma after the name is taken as its alias.
			if (rest.length() > 0 && rest.charAt(0) != ',')
			{
				alias = OraUtil.readName(rest);
				rest = rest.substring(alias.length()).trim();
			}

			names = Str.ltrim(rest, ", \t\n\r");
			
			if (!alias.startsWith("\""))
			{
				alias = alias.toUpperCase();
			}
			
			aliasMap.put(alias, new OraName(sqlName));
		}

		return aliasMap;
	}
}
