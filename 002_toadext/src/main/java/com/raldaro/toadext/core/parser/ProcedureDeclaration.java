package com.raldaro.toadext.core.parser;

/**
 * Procedure declaration unit.
 *
 */
public class ProcedureDeclaration extends AbstractProcedure 
{
	/**
	 * Constructor.
	 * @param parent	parent UNIT
	 * @param region	source region 
	 */
	public ProcedureDeclaration(IPlSqlUnit parent, Region region) 
	{
		super(parent, region);
	}

	/** {@inheritDoc} */
	@Override
	protected ObjectNameResolver createObjectNameResolver() 
	{
		// As for a standalone procedure, the name is read after the procedure keyword.
		return new ObjectNameResolver("procedure\\s+", getSource());
	}
}
