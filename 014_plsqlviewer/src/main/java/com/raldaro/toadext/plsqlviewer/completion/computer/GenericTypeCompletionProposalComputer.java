/*
 * Offers a single %type or %rowtype proposal once a '%' follows a name in a declaration. The base
 * class resolves the text before the last '%' to a model, and the kind of that model picks the
 * template.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.models.IColumn;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.ui.IconFactory;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <code>GenericTypeCompletionProposalComputer</code> provides %type and %rowtype completion templates
 * in declarations.
 */
class GenericTypeCompletionProposalComputer extends ModelCompletionProposalComputer {

    private static final Template TYPE_TEMPLATE = new PlSqlTemplate("type", IconFactory.getImage("percent"), "%type", null, 0);
    private static final Template ROWTYPE_TEMPLATE = new PlSqlTemplate("rowtype", IconFactory.getImage("percent"), "%rowtype", null, 0);

    public GenericTypeCompletionProposalComputer() {
        super('%');
    }

    /**
     * A queryable model gets %rowtype and a column gets %type, so "emp%" yields rowtype when emp
     * resolves to an IQueryable. Any other model, or none at all, yields null and no proposal.
     */
    @Override
    protected List<Template> collectTemplates(int offset) {
        INamedModel model = getModel();
        if (model instanceof IQueryable) {
            return Collections.singletonList(ROWTYPE_TEMPLATE);
        } else if (model instanceof IColumn) {
            return Collections.singletonList(TYPE_TEMPLATE);
        }
        return null;
    }

    @Override
    protected boolean isActive(int offset) {
        // Both conditions must hold: the base check that '%' appears in the typed prefix, and a
        // declaration unit, so %type is not offered inside ordinary statements.
        if (super.isActive(offset) && isDeclarationUnit()) {
            return true;
        }
        return false;
    }

}
