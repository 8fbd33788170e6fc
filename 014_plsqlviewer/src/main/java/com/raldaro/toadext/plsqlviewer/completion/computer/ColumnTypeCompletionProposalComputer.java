/*
 * Proposes the columns of a table-like model as "%type" anchors while a declaration's type is
 * being typed. The model comes from the prefix through the parent class, and only IQueryable
 * models give columns. Activation adds to the parent's check a test that the caret is in a
 * subprogram declaration or in a block's declaration section.
 */
package com.raldaro.toadext.plsqlviewer.completion.computer;

import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IType;
import com.raldaro.toadext.core.parser.UnitType;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.models.IQueryable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.ModelType;
import com.raldaro.toadext.plsqlviewer.completion.templates.ModelTemplate;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.templates.Template;

/**
 * <p/>
 * Computes code completion proposals for table columns used with %type.
 */
class ColumnTypeCompletionProposalComputer extends ModelCompletionProposalComputer {
    public ColumnTypeCompletionProposalComputer() {
        super('.');
    }

    /** {@inheritDoc} */
    @Override
    protected List<Template> collectTemplates(int offset) {
        INamedModel m = getModel();

        if (m instanceof IQueryable)
        {
            IQueryable q = (IQueryable) m;

            return getColumnTemplates(q.getColumns());
        }

        // Any other model, including none, yields null rather than an empty list.
        return null;
    }

    private List<Template> getColumnTemplates(IModelCollection<MColumn> columns) {
        List<Template> result = new ArrayList<Template>(columns.size());

        for (MColumn column : columns)
        {
            // A column shown as "EMPNO" becomes "EMPNO%type", which declares a variable with that
            // column's type.
            String s = column.getDisplayName() + "%type";

            result.add(new ModelTemplate(column, s));
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isActive(int offset) {
        if (!super.isActive(offset))
            return false;

        IPlSqlBlock b = getCurrentPlSqlBlock();
        IType type = getCurrentUnit().getType();

        // subprogram declarations, e.g. the type of an argument
        if (type == ModelType.PROCEDURE || type == ModelType.FUNCTION)
            return true;

        // declarations inside a PL/SQL block, except pragmas and cursors
        if (b != null && type != UnitType.PRAGMA && type != UnitType.CURSOR)
            return isDeclarationUnit();

        return false;
    }
}
