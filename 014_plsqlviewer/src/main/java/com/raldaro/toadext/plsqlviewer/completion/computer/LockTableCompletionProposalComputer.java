/*
 * Completes a LOCK TABLE statement by position. It offers the table name from the connection's
 * queryable models, the six lock modes after "in", and nowait after "mode". The mode list is built
 * once in a static block and shared by all instances, and each entry carries an HTML help page.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.plsqlviewer.completion.resolver.ModelTemplateResolver;
import com.raldaro.toadext.plsqlviewer.completion.templates.PlSqlTemplate;
import com.raldaro.toadext.plsqlviewer.pldoc.FileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <code>LockTableCompletionProposalComputer</code> provides completion templates for lock table.
 */
class LockTableCompletionProposalComputer extends CompletionProposalComputer {

    /**
     * Built at class load and returned directly from collectTemplates, so every call receives this
     * same list instance.
     */
    private static final List<Template> LOCK_MODE_TEMPLATES = new ArrayList<Template>();

    static {
        LOCK_MODE_TEMPLATES.add(new PlSqlTemplate("row share", new FileInfo("lock_mode_row_share.html")));
        LOCK_MODE_TEMPLATES.add(new PlSqlTemplate("row exclusive", new FileInfo("lock_mode_row_exclusiv.html")));
        LOCK_MODE_TEMPLATES.add(new PlSqlTemplate("share update", new FileInfo("lock_mode_share_update.html")));
        LOCK_MODE_TEMPLATES.add(new PlSqlTemplate("share", new FileInfo("lock_mode_share.html")));
        LOCK_MODE_TEMPLATES.add(new PlSqlTemplate("share row exclusive", new FileInfo("lock_mode_share_row_exclusiv.html")));
        LOCK_MODE_TEMPLATES.add(new PlSqlTemplate("exclusive", new FileInfo("lock_mode_exclusiv.html")));
    }

    @Override
    protected List<Template> collectTemplates(int offset) {
        String[] tokens = getUnitTokens();
        // The second-to-last token is the word before the one being typed.
        String prevToken = tokens[tokens.length - 2];
        // "lock table em" has three tokens, so the table name is being completed.
        if (tokens.length == 3) {
            return new ModelTemplateResolver(getConnection(), IQueryable.class).getTemplates();
        } else if (tokens.length > 4 && "in".equals(prevToken)) {
            return LOCK_MODE_TEMPLATES;
        } else if ("mode".equals(prevToken)) {
            return Collections.singletonList(new PlSqlTemplate("nowait", new FileInfo("lock_table_nowait.html")));
        }
        return null;
    }

    @Override
    protected boolean isActive(int offset) {
        if (getCurrentUnit().getType() == UnitType.LOCK_TABLE) {
            return true;
        }
        return false;
    }

}
