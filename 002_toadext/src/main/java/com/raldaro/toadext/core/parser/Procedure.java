package com.raldaro.toadext.core.parser;

import java.util.List;

/**
 * A standalone Procedure unit.
 *
 */
public class Procedure extends AbstractProcedure implements IPlSqlBlock
{
	/** */
	private final static StoredProcedureBodyResolver resolver = new StoredProcedureBodyResolver("as", "is");
	/** */
	private PlSqlBlock body;
	
	/**
	 * Constructor.
	 * @param parent	parent UNIT
	 * @param region	source region 
	 */
	public Procedure(IPlSqlUnit parent, Region region) 
	{
		super(parent, region);
	}
	
	/**
	 * Get PL/SQL block of this procedure.
	 * @return PL/SQL block
	 */
	private PlSqlBlock getBody()
	{
		// The body is resolved once and cached. The resolver splits the source at "as" or "is",
		// and every block accessor below delegates to it.
		if (body == null)
			body = Procedure.resolver.getBody(getParent(), getOffset(), getSource());
		
		return body;
	}

	/** {@inheritDoc} */
	public IPlSqlUnit[] getChildUnits() 
	{
		return getBody().getChildUnits();
	}

	/** {@inheritDoc} */
	public List<IPlSqlUnit> getDeclarationUnits() 
	{
		return getBody().getDeclarationUnits();
	}
	

	/** {@inheritDoc} */
	public List<IPlSqlUnit> getBodyUnits()
	{
		return getBody().getBodyUnits();
	}

	
	/** {@inheritDoc} */
	public List<IPlSqlUnit> getExceptionUnits() 
	{
		return getBody().getExceptionUnits();
	}	
	

	/** {@inheritDoc} */
	public int getBeginOffset()
	{
		return getBody().getBeginOffset();
	}

	/** {@inheritDoc} */
	public int getExceptionOffset()
	{
		return getBody().getExceptionOffset();
	}


	/** {@inheritDoc} */
	@Override
	protected ObjectNameResolver createObjectNameResolver() 
	{
		// The procedure name is read from the text following the procedure keyword.
		return new ObjectNameResolver("procedure\\s+", getSource());
	}
}
