/*
 * Completes a variable declaration inside a declaration section by counting the unit's tokens.
 * After the name it offers data types plus constant and exception, after constant it offers data
 * types, and after the type it offers not null and default.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.plsqlviewer.completion.resolver.DataTypeTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <code>ItemCompletionProposalComputer</code> provides completion templates for item declaration
 * (datatype, constant, not null, default).
 */
class ItemCompletionProposalComputer extends CompletionProposalComputer {

    @Override
    protected List<Template> collectTemplates(int offset) {
        IPlSqlUnit unit = getCurrentUnit();
        // The appended "#" makes a source ending in whitespace still split into a trailing token,
        // so "v " becomes the tokens v and #.
        String source = unit.getSource() + "#";
        String[] tokens = Str.mask(source, MASK_FLAGS).split("\\s+");
        String[] unitTokens = getUnitTokens();

        if (unitTokens.length == 1) {
            return null;
        }
        // tokens[1] is the word after the item name, which decides whether the constant forms of
        // the declaration apply.
        boolean isConstant = "constant".equals(tokens[1]);
        if (unitTokens.length == 2 && !isConstant) {
            List<Template> templates = new DataTypeTemplateResolver(getConnection()).getTemplates();
            templates.add(new PlSqlTemplate("constant"));
            templates.add(new PlSqlTemplate("exception"));
            return templates;
        } else if (unitTokens.length == 3 && isConstant) {
            return new DataTypeTemplateResolver(getConnection()).getTemplates();
        } else if ((unitTokens.length == 3 || (unitTokens.length == 4 && isConstant))
                && !unitTokens[unitTokens.length - 1].startsWith(":")) {
            // Reached for "v number " (three tokens) or "v constant number " (four tokens with
            // constant), unless the last token starts with ":", as with ":=".
            List<Template> templates = new ArrayList<Template>();
            templates.add(new PlSqlTemplate("not null"));
            templates.add(new PlSqlTemplate("default"));
            return templates;
        }
        return null;
    }

    @Override
    protected boolean isActive(int offset) {
        // Active only for ITEM units that sit in a declaration section.
        if (isDeclarationUnit() && getCurrentUnit().getType() == UnitType.ITEM) {
            return true;
        }
        return false;
    }

}
