package com.raldaro.toadext.plsqlviewer.completion.computer;

/**
 * Provides completion for operands following <code>+</code> or <code>,</code> outside of DML regions.
 */
class OperatorCompletionProposalComputer extends AssignableCompletionProposalComputer {

    @Override
    protected boolean isActive(int offset) {
        String[] unitTokens = getUnitTokens();
        // Active after "+" or "," as the token before the one being typed, outside DML regions.
        // Length above 2 means an operand precedes the operator.
        if (!isDmlRegion(offset) && unitTokens.length > 2
                && ("+".equals(unitTokens[unitTokens.length - 2]) || ",".equals(unitTokens[unitTokens.length - 2]))) {
            return true;
        }
        return false;
    }

}
