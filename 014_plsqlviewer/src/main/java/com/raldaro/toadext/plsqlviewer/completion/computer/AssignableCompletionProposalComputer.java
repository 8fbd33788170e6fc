/*
 * Builds completion proposals for an expression position, and picks its sources by whether the
 * typed prefix holds a dot. A dotted prefix is resolved to a model. A schema yields its packages,
 * functions, sequences and types, and a package yields its package-level items, constants and
 * functions. An undotted prefix yields the items, constants, parameters, functions and cursors
 * visible at the caret, plus connection-wide models and intrinsics once a character is typed.
 * Subclasses decide when it is active and may append to the returned list.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.CreatePackageStatement;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.models.IMFunction;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMSequence;
import com.raldaro.toadext.models.IMType;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ConstantTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.resolver.CursorTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.resolver.IntrinsicTemplateResolver;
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
 * Computes code completion proposals which can be assigned to a variable
 */
abstract class AssignableCompletionProposalComputer extends CompletionProposalComputer {
    /** {@inheritDoc} */
    @Override
    protected List<Template> collectTemplates(int offset) {
        String typedPrefix = getTypedPrefix();
        List<Template> templates = new ArrayList<Template>();

        if (typedPrefix.contains("."))
        {
            // Only schemas and packages are handled below; any other model, or null, leaves the
            // list empty.
            INamedModel m = getModelFromPrefix();

            if (m instanceof IMSchema)
            {
                templates.addAll(new ModelTemplateResolver((IMSchema) m, IMPackage.class, IMFunction.class, IMSequence.class, IMType.class).getTemplates());
            }
            else if (m instanceof IMPackage)
            {
                IPlSqlParser p = createParser((IMPackage) m);

                if (p != null)
                {
                    // Assumes the parsed package source has the package statement first; any other
                    // statement there would fail this cast.
                    CreatePackageStatement package_ = (CreatePackageStatement) p.getStatements().get(0);

                    // resolve the items visible at the start of the package body
                    int offset2 = package_.getBody().getBeginOffset();

                    templates.addAll(new ItemTemplateResolver(p).getTemplates(offset2));
                    templates.addAll(new ConstantTemplateResolver(p).getTemplates(offset2));
                }

                // Added from the model even when the package source could not be parsed, so the
                // package's functions are still offered.
                templates.addAll(new PackageMethodTemplateResolver((IMPackage) m).getTemplates(ModelType.FUNCTION));
            }
        }
        else
        {
            // Every resolver below shares one parser and the caret offset, so only names in scope
            // at the caret are proposed.
            IPlSqlParser p = getParser();
            templates.addAll(new ItemTemplateResolver(p).getTemplates(offset));
            templates.addAll(new ConstantTemplateResolver(p).getTemplates(offset));
            templates.addAll(new ParameterTemplateResolver(p).getTemplates(offset, 3));
            templates.addAll(new MethodTemplateResolver(p, UnitType.FUNCTION).getTemplates(offset));
            templates.addAll(new CursorTemplateResolver(p).getTemplates(offset));

            // With an empty prefix the schema-wide and intrinsic lists are left out, and only
            // local names are offered.
            if (typedPrefix.length() > 0)
            {
                templates.addAll(new ModelTemplateResolver(getConnection(), IMSchema.class, IMPackage.class, IMFunction.class, IMSequence.class, IMType.class).getTemplates());
                templates.addAll(new IntrinsicTemplateResolver().getTemplates());
            }
        }

        return templates;
    }

    /** {@inheritDoc} */
    @Override
    protected String getTemplatePrefix() {
        String s = getTypedPrefix();

        // Keeps the text after the last dot: "scott.pkg.fo" has its last dot at index 9, giving
        // "fo". With no dot, lastIndexOf gives -1, so the whole prefix is kept.
        return s.substring(s.lastIndexOf('.') + 1);
    }
}
