/*
 * Writes an Oracle CREATE CLUSTER statement for one cluster model into a SqlScript. It lists the
 * cluster key columns with their data types, then the cache and rowdependencies flags, and adds
 * storage and tablespace clauses only when those script options are selected.
 */
package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.ddl.IDdlScriptCreator;
import com.raldaro.toadext.models.MCluster;
import com.raldaro.toadext.models.MClusterColumn;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.SqlSourceBuilder;

public class CreateClusterScriptCreator implements IDdlScriptCreator {

	private final MCluster cluster;

	public CreateClusterScriptCreator(MCluster cluster) {
		this.cluster = cluster;
	}

	public void appendToScript(SqlScript script) {
		SqlSourceBuilder sb = new SqlSourceBuilder(script
				.isOptionSelected("uppercase"));

		sb.append("create cluster ");
		sb.appendName(cluster.getDisplayName(script.isOptionSelected("owner")));
		sb.append(" (\n");

		for (int i = 0; i < cluster.getColumns().size(); i++) {
			MClusterColumn column = cluster.getColumns()
					.get(i);
			// The separator goes before every column but the first, so two columns give "    A
			// NUMBER,\n    B DATE" with no trailing comma.
			if (i > 0) {
				sb.append(",\n");
			}
			sb.append("    ");
			sb.appendName(column.getDisplayName());
			sb.append(" ");
			sb.append(column.getDataType().toString());
		}

		sb.append("\n)");
		sb.append(cluster.isCache() ? "\ncache" : "\nnocache");
		sb
				.append(cluster.isRowDependencies() ? "\nrowdependencies"
						: "\nnorowdependencies");

		if (script.isOptionSelected("storage")) {
			cluster.getStorageAttributes().appendStorageClause(sb, 0);
		}
		if (script.isOptionSelected("tablespace")) {
			sb.append("\ntablespace ");
			sb.append(cluster.getTablespace());
		}
		// The whole statement is added to the script as one piece.
		script.append(sb.toString());
	}
}
