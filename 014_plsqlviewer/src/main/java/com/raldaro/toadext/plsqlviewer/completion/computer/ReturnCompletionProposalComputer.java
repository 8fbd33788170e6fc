package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.UnitType;

/**
 * <code>ReturnCompletionProposalComputer</code> shows appropriate completion templates for the
 * {@link UnitType#RETURN} statement. 
 * <pre>
 * FUNCTION foo() RETURN integer;
 * FUNCTION foo() RETURN integer IS
 * BEGIN
 *     RETURN |
 * END;
 * </pre>
 */
class ReturnCompletionProposalComputer extends AssignableCompletionProposalComputer {

    @Override
    protected boolean isActive(int offset) {
        // Only the expression right after RETURN in a body. A function header's return clause is a
        // FUNCTION unit and is not matched here.
        if (getUnitTokens().length == 2 && getCurrentUnit().getType() == UnitType.RETURN) {
            return true;
        }
        return false;
    }

}
