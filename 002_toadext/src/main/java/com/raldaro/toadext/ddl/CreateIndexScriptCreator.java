/*
 * Builds the CREATE [UNIQUE] INDEX statement for one table index. It writes the index and table
 * names, then a column list that wraps once a line grows past 70 characters, then the logging
 * keyword. When the parent's getTemporary() is 0, it also writes the storage and tablespace
 * clauses. Its two static helpers are package-private so the cluster index creator writes those
 * clauses the same way.
 */
package com.raldaro.toadext.ddl;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.MIndex;
import com.raldaro.toadext.models.MIndexColumn;
import com.raldaro.toadext.models.MTable;
import com.raldaro.toadext.models.MTableIndex;
import com.raldaro.toadext.models.MTablespace;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.SqlSourceBuilder;
import com.raldaro.toadext.util.Str;

public class CreateIndexScriptCreator implements IDdlScriptCreator {
    private final MTableIndex index;

    public CreateIndexScriptCreator(MTableIndex index) {
        this.index = index;
    }

    public void appendToScript(SqlScript script) {
        String schemaName = null;
        SqlSourceBuilder source = new SqlSourceBuilder(script.isOptionSelected("uppercase"));
        MTable parent = (MTable)this.index.getParent();

        if (this.index.isUnique()) {
            source.append("CREATE UNIQUE INDEX ");
        } else {
            source.append("CREATE INDEX ");
        }

        schemaName = this.index.getDisplayName(script.isOptionSelected("owner"));
        source.appendName(schemaName);
        source.append("\n    ON ");
        schemaName = parent.getDisplayName(script.isOptionSelected("owner"));
        source.appendName(schemaName);
        source.append(" (");
        IModelCollection cols = this.index.getColumns();
        // Width of "    ON " (7) plus the table name plus " (" (2), so wrapped columns start under
        // the first one; for a table shown as EMP the prefix is 12 spaces.
        String prefix = Str.rpad("", schemaName.length() + 9, ' ');
        // len tracks the current line's width as counted here and starts as if the line were
        // already padded to the prefix.
        int len = prefix.length();

        for(int i = 0; i < cols.size(); ++i) {
            MIndexColumn col = (MIndexColumn)cols.get(i);
            String name = col.getDisplayName();
            if (i > 0) {
                source.append(",");
                ++len;
            }

            // Checked after the comma is added, so the comma stays at the end of the old line.
            // With prefix 12 and 20-character columns, len goes 32, 53, 74; the fourth column sees
            // 75 after its comma, starts a new line and resets len to 12.
            if (len > 70) {
                source.append("\n" + prefix);
                len = prefix.length();
            }

            String expr = col.getExpression();
            // When the column has an expression, the expression is written and counted instead of
            // the column name.
            if (expr == null) {
                source.appendName(name);
                len += name.length();
            } else {
                source.appendName(expr);
                len += expr.length();
            }

            if (col.isDescending()) {
                source.append(" DESC");
                len += 5;
            }
        }

        source.append(")\n       ");
        source.append(this.index.isLogging() ? "logging" : "nologging");
        if (parent.getTemporary() == 0) {
            appendStorageClause(this.index, script, source);
            appendTablespaceClause(this.index, script, source);
        }

        script.append(source.toString());
    }

    /**
     * Written only under the "tablespace" option: the name kept in the storage attributes is
     * looked up in the connection's tablespaces, and that model's display name is written,
     * indented 7 to line up with the logging line.
     */
    static void appendTablespaceClause(MIndex index, SqlScript script, SqlSourceBuilder source) {
        if (script.isOptionSelected("tablespace")) {
            String tsName = index.getStorageAttributes().getTablespace();
            source.append("\n       TABLESPACE ");
            MTablespace tablespace = index.getConnection().getTablespaces().get(tsName);
            source.appendName(tablespace.getDisplayName());
        }

    }

    /**
     * Under the "storage" option, the storage attributes write their own clause with an indent of
     * 7, matching the other continuation lines.
     */
    static void appendStorageClause(MIndex index, SqlScript script, SqlSourceBuilder source) {
        if (script.isOptionSelected("storage")) {
            index.getStorageAttributes().appendStorageClause(source, 7);
        }

    }
}
