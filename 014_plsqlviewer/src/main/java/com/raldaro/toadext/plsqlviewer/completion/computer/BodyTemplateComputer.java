/*
 * Offers fixed PL/SQL statement skeletons when a bare word starts a line inside a body unit. A
 * shared static list holds the loop, conditional, cursor, transaction and DML statements. Each
 * request copies that list and adds a return statement that matches the enclosing subprogram. The
 * subprogram is found by walking up from the current block to the nearest function or procedure.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.plsqlviewer.completion.templates.StatementTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <p/>
 * Computes templates for the package body.
 */
class BodyTemplateComputer extends CompletionProposalComputer {
    /** Stores the static templates. */
    static final List<Template> TEMPLATES = new ArrayList<Template>();

    static {
        // Patterns use Eclipse template syntax: each ${name} becomes an editable placeholder, and
        // ${cursor} marks where the caret lands after insertion, for example inside the body of
        // "if".
        TEMPLATES.add(new StatementTemplate("close", "close ${cursorvariable};"));
        TEMPLATES.add(new StatementTemplate("execute immediate", "execute immediate ${sql};"));
        TEMPLATES.add(new StatementTemplate("exit", "exit;"));
        TEMPLATES.add(new StatementTemplate("exit when", "exit when ${condition};"));
        TEMPLATES.add(new StatementTemplate("exit <<label>>", "exit ${label} when ${condition};"));
        TEMPLATES.add(new StatementTemplate("fetch", "fetch ${cursorvariable} into ${variable};"));
        TEMPLATES.add(new StatementTemplate("fetch bulk collect", "fetch ${cursorvariable} bulk collect into ${variable};"));
        TEMPLATES.add(new StatementTemplate("forall", "forall ${index} in ${lower_bound}..${upper_bound}\n\t${sql};"));
        TEMPLATES.add(new StatementTemplate("goto", "goto ${label};"));
        TEMPLATES.add(new StatementTemplate("if", "if ${condition} then\n\t${cursor}\nend if;"));
        TEMPLATES.add(new StatementTemplate("if with else", "if ${condition} then\n\t${cursor}\nelse\n\t\nend if;"));
        TEMPLATES.add(new StatementTemplate("elsif", "elsif ${condition} then"));
        TEMPLATES.add(new StatementTemplate("else", "else\n\t${cursor}"));
        TEMPLATES.add(new StatementTemplate("loop", "loop\n\t${cursor}\nend loop;"));
        TEMPLATES.add(new StatementTemplate("while", "while ${condition}\nloop\n\t${cursor}\nend loop;"));
        TEMPLATES.add(new StatementTemplate("for", "for ${index} in ${lower_bound}..${upper_bound}\nloop\n\t${cursor}\nend loop;"));
        TEMPLATES.add(new StatementTemplate("for (reverse)", "for ${index} in reverse ${lower_bound}..${upper_bound}\nloop\n\t${cursor}\nend loop;"));
        TEMPLATES.add(new StatementTemplate("null", "null;"));
        TEMPLATES.add(new StatementTemplate("open", "open ${cursorvariable};"));
        TEMPLATES.add(new StatementTemplate("raise", "raise ${exception};"));
        TEMPLATES.add(new StatementTemplate("commit", "commit;"));
        TEMPLATES.add(new StatementTemplate("set transaction - read only", "set transaction read only;"));
        TEMPLATES.add(new StatementTemplate("set transaction - read write", "set transaction read write;"));
        TEMPLATES.add(new StatementTemplate("set transaction - serializable", "set transaction isolation level serializable;"));
        TEMPLATES.add(new StatementTemplate("set transaction - read committed", "set transaction isolation level read committed;"));
        TEMPLATES.add(new StatementTemplate("rollback", "rollback;"));
        TEMPLATES.add(new StatementTemplate("rollback to savepoint", "rollback to savepoint ${savepointname};"));
        TEMPLATES.add(new StatementTemplate("savepoint", "savepoint ${savepointname};"));
        TEMPLATES.add(new StatementTemplate("lock table", "lock table ${tablename} in ${lockmode} mode;"));
        TEMPLATES.add(new StatementTemplate("lock table nowait", "lock table ${tablename} in ${lockmode} mode nowait;"));
        TEMPLATES.add(new StatementTemplate("begin (PL/SQL Block)", "begin\n\t${cursor}\nend;"));
        TEMPLATES.add(new StatementTemplate("declare (PL/SQL Block)", "declare\n\t${cursor}\nbegin\n\t\nend;"));
        TEMPLATES.add(new StatementTemplate("exception", "exception"));
        TEMPLATES.add(new StatementTemplate("select", "select ${columns}\n  into ${variables}\n  from ${table}\n where ${condition};"));
        TEMPLATES.add(new StatementTemplate("insert", "insert into ${table} (${columns})\n     values (${values});"));
        TEMPLATES.add(new StatementTemplate("update", "update ${table}\n   set ${column} = ${value}\n where ${condition};"));
        TEMPLATES.add(new StatementTemplate("delete", "delete from ${table} where ${condition};"));
    }

    /** {@inheritDoc} */
    @Override
    protected List<Template> collectTemplates(int offset) {
        // Copies the shared list so the return template added below does not go into TEMPLATES
        // itself, where it would pile up across calls.
        List<Template> templates = new ArrayList<Template>(TEMPLATES);
        IType type = getProcedureType();

        // A function needs a value in its return and a procedure does not. With no enclosing
        // subprogram, such as in an anonymous block, no return template is added.
        if (type == UnitType.FUNCTION)
        {
            templates.add(new StatementTemplate("return value", "return ${value};"));
        }
        else if (type == UnitType.PROCEDURE)
        {
            templates.add(new StatementTemplate("return", "return;"));
        }

        return templates;
    }

    /**
     * Walks from the current block through its parents and stops at the first function or
     * procedure. A procedure nested in a function therefore yields PROCEDURE, and null is returned
     * when the chain ends without either.
     */
    private IType getProcedureType() {
        IPlSqlUnit b = getCurrentPlSqlBlock();

        while (b != null)
        {
            // A unit's type may come from the parser's unit types or from the model types, so both
            // forms of function and procedure are checked.
            if (b.getType() == UnitType.FUNCTION || b.getType() == ModelType.FUNCTION)
            return UnitType.FUNCTION;

            if (b.getType() == UnitType.PROCEDURE || b.getType() == ModelType.PROCEDURE)
                return UnitType.PROCEDURE;

            b = b.getParent();
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isActive(int offset) {
        String[] tokens = getLineTokens();

        // Requires the line to hold one token of lowercase letters ending in the '#' caret marker.
        // "ex#" and a bare "#" qualify, while "x := ex#" has several tokens and "ex1#" fails the
        // pattern.
        return tokens.length == 1 && tokens[0].matches("[a-z]*#") && isBodyUnit();
    }
}
