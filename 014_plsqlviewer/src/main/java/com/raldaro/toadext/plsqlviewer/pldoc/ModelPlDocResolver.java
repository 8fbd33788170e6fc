/*
 * Builds PLDoc HTML for a database model, with a synonym replaced by its target object. Methods
 * and compilable objects are parsed from their PL/SQL source to take the doc comment of the
 * matching unit, queryables get their comment plus a column list, and other models use their plain
 * comment.
 */
package com.raldaro.toadext.plsqlviewer.pldoc;

import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.PlSqlParser;
import com.raldaro.toadext.core.parser.ProcedureDeclaration;
import com.raldaro.toadext.core.parser.filter.NameFilter;
import com.raldaro.toadext.models.IBody;
import com.raldaro.toadext.models.IColumn;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMethod;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.ISynonym;

import java.util.Iterator;

import org.eclipse.swt.widgets.Display;

public class ModelPlDocResolver implements IPlDocResolver
{
	private final INamedModel model;

	public ModelPlDocResolver(INamedModel model)
	{
		if (model instanceof ISynonym)
			this.model = ((ISynonym)model).getDBO();
		else
			this.model = model;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.raldaro.toadext.plsqlviewer.pldoc.IPlDocResolver#getPlDoc()
	 */
	public String getPlDoc()
	{
		// A one-element array lets the anonymous Runnable hand back its result, since the locals
		// it captures must be final.
		final String[] plDoc = new String[1];
		
		if (model == null)
			return null;
		
		// syncExec blocks until run finishes on the UI thread, so plDoc[0] is set before it is
		// read below.
		Display.getDefault().syncExec(new Runnable()
		{
			public void run()
			{
				// The checks run in this order, so a model implementing several of these types
				// takes the first matching branch; a body is documented through its parent.
				if (model instanceof IMethod)
					plDoc[0] = getPlDoc((IMethod)model);
				else if (model instanceof IBody)
					plDoc[0] = getPlDoc(((IBody)model).getParent());
				else if (model instanceof IQueryable)
					plDoc[0] = getPlDoc((IQueryable)model);
				else if (model instanceof ICompilableDBO)
					plDoc[0] = getPlDoc((ICompilableDBO)model);
				else
					plDoc[0] = PlDocFormatter.plainTextToHTML(model.getComment());
			}
		});
		
		return plDoc[0] == null ? null : PlDocFormatter.plDocToHtml(plDoc[0]);
	}
	
	/**
	 * Builds an HTML list with each column's name, data type and, when non-empty, its comment with
	 * newlines turned into <br>.
	 */
	private String getPlDoc(final IQueryable queryable)
	{
		final StringBuilder buf = new StringBuilder();
		final String tableComment = queryable.getComment();
		
		if (!"".equals(tableComment)) //$NON-NLS-1$
			buf.append(PlDocFormatter.plainTextToHTML(tableComment));
		
		buf.append("<p><b>Columns:</b></p><ul>"); //$NON-NLS-1$
		
		for (Iterator<?> iter = queryable.getColumns().iterator(); iter.hasNext();)
		{
			IColumn column = (IColumn)iter.next();
			String comment = column.getComment();
			
			buf.append("<b>" + column.getName() + "</b> - <i>" + column.getDataType() + "</i><br>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			
			if (!"".equals(comment)) //$NON-NLS-1$
				buf.append("<ul>" + comment.replaceAll("\\n", "<br>") + "</ul>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		
		buf.append("</ul>"); //$NON-NLS-1$
		
		return buf.toString();
	}
	
	private String getPlDoc(ICompilableDBO model)
	{
		String source = model.getSource();
		PlSqlParser parser = new PlSqlParser();
		
		parser.parse(source);
		// Uses the statement found at offset 0, the start of the object's source.
		return getPlDoc(parser.findStatementAtOffset(0));
	}
	
	private String getPlDoc(IMethod model)
	{
		String source = model.getParent().getSource();
		PlSqlParser parser = new PlSqlParser();
		
		parser.parse(source);
		// Looks up a procedure declaration by the method's name in the parent's source; with no
		// match unit is null and so is the result.
		IPlSqlUnit unit = parser.findUnit(new NameFilter(model.getName(), new Class<?>[]{ProcedureDeclaration.class}));
		return getPlDoc(unit);
	}
	
	private String getPlDoc(IPlSqlUnit unit)
	{
		if (unit != null)
		{
			String plDocComment = unit.getPlDoc();
			
			if (plDocComment != null)
				return PlDocFormatter.commentToPlDoc(plDocComment);
		}
		
		return null;
	}
}
