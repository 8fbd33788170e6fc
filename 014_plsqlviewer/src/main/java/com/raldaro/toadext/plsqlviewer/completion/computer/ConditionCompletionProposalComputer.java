/*
 * Turns completion on right after a condition keyword or logical operator in a PL/SQL block body
 * outside a DML region; the proposals themselves come from the superclass.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.UnitType;

/**
 * Collects proposals within a condition.
 * 
 */
class ConditionCompletionProposalComputer extends AssignableCompletionProposalComputer {

	@Override
	protected boolean isActive(int offset) {
		// activate completion proposal if cursor is between an operator and an
		// operand
		String[] tokens = getUnitTokens();
		
		if(tokens.length < 2 || isBodyUnit() == false || isDmlRegion(offset)) {
			return false;
		}
		
		// The token list ends with the word being typed plus the # marker, so the second to last
		// token comes just before it: if ab gives if and ab#, so the token checked is if.
		String token = tokens[tokens.length - 2];
		IType type = getCurrentUnit().getType(); 
		
		if(type == UnitType.IF && "if".equals(token)) {
			return true;
		}
		if(type == UnitType.ELSIF && "elsif".equals(token)) {
			return true;
		}
		if(type == UnitType.EXIT && "when".equals(token)) {
			return true;
		}
		if(type == UnitType.WHILE && "while".equals(token)) {
			return true;
		}
		
		return token.matches("or|and|between|like");
	}
}
