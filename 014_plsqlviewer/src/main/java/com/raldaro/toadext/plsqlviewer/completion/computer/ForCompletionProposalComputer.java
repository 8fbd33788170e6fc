/*
 * Enables assignable-expression completion right after "in" or ".." in a FOR or FORALL header or
 * inside a DML region, when that keyword is the second-to-last unit token.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.UnitType;

class ForCompletionProposalComputer extends AssignableCompletionProposalComputer
{
	@Override
	protected boolean isActive(int offset)
	{
		String[] tokens = getUnitTokens();
		IType type = getCurrentUnit().getType();
		
		if (type == UnitType.FOR || type == UnitType.FORALL || isDmlRegion(offset))
		{
			if (tokens.length > 2 && tokens[tokens.length - 2].matches("in|\\.\\."))
			{
				return true;
			}
		}

		return false;
	}
}
