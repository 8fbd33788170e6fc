/*
 * Completes the cursor name after OPEN, FETCH or CLOSE. Without a dot in the typed prefix, it
 * lists cursors declared before the caret in the current source and, once something is typed,
 * schemas and packages as well. With a dot, it resolves the qualifier to a model and lists either
 * the cursors of a package, parsed from that package's source, or the packages of a schema.
 * getTemplatePrefix keeps only the text after the last dot, so matching uses the final part of the
 * name.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.CreatePackageStatement;
import com.raldaro.toadext.core.parser.CursorDeclaration;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.core.parser.filter.UntilOffsetFilter;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ModelTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <code>OpenFetchCloseCompletionProposalComputer</code> provides completion templates for open,
 * fetch or close.
 */
class OpenFetchCloseCompletionProposalComputer extends CompletionProposalComputer {

    @Override
    protected List<Template> collectTemplates(int offset) {
        // Only the second token, the cursor name after the keyword, is completed; any other
        // position yields null.
        if (getUnitTokens().length == 2) {
            String prefix = getTypedPrefix();
            List<Template> templates = new ArrayList<Template>();
            // For "open hr.pkg.c" the qualifier is resolved, and a package leads to parsing its
            // own source.
            if (prefix.contains(".")) {
                INamedModel model = getModelFromPrefix();
                if (model instanceof IMPackage) {
                    // createParser can return null here, and then no package cursors are added.
                    IPlSqlParser parser = createParser((IMPackage) model);
                    if (parser != null) {
                        // The first parsed statement is taken to be the package, and its cursors
                        // are looked up as if the caret stood at the begin offset of its body.
                        CreatePackageStatement pkgBody = (CreatePackageStatement) parser.getStatements().get(0);
                        templates.addAll(getCursorTemplates(parser, pkgBody.getBody().getBeginOffset()));
                    }
                } else if (model instanceof IMSchema) {
                    templates.addAll(new ModelTemplateResolver((IMSchema) model, IMPackage.class).getTemplates());
                }
            } else {
                templates.addAll(getCursorTemplates(getParser(), offset));
                // Schemas and packages join only after at least one character is typed, so an
                // empty prefix lists local cursors alone.
                if (prefix.length() > 0) {
                    templates.addAll(new ModelTemplateResolver(getConnection(), IMSchema.class, IMPackage.class).getTemplates());
                }
            }
            return templates;
        }
        return null;
    }

    /**
     * Collects the CursorDeclaration units that UntilOffsetFilter lets through up to offset, and
     * turns each into a template with a lowercased name and a cursor icon.
     */
    private Collection<? extends Template> getCursorTemplates(IPlSqlParser parser, int offset) {
        List<Template> templates = new ArrayList<Template>();
        for (IPlSqlUnit unit : (List<IPlSqlUnit>) (List) parser.findDeclarations(offset,
                new UntilOffsetFilter(offset, new Class[]{CursorDeclaration.class}), true)) {
            CursorDeclaration cursor = (CursorDeclaration) unit;
            String displayName = Str.mask(cursor.getName(), Str.MASK_TO_LOWERCASE);
            templates.add(new PlSqlTemplate(displayName, IconFactory.get(cursor)));
        }
        return templates;
    }

    @Override
    protected String getTemplatePrefix() {
        String prefix = getTypedPrefix();
        // "hr.pkg.cu" gives "cu"; without a dot lastIndexOf returns -1, so the whole prefix is
        // kept.
        return prefix.substring(prefix.lastIndexOf('.') + 1);
    }

    @Override
    protected boolean isActive(int offset) {
        IType type = getCurrentUnit().getType();
        if (type == UnitType.OPEN || type == UnitType.FETCH || type == UnitType.CLOSE) {
            return true;
        }
        return false;
    }

}
