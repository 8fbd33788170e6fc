package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ExceptionTemplateResolver;

import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <code>RaiseCompletionProposalComputer</code> provides completion templates for raise. 
 * The proposals are the user defined exceptions in the current scope.
 */
class RaiseCompletionProposalComputer extends CompletionProposalComputer {

    @Override
    protected List<Template> collectTemplates(int offset) {
        // Second token after raise: exceptions resolved by the parser at the offset. Other
        // positions yield null.
        if (getUnitTokens().length == 2) {
            return new ExceptionTemplateResolver(getParser(), offset).getTemplates();
        }
        return null;
    }

    @Override
    protected boolean isActive(int offset) {
        if (getCurrentUnit().getType() == UnitType.RAISE) {
            return true;
        }
        return false;
    }

}
