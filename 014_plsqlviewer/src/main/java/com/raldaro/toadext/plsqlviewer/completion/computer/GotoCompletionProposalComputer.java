/*
 * Proposes the labels found by the parser as targets of a GOTO, each shown lowercased with the
 * icon of its label.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.Label;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <code>GotoCompletionProposalComputer</code> provides completion templates for labels.
 */
class GotoCompletionProposalComputer extends CompletionProposalComputer {

    @Override
    protected List<Template> collectTemplates(int offset) {
        // Only the word right after goto is completed: "goto lo" has the two tokens goto and lo.
        // With one token, or more than two, null is returned.
        if (getUnitTokens().length == 2) {
            List<Template> templates = new ArrayList<Template>();
            // The raw list from findLabels is cast unchecked, so every element must be a Label or
            // iteration throws ClassCastException.
            for (Label label : (List<Label>) (List) getParser().findLabels(offset)) {
                String displayName = Str.mask(label.getName(), Str.MASK_TO_LOWERCASE);
                templates.add(new PlSqlTemplate(displayName, IconFactory.get(label)));
            }
            return templates;
        }
        return null;
    }

    @Override
    protected boolean isActive(int offset) {
        if (getCurrentUnit().getType() == UnitType.GOTO) {
            return true;
        }
        return false;
    }

}
