/*
 * Builds the CREATE [UNIQUE] INDEX ... ON CLUSTER statement for one cluster index and appends it
 * to the script as a single piece of text. Display names follow the script's "owner" option, and
 * the builder is created with its "uppercase" option. The storage and tablespace clauses come from
 * the static helpers of CreateIndexScriptCreator, so both index kinds write those clauses in one
 * format.
 */
package com.raldaro.toadext.ddl;

import com.raldaro.toadext.models.IMCluster;
import com.raldaro.toadext.models.MClusterIndex;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.SqlSourceBuilder;

public class CreateClusterIndexScriptCreator implements IDdlScriptCreator {
    private final MClusterIndex index;

    public CreateClusterIndexScriptCreator(MClusterIndex index) {
        this.index = index;
    }

    public void appendToScript(SqlScript script) {
        String schemaName;
        SqlSourceBuilder source = new SqlSourceBuilder(script.isOptionSelected("uppercase"));
        IMCluster parent = this.index.getParent();

        if (this.index.isUnique()) {
            source.append("CREATE UNIQUE INDEX ");
        } else {
            source.append("CREATE INDEX ");
        }

        schemaName = this.index.getDisplayName(script.isOptionSelected("owner"));
        source.appendName(schemaName);
        source.append("\n    ON CLUSTER ");
        schemaName = parent.getDisplayName(script.isOptionSelected("owner"));
        source.appendName(schemaName);
        // Unlike the table index creator, no column list is written, and the storage and
        // tablespace clauses are added without any check on the parent.
        source.append(this.index.isLogging() ? "\n       logging" : "\n       nologging");
        CreateIndexScriptCreator.appendStorageClause(this.index, script, source);
        CreateIndexScriptCreator.appendTablespaceClause(this.index, script, source);
        script.append(source.toString());
    }
}
