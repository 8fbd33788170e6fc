/*
 * Models a WHEN branch whose statements are parsed by an inner PlSqlBlock over the same region,
 * with declaration scanning turned off; the child units are taken from that block once and cached.
 */
package com.raldaro.toadext.core.parser;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Represents a <code>WHEN</code> branch of a <code>CASE</code> statement.
 * 
 */
public class When extends PlSqlUnit implements IParentUnit, IAdaptable {
	private IPlSqlUnit[] childs;
	private final IPlSqlBlock body;

	public When(IPlSqlUnit parent, Region region) {
		super(parent, region);
		body = new PlSqlBlock(this, region) {
			/*
			 * (non-Javadoc)
			 * @see com.raldaro.toadext.core.parser.PlSqlBlock#hasDeclarations()
			 */
			@Override
			protected boolean hasDeclarations() {
				/* prevent an SQL scanner from looking for declarations */
				return false;
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.raldaro.toadext.core.parser.IParentUnit#getChildUnits()
	 */
	public IPlSqlUnit[] getChildUnits() {
		if (childs == null) {
			List<IPlSqlUnit> bodyUnits = body.getBodyUnits();
			childs = bodyUnits.toArray(new IPlSqlUnit[bodyUnits.size()]);
		}
		return childs;
	}

	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {
		// Only a request for PlSqlBlock.UnitList is passed on to an adaptable parent; any other
		// adapter, or a parent that is not IAdaptable, yields null.
		return adapter == PlSqlBlock.UnitList.class && getParent() instanceof IAdaptable ?
				((IAdaptable)getParent()).getAdapter(adapter) : null;
	}
}
