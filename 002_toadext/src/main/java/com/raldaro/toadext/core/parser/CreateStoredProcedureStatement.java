/*
 * Base for CREATE statements whose body is one PL/SQL block. The subclass passes in a resolver; on
 * the first getChildUnits call it builds the block from this statement's offset and source, and
 * the result is cached as the only child. getBody and getPlDoc both go through that cached child.
 */
package com.raldaro.toadext.core.parser;

public abstract class CreateStoredProcedureStatement extends CreateStatement implements IStoredProcedure, IParentUnit {

	private final StoredProcedureBodyResolver bodyResolver;
	private IPlSqlUnit[] childs;
	
	public CreateStoredProcedureStatement(Region region, String source, StoredProcedureBodyResolver bodyResolver) {
		super(region, source);
		this.bodyResolver = bodyResolver;
	}
	
	public final IPlSqlUnit[] getChildUnits() {
		if (childs == null) {
			IPlSqlBlock body = bodyResolver.getBody(this, getOffset(), getSource());
			childs = new IPlSqlUnit[] { body };
		}
		return childs;
	}
	
	public final IPlSqlBlock getBody() {
		IPlSqlUnit[] childs = getChildUnits();
		return (IPlSqlBlock) ((childs.length == 0) ? null : childs[0]);
	}
	
	public final String getPlDoc() {
		return getBody().getPlDoc();
	}

}
