package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IDmlUnit;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.core.parser.dml.IDmlParser;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;

import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <p/>
 * Computes code completion proposal for the right side of an assignment.
 */
class AssignmentCompletionProposalComputer extends AssignableCompletionProposalComputer {
    /** {@inheritDoc} */
    @Override
    protected List<Template> collectTemplates(int offset) {
        List<Template> result = super.collectTemplates(offset);

        // Literals are offered only for an unqualified prefix, so "pkg.tr" never proposes "true".
        if (!getTypedPrefix().contains("."))
        {
            result.add(new PlSqlTemplate("true"));
            result.add(new PlSqlTemplate("false"));
            result.add(new PlSqlTemplate("null"));
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isActive(int offset) {
        String[] tokens = getUnitTokens();

        // At least three tokens are needed so that tokens[last - 1] is a real operator and not the
        // first token.
        if (tokens.length <= 2)
            return false;

        int last = tokens.length - 1;

        // In a body unit, ":=" before the last token activates this computer without checking the
        // typed prefix.
        if (isBodyUnit())
        {
            // normal assignment such as "variable := |"
            if (tokens[last - 1].equals(":="))
                return true;
        }

        // the last token must be the typed prefix
        if (!tokens[last].equals(getTypedPrefix() + "#"))
            return false;

        // DML assignment such as "update table set var = x, y = |"
        if (isDmlRegion(offset) && tokens[last - 1].equals("+"))
        {
            IPlSqlUnit dmlUnit = ((IDmlUnit) getCurrentUnit()).getDmlUnit();
            IDmlParser parser = DmlScannerFactory.create(dmlUnit.getSource());

            // The offset is made relative to the DML unit's own source before the DML parser is
            // asked for the token type.
            return dmlUnit.getType() == UnitType.UPDATE && parser.getTypeAtOffset(offset - dmlUnit.getOffset()) == 2;
        }

        return false;
    }
}
