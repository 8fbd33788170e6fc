package com.raldaro.toadext.plsqlviewer.completion.resolver;

import com.raldaro.toadext.core.parser.PlSqlKeywords;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMType;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * Class for resolving datatypes. The list of datatypes depends on whether it's a user schema,
 * package etc. that will be queried.
 */
public class DataTypeTemplateResolver extends ModelTemplateResolver
{
	/**
	 * Should only be set when only user-schema/package is queried.
	 */
	private final IMSchema schema;

	/**
	 * Constructor
	 * @param cn The connection
	 */
	public DataTypeTemplateResolver(IMConnection cn)
	{
		// In connection mode IMSchema is among the classes, so schema names are offered too.
		super(cn, IMSchema.class, IQueryable.class, IMType.class);
		schema = null;
	}

	/**
	 * Constructor. Called when only user/packages will be queried.
	 * @param schema The schema
	 */
	public DataTypeTemplateResolver(IMSchema schema)
	{
		super(schema, IQueryable.class, IMType.class);
		this.schema = schema;
	}

	@Override
	public List<Template> getTemplates()
	{
		// Copied because the superclass may return the immutable Collections.emptyList().
		List<Template> templates = new ArrayList<Template>(super.getTemplates());
		// Built-in types are added only in connection mode, not when a single schema is queried.
		if(schema == null)
		{
			for(String datatype : PlSqlKeywords.DATATYPES)
			{
				// Entries starting with '%' are skipped.
				if(datatype.charAt(0) != '%')
				{
					templates.add(new PlSqlTemplate(datatype));
				}
			}
		}
		return templates;
	}
}
