/*
 * Models a unique-style constraint with its ordered key columns. initMember reads those columns
 * from ALL_CONS_COLUMNS, and makeScript turns them into an ALTER TABLE ... ADD statement.
 * Tablespace and storage clauses come from hooks that are empty here, so subclasses can override
 * them. The package constructor accepts another ConstraintType, whose display name then replaces
 * the keyword in the generated statement.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.SqlSourceBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MUniqueConstraint extends MConstraint {

	private final List<MColumn> columns = new ArrayList<MColumn>();

	public MUniqueConstraint(IMTable parent, String name) {
		this(parent, name, ConstraintType.UNIQUE);
	}

	MUniqueConstraint(IMTable parent, String name, ConstraintType type) {
		super(parent, name, type);
	}

	@Override
	void initMember(IDataset dataset) {
		// Loads the superclass attributes, then the key columns, using the schema, table and
		// constraint names as parameters.
		super.initMember(dataset);
		final Object[] params = {getSchema().getName(), getParent().getName(),
				getName()};
		final IDataset cons = SqlRunnable.fetch(getConnection()
				.getSqlExecutor(), new SqlCommand(COLUMNS, params));
		// Cleared before refilling so a repeated initMember does not duplicate columns.
		columns.clear();
		while (cons.next()) {
			addColumn(getParent().getColumn(cons.getString("COLUMN_NAME")));
		}
	}

	/**
	 * A null column is skipped, so a name the table cannot resolve leaves no gap in the list.
	 */
	void addColumn(MColumn column) {
		if (column != null) {
			columns.add(column);
		}
	}

	/**
	 * A read-only view that still reflects later changes made by initMember.
	 */
	public List<MColumn> getColumns() {
		return Collections.unmodifiableList(columns);
	}

	public SqlScript makeScript(SqlScript script) {
		// Emits nothing for tables that have a table type or for a constraint without columns; the
		// script is returned as it came in.
		if (getParent().getTableType() == null && !getColumns().isEmpty()) {
			// not created for typed tables such as xmltype tables
			final SqlSourceBuilder bld = new SqlSourceBuilder(script
					.isOptionSelected("uppercase"));
			bld.append("ALTER TABLE ");
			bld.appendName(getParent().getDisplayName(
					script.isOptionSelected("owner")));
			bld.append("\n  ADD ");
			// The CONSTRAINT name clause appears only for names that were not generated, so a
			// generated name is not written into the statement.
			if (!isGeneratedName()) {
				bld.append("CONSTRAINT ");
				bld.appendName(getDisplayName());
				bld.append("\n  ");
			}
			bld.append(getType().getDisplayName());
			bld.append(" (");
			bld.appendNameList(getColumns());
			bld.append(")");
			if (script.isOptionSelected("tablespace")) {
				appendTablespaceClause(bld);
			}
			if (script.isOptionSelected("storage")) {
				appendStorageClause(bld);
			}
			appendStateClauses(bld);
			script.append(bld.toString());
		}
		return script;
	}

	/**
	 * Empty hooks; subclasses override them to add tablespace and storage clauses when those
	 * options are selected.
	 */
	protected void appendTablespaceClause(SqlSourceBuilder bld) {
	}

	protected void appendStorageClause(SqlSourceBuilder bld) {
	}
	/**
	 * Ordered by POSITION so the column list keeps the key's defined order.
	 */
	private static final String COLUMNS=
		"SELECT COLUMN_NAME FROM ALL_CONS_COLUMNS\n"
		+" WHERE OWNER=? AND TABLE_NAME=? AND CONSTRAINT_NAME=?\n"
		+"  ORDER BY POSITION";
}
