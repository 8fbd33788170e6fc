/*
 * Splits PL/SQL source text into typed statement units and answers editor queries about them.
 * parse stores the text and drops the cached statements; getStatements rebuilds them on first use
 * by running the static region detectors over a masked copy and turning each match into a unit
 * through the factory keyed by type. Declaration, label, PL/Doc and language-region lookups all
 * work from that cached list, so parse must run before they reflect new text. Static helpers
 * resolve a leading CREATE statement to a database object in a connection's schema model, and a
 * syntax-check job is fed the same text.
 */
package com.raldaro.toadext.core.parser;

import com.raldaro.toadext.core.parser.filter.IParserFilter;
import com.raldaro.toadext.core.parser.filter.OffsetFilter;
import com.raldaro.toadext.jobs.SyntaxCheckJob;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMType;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.util.IFilter;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default Toad Extender implementation of IPlSqlParser interface.
 */
public class PlSqlParser implements IPlSqlParser
{
	public static final int PREPARE_FLAGS = 499;
	
	/**
	 * Detectors are tried in list order at each position and the first match wins, so the order of
	 * the pattern array decides the statement kind when patterns overlap.
	 */
	private final static List<IRegionDetector> detectors 		= new ArrayList<IRegionDetector>();
	/**
	 * Maps each statement type to the Region subclass the factory instantiates; the DML keywords
	 * share DmlStatement, BEGIN and DECLARE share the anonymous-block class, and OTHER maps to
	 * plain SqlStatement.
	 */
	private final static Map<IType, Class<? extends Region>> classMap 	= new HashMap<IType, Class<? extends Region>>();
	private final static UnitFactory factory;	
	
	static
	{
		detectors.addAll(Arrays.asList(RegionDetectorFactory.CREATE_STATEMENT_PATTERNS));
		
		classMap.put(ModelType.FUNCTION, 			CreateFunctionStatement.class);
		classMap.put(ModelType.JAVA_SOURCE,			CreateJavaSourceStatement.class);	
		classMap.put(ModelType.PACKAGE, 			CreatePackageStatement.class);
		classMap.put(ModelType.PACKAGE_BODY, 		CreatePackageBodyStatement.class);
		classMap.put(ModelType.PROCEDURE, 			CreateProcedureStatement.class);
		classMap.put(ModelType.TRIGGER, 			CreateTriggerStatement.class);
		classMap.put(ModelType.TYPE, 				CreateTypeStatement.class);
		classMap.put(ModelType.TYPE_BODY, 			CreateTypeBodyStatement.class);
		classMap.put(ModelType.VIEW, 				CreateViewStatement.class);
		classMap.put(UnitType.SELECT, 				DmlStatement.class);
		classMap.put(UnitType.INSERT, 				DmlStatement.class);
		classMap.put(UnitType.UPDATE, 				DmlStatement.class);
		classMap.put(UnitType.MERGE, 				DmlStatement.class);
		classMap.put(UnitType.DELETE, 				DmlStatement.class);
		classMap.put(UnitType.BEGIN,				CreateAnonymousBlock.class);
		classMap.put(UnitType.DECLARE,				CreateAnonymousBlock.class);
		classMap.put(UnitType.OTHER, 				SqlStatement.class);
		
		factory = new UnitFactory(classMap);
	}	
	
	/** */
	private String				source = "";
	/** */
	private List<SqlStatement>	statements;
	/** */
	private final SyntaxCheckJob syntaxCheckJob = new SyntaxCheckJob();

