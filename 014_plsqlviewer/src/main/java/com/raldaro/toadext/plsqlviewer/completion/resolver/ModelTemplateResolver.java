package com.raldaro.toadext.plsqlviewer.completion.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.AbstractDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.IModelFilter;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.models.ModelSubCollection;
import com.raldaro.toadext.plsqlviewer.completion.templates.ModelTemplate;
import com.raldaro.toadext.plsqlviewer.completion.templates.ModelTemplateMap;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * Helper class for providing templates for model elements.
 * If no schema is specified, the current schema of the connection is queried. Only supports schemas in
 * the same connection.
 */
public class ModelTemplateResolver
{
	/**
	 * The schema
	 */
	private final IMSchema schema;
	/**
	 * The model classes
	 */
	private final Class<?>[] classes;
	/**
	 * The connection
	 */
	private final IMConnection cn;

	/**
	 * Only collects elements from the specified schema
	 * @param schema The schema
	 * @param classes The classes to delve for the schema
	 */
	public ModelTemplateResolver(IMSchema schema, Class<?>... classes)
	{
		// The schema must be non-null, since the connection is taken from it.
		this.schema = schema;
		this.classes = classes;
		cn = schema.getConnection();
	}

	/**
	 * Constructor
	 * @param cn The connection
	 * @param classes The classes to delve for the schema
	 */
	public ModelTemplateResolver(IMConnection cn, Class<?>... classes)
	{
		this.cn = cn;
		this.schema = null;
		this.classes = classes;
	}

	/**
	 * Collects the templates
	 * @return The templates
	 */
	public List<Template> getTemplates()
	{
		// A null or logged-off connection yields an immutable empty list.
		if(cn != null && cn.isLoggedOn())
		{
			ModelTemplateMap map = new ModelTemplateMap();
			if(schema == null)
			{
				createTemplates(map, cn.getCurrentSchema());
			}
			else
			{
				createTemplates(map, schema);
			}
			IModelFilter<MSynonym> synonymFilter = new IModelFilter<MSynonym>()
			{
				@Override
				public boolean matches(MSynonym synonym)
				{
					// Synonyms whose DBO is unresolved are dropped. Otherwise a synonym is kept if
					// its DBO is an instance of any requested class.
					AbstractDBO dbo = synonym.getDBO();
					if(dbo != null)
					{
						for(Class<?> addition : classes)
						{
							if(addition.isAssignableFrom(dbo.getClass()))
							{
								return true;
							}
						}
						return false;
					}
					return false;
				}
			};
			// Public and user synonyms are offered only for the current schema.
			if(schema == null || schema == cn.getCurrentSchema())
			{
				map.add(new ModelSubCollection<MSynonym>(cn.getPublicSynonyms(), synonymFilter));
				map.add(new ModelSubCollection<MSynonym>(cn.getUser().getSynonyms(), synonymFilter));
			}
			else
			{
				// Another schema returns only its own collections, without synonyms or schema
				// names.
				return map.getTemplates();
			}
			List<Template> templates = map.getTemplates();
			for(Class<?> addition : classes)
			{
				// Schema names are added only when IMSchema, or a subtype of it, is requested. The
				// break adds them once.
				if(IMSchema.class.isAssignableFrom(addition))
				{
					for(IMSchema aSchema : cn.getVisibleSchemas())
					{
						templates.add(new ModelTemplate(aSchema));
					}
					break;
				}
			}
			return templates;
		}
		return Collections.emptyList();
	}

	/**
	 * Creates the templates for the specified schema
	 * @param map The map to add the templates to
	 * @param aSchema The schema
	 */
	private void createTemplates(ModelTemplateMap map, IMSchema aSchema)
	{
		for(IModelCollection<? extends INamedModel> collection : aSchema.getModelCollections())
		{
			for(Class<?> tableClass : classes)
			{
				// Each collection is added at most once, even when several classes match it.
				if(tableClass.isAssignableFrom(collection.getModelClass()))
				{
					map.add(collection);
					break;
				}
			}
		}
	}
}
