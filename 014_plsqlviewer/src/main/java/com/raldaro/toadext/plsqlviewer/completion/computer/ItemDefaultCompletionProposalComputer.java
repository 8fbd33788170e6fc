package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.UnitType;

/**
 * Used when an item declaration gets a default value, either with <code>default</code> or with <code>:=</code>.
 */
class ItemDefaultCompletionProposalComputer extends AssignableCompletionProposalComputer {

    @Override
    protected boolean isActive(int offset) {
        String[] unitTokens = getUnitTokens();
        if (getCurrentUnit().getType() != UnitType.ITEM) {
            return false;
        } else if (unitTokens.length > 1 && unitTokens[unitTokens.length - 2].matches("(default)|(:=)")) {
            return true;
        }
        return false;
    }

}
