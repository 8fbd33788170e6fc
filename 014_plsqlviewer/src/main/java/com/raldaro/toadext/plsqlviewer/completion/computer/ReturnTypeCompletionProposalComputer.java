/*
 * Completes the data type after RETURN in a function declaration. An unqualified prefix lists the
 * connection's data types. A dotted prefix must resolve to a schema, whose types are listed
 * instead; otherwise null is returned.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.plsqlviewer.completion.resolver.DataTypeTemplateResolver;

import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <code>ReturnTypeCompletionProposalComputer</code> provides completion templates for return in function declaration.
 */
class ReturnTypeCompletionProposalComputer extends CompletionProposalComputer {

    @Override
    protected List<Template> collectTemplates(int offset) {
        String[] tokens = getUnitTokens();
        // In "function f return num" the token before the current word is return, so types are
        // offered; in any other position the result is null.
        if (tokens.length > 1 && "return".equals(tokens[tokens.length - 2])) {
            if (!getTypedPrefix().contains(".")) {
                DataTypeTemplateResolver resolver = new DataTypeTemplateResolver(getConnection());
                return resolver.getTemplates();
            } else {
                INamedModel model = getModelFromPrefix();
                if (model instanceof IMSchema) {
                    return new DataTypeTemplateResolver((IMSchema) model).getTemplates();
                }
            }
        }
        return null;
    }

    @Override
    protected String getTemplatePrefix() {
        // "hr.my_t" gives "my_t", and a prefix without a dot is kept whole because lastIndexOf
        // returns -1.
        String prefix = getTypedPrefix();
        return prefix.substring(prefix.lastIndexOf('.') + 1);
    }

    @Override
    protected boolean isActive(int offset) {
        IPlSqlUnit unit = getCurrentUnit();
        // getType returns an IType, so both the parser's FUNCTION and the model's FUNCTION are
        // accepted.
        if (unit.getType() == UnitType.FUNCTION || unit.getType() == ModelType.FUNCTION) {
            return true;
        }
        return false;
    }

}
