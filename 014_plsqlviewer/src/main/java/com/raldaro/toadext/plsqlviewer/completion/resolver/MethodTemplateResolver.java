/*
 * Proposes functions or procedures, chosen by the type given at construction, as templates whose
 * parameters become editable variables. createFilter picks Procedure units of that type declared
 * at or before the caret, plus later ones inside the package body being edited. createTemplate
 * then builds each proposal from the lowercased name, an icon, the parameter list and a PL/Doc
 * resolver.
 */
package com.raldaro.toadext.plsqlviewer.completion.resolver;

import com.raldaro.toadext.core.parser.CreatePackageBodyStatement;
import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IParameterizedUnit;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.Procedure;
import com.raldaro.toadext.core.parser.SqlStatement;
import com.raldaro.toadext.models.Parameter;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.plsqlviewer.pldoc.UnitPlDocResolver;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.ClassFilter;
import com.raldaro.toadext.util.CommaSeparatedList;
import com.raldaro.toadext.util.IFilter;
import com.raldaro.toadext.util.Str;

import org.eclipse.swt.graphics.Image;

/**
 * Provides templates for methods
 */
public class MethodTemplateResolver extends DeclarationTemplateResolver
{
	/**
	 * The method type to resolve
	 */
	private final IType type;

	/**
	 * Constructor
	 * @param parser The parser
	 * @param type The type (e.g function or procedure)
	 */
	public MethodTemplateResolver(IPlSqlParser parser, IType type)
	{
		super(parser, 0);
		// The filter compares this against unit.getType() by reference.
		this.type = type;
	}

	@Override
	protected PlSqlTemplate createTemplate(INamedUnit unit)
	{
		IParameterizedUnit methodUnit = (IParameterizedUnit)unit;
		Image image = IconFactory.get(methodUnit);
		String name = Str.mask(methodUnit.getName(), Str.MASK_TO_LOWERCASE);
		CommaSeparatedList displayString = new CommaSeparatedList(name);
		// In JFace template patterns "$" starts a variable, so a literal dollar must be doubled;
		// e.g. "p$x" becomes "p$$x".
		CommaSeparatedList templateString = new CommaSeparatedList(name.replace("$", "$$"));
		for(Parameter parameter : methodUnit.getParameters())
		{
			// Each parameter becomes a ${name} variable: parameters a and b add "${a}" and "${b}"
			// after the method name, while the display string shows plain "a" and "b".
			templateString.append("${", parameter.getName().replace("$", "$$"), "}");
			displayString.append(parameter.getName());
		}
		return new PlSqlTemplate(
			name,
			image,
			displayString.toString(),
			templateString.toString(),
			new UnitPlDocResolver(methodUnit),
			0);
	}

	@Override
	protected IFilter<IPlSqlUnit> createFilter(int offset)
	{
		// Looked up once when the filter is created, not once per unit.
		SqlStatement stmt = getParser().findStatementAtOffset(offset);
		return new ClassFilter<IPlSqlUnit>(Procedure.class)
		{
			@Override
			public boolean matches(IPlSqlUnit unit)
			{
				if(unit.getType() == type && super.matches(unit))
				{
					// Units declared at or before the caret are always accepted.
					if(unit.getOffset() <= offset)
					{
						return true;
					}
					else if(stmt instanceof CreatePackageBodyStatement)
					{
						// A unit after the caret still counts when its parent is the body of the
						// package body statement at the caret, so methods defined further down
						// that body can be proposed.
						if(((CreatePackageBodyStatement)stmt).getBody() == unit.getParent())
						{
							return true;
						}
						return false;
					}
					return false;
				}
				return false;
			}
		};
	}
}