	/**
	 * {@inheritDoc}
	 */
	public void parse(String source)
	{
		// Null is stored as an empty string so later length and substring calls never see null;
		// resetting statements forces getStatements to rebuild, while the syntax-check job
		// receives the argument exactly as passed.
		this.source = source == null ? "" : source;
		this.statements = null;
		syntaxCheckJob.setText(source);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<SqlStatement> getStatements()
	{
		// Statements are built once per parse call and cached; callers get a read-only view, so
		// they cannot change the cache.
		if (statements == null)
			statements = findStatements();

		return Collections.unmodifiableList(statements);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public SqlStatement findStatementAtOffset(int offset)
	{
		SqlStatement result = null;
		
		// Returns the first statement in source order whose touched test accepts the offset, or
		// null when none does.
		for (SqlStatement unit : getStatements())
		{
			if (unit.touched(offset))
			{
				result = unit;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Find all statements.
	 *  
	 * @return List of statements in source 
	 */
	private List<SqlStatement> findStatements()
	{
		List<SqlStatement> 	result = new ArrayList<SqlStatement>();
		// Detection runs on a masked copy, but each unit is created from the original source using
		// the region found in the masked copy, so masking must keep character positions unchanged.
		String				masked = Str.mask(Str.mask(source, 115), Str.MASK_COMMENTS);
		int					offset	= 0;
		
		for (offset = Str.findNextNonWhitespace(masked, offset); offset <= masked.length(); offset = Str.findNextNonWhitespace(masked, offset))
		{
			Region region = null;
			
			for (IRegionDetector detector : detectors)
			{
				region = detector.matches(masked, offset);
				if (region != null)
				{
					// Skipping the whole matched region makes the next search start after this
					// statement, so the detected statements never overlap.
					offset += region.getLength();
					result.add(factory.createTypedUnit(region, source));
					break;
				}
			}
		}
		
		return result;
	}

	/** 
	 * {@inheritDoc} 
	 */		
	@SuppressWarnings("unchecked")
	public <T extends IPlSqlUnit> T findUnit(IFilter<IPlSqlUnit> filter)
	{
		List<SqlStatement> statements = getStatements();
		// Searches the top-level statements and, recursively, their children; the unchecked cast
		// relies on the filter accepting only units of type T.
		return (T) findUnit(statements.toArray(new SqlStatement[statements.size()]), filter);
	}
	
	/** 
	 * Find the first of <code>units</code> and their children for which {@link IFilter#matches(Object) matches} 
	 * returns true.<br/>
	 * An implementation which does not filter anything can be created by returning true in the {@link IFilter#matches(Object) matches} method (i.e. new IFilter&lt;IPlSqlUnit&gt;(){ public boolean matches(IPlSqlUnit object){ return true; }}).
	 * 
	 * @param units the units to search
	 * @param filter filter to use to filter out irrelevant or unwanted units
	 */	
	private IPlSqlUnit findUnit(IPlSqlUnit[] units, IFilter<IPlSqlUnit> filter)
	{
		IPlSqlUnit result = null;
		
		for (IPlSqlUnit unit : units)
		{
			// Children are searched before the parent itself, so the deepest matching unit is
			// returned; an offset inside a nested block yields the inner block, not the enclosing
			// one.
			if (unit instanceof IParentUnit)
			{
				// An ignored parent is skipped entirely: neither its children nor the unit itself
				// are tested.
				if (filter instanceof IParserFilter && ((IParserFilter)filter).ignore(unit))
					continue;
				
				IPlSqlUnit childUnit = findUnit(((IParentUnit)unit).getChildUnits(), filter);
				if (childUnit != null)
				{
					result = childUnit;
					break;
				}
			} 
			
			if (filter.matches(unit))
			{
				result = unit;
				break;
			}
		}		
		
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<IPlSqlUnit> findDeclarations(int offset, IFilter<IPlSqlUnit> filter, boolean includeParents)
	{
		// Locates the innermost PL/SQL block at the offset; outside every block an empty immutable
		// list is returned.
		IPlSqlUnit block = findUnit(new OffsetFilter(offset, IPlSqlBlock.class));
		
		return block == null 
				? Collections.<IPlSqlUnit>emptyList() 
				: findDeclarations((IPlSqlBlock)block, filter, includeParents);
	}	
	
	/**
	 * Return all declarations of <code>block</code> accepted by <code>filter</code> and, if 
	 * <code>includeParents</code> is set, those of all its parent blocks in a <code>List</code>.
	 */
	private List<IPlSqlUnit> findDeclarations(IPlSqlBlock block, IFilter<IPlSqlUnit> filter, boolean includeParents) 
	{
		List<IPlSqlUnit> result = new ArrayList<IPlSqlUnit>();
		
		// This block's declarations come first, then those of each enclosing block outward, so
		// inner names precede the outer names they may shadow.
		for (IPlSqlUnit unit : block.getDeclarationUnits())
			if (filter.matches(unit))
				result.add(unit);
			
		if (includeParents && block.getParent() instanceof IPlSqlBlock)
				result.addAll(findDeclarations((IPlSqlBlock)block.getParent(), filter, true));

		return result;
	}

	/** {@inheritDoc} */
	public List<Label> findLabels(int offset)
	{
		// Starts at the innermost block at the offset like findDeclarations, but labels of all
		// enclosing blocks are always added.
		IPlSqlBlock block = (IPlSqlBlock)findUnit(new OffsetFilter(offset, IPlSqlBlock.class));		
		return block == null ? Collections.<Label>emptyList() : findLabels(block);
	}
	
	/**
	 * Find all labels in <code>block</code> and it's parent blocks.
	 * 
	 * @param block block
	 * @return list of labels
	 */
	private List<Label> findLabels(IPlSqlBlock block)
	{
		List<Label> result = new ArrayList<Label>();
		IPlSqlUnit 	parent = block.getParent();
		
		for (IPlSqlUnit unit : block.getChildUnits())
		{
			if (unit.getType() == UnitType.LABEL)
				result.add((Label)unit);
		}
		
		if (parent instanceof IPlSqlBlock)
			result.addAll(findLabels((IPlSqlBlock)parent));		
		
		return result;
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	public String findPlDoc(int offset)
	{
		String masked = Str.mask(source, 131);
		
		for (int o = 0; (o = masked.indexOf("/**", o)) != -1; )
		{
			int s = o, e = masked.indexOf("*/", s);
			
			// An unterminated comment is taken to run to the end of the text; o then becomes the
			// text length, so the next search finds nothing and the loop ends.
			if (e == -1)
				e = masked.length() - 2;
			
			if (s <= offset && e + 2 >= offset)
				return masked.substring(s, e + 2);
			
			o = e + 2;
		}	
		
		return null;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	public List<Region> getLanguageRegions() 
	{
		List<Region> 	result 	= new ArrayList<Region>();
		int				offset 	= 0;
		
		// Each Java source statement becomes a JAVA region and the gap before it a PLSQL region; a
		// 100-character source with Java at offset 30, length 40, gives PLSQL 0 to 30, JAVA 30 to
		// 70, PLSQL 70 to 100.
		for (Region region : getStatements())
		{
			if (region.getType() == ModelType.JAVA_SOURCE)
			{
				if (region.getOffset() != offset)
					result.add(new Region(LanguageType.PLSQL, offset, region.getOffset() - offset));
				
				result.add(new Region(LanguageType.JAVA, region.getOffset(), region.getLength()));
				offset = region.getOffset() + region.getLength();
			}
		}
		
		if (offset < source.length())
			result.add(new Region(LanguageType.PLSQL, offset, source.length() - offset));
		
		return result;
	}
	
	/**
	 * Reconstruct ICompilableDBO given the connection and source.
	 * 
	 * @param connection connection to use in order to find compilable
	 * @param source source code to search
	 * @return compilable or null if cannot be found
	 */
	public static ICompilableDBO getDBOfromSource(IMConnection connection, String source)
	{
		PlSqlParser parser = new PlSqlParser();
		parser.parse(source);
		
		List<SqlStatement> statments = parser.getStatements();
		// Only the first statement is resolved, and only when it is a CREATE statement; anything
		// else yields null.
		return statments.isEmpty() || !(statments.get(0) instanceof CreateStatement)
				? null : getDBOfromStatement(connection, (CreateStatement)statments.get(0));
	}
	
	/**
	 * Reconstruct ICompilableDBO given the connection and CreateStatement.
	 * 
	 * @param connection connection to use in order to find compilable
	 * @param statement statement to resolve 
	 * @return compilable or null if cannot be found
	 */
	public static ICompilableDBO getDBOfromStatement(IMConnection connection, CreateStatement statement)
	{
		String 	name 	= statement.getName();
		IType 	type 	= statement.getType();
		
		if (Str.isEmpty(name))
			return null;
		
		OraUtil.OraName.Token[] tokens = new OraUtil.OraName(name).getTokens();
		
		IMSchema 	schema 		= connection.getCurrentSchema();
		String 		objectName 	= tokens[0].getName(); 

		// A qualified name is read as owner.object only when the first part names an existing
		// schema; otherwise the current schema is used and the first part stays the object name.
		if (tokens.length > 1)
		{
			String owner = tokens[0].getName();
			if (connection.getSchema(owner) != null)
			{
				schema 		= connection.getSchema(owner);
				objectName 	= tokens[1].getName();
			}
		}
		
		ICompilableDBO result = null;
		
		if (type == ModelType.PACKAGE || type == ModelType.PACKAGE_BODY)
		{
			result = findModel(objectName, schema.getPackages());
			// A body is reached through its specification, which is looked up, refreshed and asked
			// for its body; a missing specification gives null.
			if (result != null && type == ModelType.PACKAGE_BODY)
			{
				((IMPackage)result).refresh();
				result = ((IMPackage)result).getBody();
			}
		}
		else if (type == ModelType.TYPE_BODY || type == ModelType.TYPE)
		{
			result = findModel(objectName, schema.getTypes());
			if (result != null && type == ModelType.TYPE_BODY)
			{
				((IMType)result).refresh();
				result = ((IMType)result).getBody();
			}
		}
		else if (type == ModelType.FUNCTION)
			result = findModel(objectName, schema.getFunctions());
		
		else if (type == ModelType.PROCEDURE)
			result = findModel(objectName, schema.getProcedures());
		
		else if (type == ModelType.JAVA_SOURCE)
			result = findModel(objectName, schema.getJavaSources());

		else if (type == ModelType.VIEW)
			result = findModel(objectName, schema.getViews());

		else if (type == ModelType.MATERIALIZED_VIEW)
			result = findModel(objectName, schema.getSnapshots());

		else if (type == ModelType.TRIGGER)
			result = findModel(objectName, schema.getTriggers());

		// Any statement type without a branch above leaves the result null.
		return result;
	}
	
	/**
	 * Find a model.
	 * 
	 * @param name name to locate
	 * @param collection collection to search
	 * @return model
	 */
	static ICompilableDBO findModel(String name, IModelCollection<? extends ICompilableDBO> collection)
	{
		// On a miss the collection is reloaded once and the lookup retried, so objects absent from
		// the loaded collection can still be found; a second miss returns null.
		ICompilableDBO result = collection.get(name);
		
		if (result == null)
		{
			collection.reload(false);
			result = collection.get(name);
		}
		
		return result;
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	public void reconfigure(String syntaxCheckerID)
	{
		// The current text is handed to the job again so the newly configured checker works on the
		// present source.
		syntaxCheckJob.reconfigure(syntaxCheckerID);
		syntaxCheckJob.setText(source);
	}
	
	/** 
	 * {@inheritDoc} 
	 */	
	public void addSyntaxCheckListener(ISyntaxCheckListener listener)
	{
		syntaxCheckJob.addSyntaxCheckListener(listener);
	}
	
	/** 
	 * {@inheritDoc} 
	 */	
	public void removeSyntaxCheckListener(ISyntaxCheckListener listener)
	{
		syntaxCheckJob.removeSyntaxCheckListener(listener);
	}
}
