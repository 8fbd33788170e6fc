/*
 * Builds the Oracle CREATE TABLE statement for one table model and appends it to a SqlScript as a
 * single piece. appendToScript writes the header, then either the OF clause of an object table or
 * the column list from appendColumnsList, followed by an inline primary key for index-organized
 * tables and any nested table clauses. The tail depends on the table kind: a clustered table gets
 * CLUSTER, a permanent one gets organization, storage, tablespace, cache and logging clauses, and
 * a temporary one gets ON COMMIT. Script options decide which parts appear.
 */
package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.ddl.IDdlScriptCreator;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.ConstraintType;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.MConstraint;
import com.raldaro.toadext.models.MNotNullConstraint;
import com.raldaro.toadext.models.MPrimaryKey;
import com.raldaro.toadext.models.MStorageAttributes;
import com.raldaro.toadext.models.MTableIndex;
import com.raldaro.toadext.models.MTablespace;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.SqlSourceBuilder;
import com.raldaro.toadext.util.Str;

import java.util.Iterator;
import java.util.List;

public class CreateTableScriptCreator implements IDdlScriptCreator {

	private final MOraTable table;

	public CreateTableScriptCreator(MOraTable table) {
		this.table = table;
	}

	@SuppressWarnings("unchecked")
	public void appendToScript(SqlScript script) {
		boolean uppercase = script.isOptionSelected("uppercase");
		SqlSourceBuilder sb = new SqlSourceBuilder(uppercase);

		// A temporary value of 0 means a permanent table. Any other value adds global temporary
		// and later selects the ON COMMIT clause.
		sb.append("create " + (table.getTemporary() == 0 ? "" : "global temporary ") + "table ");
		sb.appendName(table.getDisplayName(script.isOptionSelected("owner")));
		if (table.getTableType() != null) {
			// create of
			sb.append("\n    of ");
			sb.appendName(table.getTableTypeOwner().getDisplayName());
			sb.append(".");
			sb.appendName(OraUtil.makeDisplayName(table.getTableType()));

			if (table.isXmlTable()) {
				sb.append("\n       xmlschema \"" + table.getXmlSchema() + "\"");
				sb.append("\n       element   \"" + table.getXmlElement() + "\"");
			}
		} else {
			// regular table
			if (0 == table.getColumns().size()) {
				// A regular table without columns produces no output at all, not even the header
				// built so far.
				return;
			}
			sb.append("\n(\n");
			// For index-organized tables the list ends with a comma, so the CONSTRAINT line below
			// can follow it.
			appendColumnsList(sb, script, table);

			if (table.isIndexOrganized()) {
				MPrimaryKey primaryKey = table.getPrimaryKey();
				IModelCollection indexColumns = primaryKey
						.getUsedIndex().getColumns();

				// constraint XXX primary key(...)
				sb.append("    CONSTRAINT");
				// A generated constraint name is left out, which gives CONSTRAINT PRIMARY KEY
				// (...).
				if (!primaryKey.isGeneratedName()) {
					sb.append(" ");
					sb.appendName(primaryKey.getDisplayName());
				}
				sb.append(" PRIMARY KEY (");
				sb.appendNameList(indexColumns.getModels());
				sb.append(")");
			}
			sb.append("\n)");
			appendNestedTables(sb, script, table);
		}
		// The remaining clauses are appended as plain strings after the builder's text.
		StringBuilder tableScript = new StringBuilder(); 
		
		tableScript.append(sb.toString());
		
		if (table.isClustered()) {
			// cluster
			tableScript.append("\n" + "cluster ");
			tableScript.append(table.getCluster().getDisplayName(script.isOptionSelected("owner")));
			tableScript.append(" (");
			List<MColumn> columns = table.getClusteredColumns();
			
			// Names are joined with a comma and a space, so columns A and B give (A, B).
			for (int i = 0; i < columns.size(); i++) {
				tableScript.append(columns.get(i).getDisplayName());
				if (i < columns.size() - 1) {
					tableScript.append(", ");
				}
			}
			tableScript.append(")");
		} else if (table.getTemporary() == 0) {
			// The table's storage attributes are the default. For an index-organized table they
			// are replaced by those of its primary key index.
			MStorageAttributes storageAttributes = table.getStorageAttributes();
			// storage attributes
			if (table.isIndexOrganized()) {
				tableScript.append("\norganization index");
				// including column_name?
				for (Iterator<MTableIndex> it = table.getIndexes().iterator(); it
						.hasNext();) {
					MTableIndex index = it.next();
					// Only the primary key index affects the output. Its include column, if set,
					// adds an including clause.
					if (MTableIndex.isPrimaryKeyIndex(index)) {
						storageAttributes = index.getStorageAttributes();
						
						if (index.getIncludeColumn() != null) {
							tableScript.append("\nincluding " + index.getIncludeColumn().getDisplayName());
						}
					}
				}
				MStorageAttributes overflowAttr = table
						.getOverflowStorageAttributes();

				if (overflowAttr != null) {
					tableScript.append("\noverflow");
					if (script.isOptionSelected("storage")) {
						SqlSourceBuilder sb2 = new SqlSourceBuilder(uppercase);
						// The overflow storage clause is indented by 4, the table's own clause by
						// 0.
						overflowAttr.appendStorageClause(sb2, 4);
						tableScript.append(sb2.toString());
					}
					if (script.isOptionSelected("tablespace")) {
						if (overflowAttr.getTablespace() != null) {
							String tablespaceName = overflowAttr
									.getTablespace();
							// The tablespace name is resolved through the connection's tablespace
							// collection to get its display name.
							MTablespace tablespace = table
									.getConnection().getTablespaces().get(
											tablespaceName);
							tableScript.append("\n    tablespace " + tablespace.getDisplayName());
						}
					}
				}
			}   

			if (script.isOptionSelected("storage")) {
				SqlSourceBuilder sb2 = new SqlSourceBuilder(uppercase);
				storageAttributes.appendStorageClause(sb2, 0);
				tableScript.append(sb2.toString());
			}
			if (script.isOptionSelected("tablespace")) {
				if (storageAttributes.getTablespace() != null) {
					String tablespaceName = storageAttributes.getTablespace();
					MTablespace tablespace = table.getConnection()
							.getTablespaces().get(tablespaceName);
					tableScript.append("\ntablespace " + tablespace.getDisplayName());
				}
			}

			tableScript.append("\n" + (table.isCache() ? "cache" : "nocache"));
			// A null logging value leaves the clause out entirely.
			Boolean value = table.getLogging();
			if (value != null) {
				tableScript.append("\n" + (Boolean.TRUE.equals(value) ? "logging" : "nologging"));
			}
		
		} else {
			// A value of 1 gives preserve rows; any other nonzero value gives delete rows.
			tableScript.append("\non commit " 
					+ (table.getTemporary() == 1 ? "preserve" : "delete") 
					+ " rows");
		}
		script.append(tableScript.toString());
	}

