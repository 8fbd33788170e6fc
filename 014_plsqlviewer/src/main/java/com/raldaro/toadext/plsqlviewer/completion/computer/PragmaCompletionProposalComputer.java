package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.IStoredProcedure;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <code>PragmaCompletionProposalComputer</code> provides completion templates for pragmas
 * like autonomous_transaction, exception_init, etc.
 */
class PragmaCompletionProposalComputer extends CompletionProposalComputer {

    @Override
    protected List<Template> collectTemplates(int offset) {
        String[] tokens = getUnitTokens();
        if (tokens.length == 2) {
            IPlSqlUnit unit = getParser().findStatementAtOffset(offset);
            IPlSqlUnit current = getCurrentUnit().getParent();
            List<Template> templates = new ArrayList<Template>();
            if (current.getType() == UnitType.PROCEDURE || current.getType() == UnitType.FUNCTION || current.getType() == ModelType.PLSQL_BLOCK) {
                templates.add(new PlSqlTemplate("autonomous_transaction"));
            }
            // The inserted pattern has name and err variables, with a minus placed before err.
            templates.add(new PlSqlTemplate("exception_init", null, "exception_init(name,err)", "exception_init(${name}, -${err})", null, 0));
            templates.add(new PlSqlTemplate("restrict_references"));
            if ((unit.getType() == ModelType.PACKAGE || unit.getType() == ModelType.PACKAGE_BODY)
                    && ((IStoredProcedure) unit).getBody() == current) {
                templates.add(new PlSqlTemplate("serially_reusable"));
            }
            return templates;
        }
        return null;
    }

    @Override
    protected boolean isActive(int offset) {
        if (getCurrentUnit().getType() == UnitType.PRAGMA) {
            return true;
        }
        return false;
    }

}
