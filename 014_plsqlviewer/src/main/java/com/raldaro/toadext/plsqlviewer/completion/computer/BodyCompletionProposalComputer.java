/*
 * Proposes callable things and names for the start of a statement in a package body. A dotted
 * prefix resolves to a schema, which gives its procedures and packages, or to a package, which
 * gives its package-level items and procedures. An undotted, non-empty prefix gives schema-wide
 * procedures and packages plus the local items, procedures and parameters at the caret. It is
 * active only for a body unit of type OTHER whose only token is the word being typed.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.CreatePackageStatement;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMProcedure;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ItemTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.resolver.MethodTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ModelTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.resolver.PackageMethodTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ParameterTemplateResolver;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <p/>
 * Computes code completion proposals for the package body.
 */
class BodyCompletionProposalComputer extends CompletionProposalComputer {
    /** {@inheritDoc} */
    @Override
    protected List<Template> collectTemplates(int offset) {
        List<Template> templates = new ArrayList<Template>();
        String s = getTypedPrefix();

        if (s.contains("."))
        {
            INamedModel m = getModelFromPrefix();

            if (m instanceof IMSchema)
            {
                templates.addAll(new ModelTemplateResolver((IMSchema) m, IMProcedure.class, IMPackage.class).getTemplates());
            }
            else if (m instanceof IMPackage)
            {
                // When the package source cannot be parsed, only the procedures known from the
                // model are offered.
                IPlSqlParser p = createParser((IMPackage) m);

                if (p != null)
                {
                    CreatePackageStatement package_ = (CreatePackageStatement) p.getStatements().get(0);
                    int offset2 = package_.getBody().getBeginOffset();

                    templates.addAll(new ItemTemplateResolver(p).getTemplates(offset2));
                }

                templates.addAll(new PackageMethodTemplateResolver((IMPackage) m).getTemplates(ModelType.PROCEDURE));
            }
        }
        else if (s.length() > 0)
        {
            // Schema objects come first, then the local names from the current parse at the caret
            // offset.
            templates.addAll(new ModelTemplateResolver(getConnection(), IMSchema.class, IMProcedure.class, IMPackage.class).getTemplates());
            templates.addAll(new ItemTemplateResolver(getParser()).getTemplates(offset));
            templates.addAll(new MethodTemplateResolver(getParser(), UnitType.PROCEDURE).getTemplates(offset));
            templates.addAll(new ParameterTemplateResolver(getParser()).getTemplates(offset, 2));
        }

        // An empty undotted prefix, or a dotted prefix that resolves to neither a schema nor a
        // package, returns this list empty.
        return templates;
    }

    /** {@inheritDoc} */
    @Override
    protected String getTemplatePrefix() {
        String s = getTypedPrefix();

        // Splits at the last dot, so "pkg.pr" yields "pr" and an undotted "pr" is returned whole.
        return s.substring(s.lastIndexOf('.') + 1);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isActive(int offset) {
        // Exactly one unit token means the word being typed starts the statement, with nothing
        // before it in the current unit.
        return getUnitTokens().length == 1 && isBodyUnit() && getCurrentUnit().getType() == UnitType.OTHER;
    }
}