	/**
	 * Append CREATE TABLE XXX(...) NESTED TABLE YYY STORE AS ZZZ
	 */
	private void appendNestedTables(SqlSourceBuilder sb, SqlScript script,
			MOraTable table) {
		for (Iterator<MColumn> iter = table.getColumns().iterator(); iter
				.hasNext();) {
			MColumn column = iter.next();
			if (column.getNestedTable() != null) {
				sb.append("\nNESTED TABLE ");
				sb.appendName(column.getDisplayName());
				sb.append(" STORE AS ");
				sb.appendName(column.getNestedTable().getDisplayName(
						script.isOptionSelected("owner")));
			}
		}
	}

	/*
	 * Appends the column definition portion of the script.
	 */
	private void appendColumnsList(SqlSourceBuilder sb, SqlScript script,
			MOraTable table) {
		// Names are padded to the longest column name plus four, so with a longest name of 10
		// characters every name is padded to 14.
		int maxColumnNameLength = getMaxColumNameLength(table);
		int length = maxColumnNameLength + 4;
		int numbcol = table.getColumns().size();

		for (int i = 0; i < numbcol; i++) {
			MColumn col = table.getColumns().get(i);
			String defaultValue = col.getDataType().toString();

			sb.append("    ");
			sb.appendName(Str.rpad(col.getDisplayName(), length, ' '));
			if (col.getDefaultValue() == null) {
				sb.append(defaultValue);
			} else {
				// With a default value, the type is padded to 16 characters before DEFAULT, so
				// NUMBER(10) gets six trailing spaces.
				sb.appendName(Str.rpad(defaultValue, 16, ' '));
				sb.append(" DEFAULT ");
				sb.appendName(col.getDefaultValue());
			}

			if (script.isOptionSelected("constraints")) {
				// if column is in generated constraint - append NOT NULL
				MNotNullConstraint c = getNullConstraint(col, table);
				// Only not-null constraints with generated names become an inline NOT NULL; a
				// named one adds nothing here.
				if (c != null && c.isGeneratedName()) {
					sb.append(" NOT NULL");
				}
			}
			// The last column ends without a comma unless a primary key constraint follows it.
			if (i != numbcol - 1 || table.isIndexOrganized()) {
				sb.append(",\n");
			}
		}
	}

	private MNotNullConstraint getNullConstraint(MColumn col,
			MOraTable table) {
		for (Iterator<MConstraint> it = table.getConstraints().iterator(); it
				.hasNext();) {
			MConstraint c = it.next();
			if (c.getType() == ConstraintType.NOT_NULL) {
				MNotNullConstraint nc = (MNotNullConstraint) c;
				// Matches the column by identity, not equality, and returns the first such
				// constraint, or null if none matches.
				if (nc.getColumn() == col) {
					return nc;
				}
			}
		}
		return null;
	}

	private int getMaxColumNameLength(MOraTable t) {
		int length = 0;
		for (Iterator<MColumn> it = t.getColumns().iterator(); it.hasNext();) {
			MColumn col = it.next();
			length = Math.max(col.getName().length(), length);
		}
		return length;
	}
}
