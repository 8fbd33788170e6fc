/*
 * Models an index belonging to a table, and its owner schema may differ from the table's schema.
 * Indexes are read from ALL_INDEXES. The Resolver loads every index of one table: each row becomes
 * an MTableIndex that is filled by initMember, put into the collection, and handed to the
 * connection for asynchronous resolution of its own collections. resolve re-reads one index by
 * name. The static helpers check the table's constraints to tell whether an index backs a
 * constraint or a primary key. makeScript chooses a DDL creator based on the script options.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.ddl.CreateIndexScriptCreator;
import com.raldaro.toadext.ddl.DbmsMetadataScriptCreator;
import com.raldaro.toadext.ddl.IDdlScriptCreator;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;

public class MTableIndex extends MIndex {

	private MColumn includeColumn;

	/**
	 * INCLUDE_COLUMN is 1-based while getColumn(int) is 0-based, so a value of 3 selects the
	 * column at index 2. The value is read only for index-organized tables and only when it is
	 * positive.
	 */
	static void initMember(MTableIndex index, IDataset dataset) {
		initMember((MIndex) index, dataset);
		final IMTable table = index.getParent();
		if (table.isIndexOrganized()
				&& dataset.getInt("INCLUDE_COLUMN") > 0) {
			index.includeColumn = table.getColumn(dataset
					.getInt("INCLUDE_COLUMN") - 1);
		}
	}

	/**
	 * Matches on both index name and index owner, because an equal name alone could belong to
	 * another schema's index.
	 */
	public static boolean isConstraintIndex(MTableIndex index) {
		final String ownerName = index.getSchema().getName();
		final String indexName = index.getName();
		for (MConstraint constraint : index.getParent().getConstraints()) {
			if (indexName.equals(constraint.getIndexName())
					&& ownerName.equals(constraint.getIndexOwner())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same match as isConstraintIndex, but limited to primary key constraints.
	 */
	public static boolean isPrimaryKeyIndex(MTableIndex index) {
		final String ownerName = index.getSchema().getName();
		final String indexName = index.getName();
		for (MConstraint constraint : index.getParent().getConstraints()) {
			if (constraint instanceof MPrimaryKey
					&& indexName.equals(constraint.getIndexName())
					&& ownerName.equals(constraint.getIndexOwner())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The schema is passed separately because the Resolver takes the owner from each row's OWNER
	 * column, not from the table.
	 */
	public MTableIndex(IMTable parent, String name, IMSchema schema) {
		super(parent, name, schema);
	}

	@Override
	boolean resolve(ISqlExecutor sqlExecutor) {
		final Object[] params = {getSchema().getName(),
				getParent().getName(), getName()};
		final IDataset dataset = SqlRunnable.fetch(sqlExecutor, new SqlCommand(
				ALL_INDEXES, params));
		if (dataset.next()) {
			initMember(this, dataset);
			return true;
		}
		return false;
	}

	public MColumn getIncludeColumn() {
		return includeColumn;
	}

	@Override
	public IMTable getParent() {
		return (IMTable) super.getParent();
	}

	/**
	 * With the metadata option the DDL comes from the DBMS_METADATA-based creator; otherwise this
	 * index's own attributes are used.
	 */
	@Override
	public SqlScript makeScript(SqlScript script) {
		IDdlScriptCreator creator;
		if (script.isOptionSelected("metadata")) {
			creator = new DbmsMetadataScriptCreator(this);
		} else {
			creator = new CreateIndexScriptCreator(this);
		}
		creator.appendToScript(script);
		return script;
	}

	/**
	 * The third parameter is a LIKE pattern: "%" from the Resolver matches every index of the
	 * table, while resolve passes a single index name.
	 */
	private static final String ALL_INDEXES = "SELECT * FROM ALL_INDEXES I\n"
			+ " WHERE I.TABLE_OWNER = ? AND I.TABLE_NAME = ? AND I.INDEX_NAME LIKE ?";

	static class Resolver extends AbstractResolver<MTableIndex> {

		private final IMTable table;

		Resolver(IMTable table) {
			super(table.getSchema());
			this.table = table;
		}

		public void resolve(IModelCollection<MTableIndex> collection,
				final Object... args) {
			final IDataset dataset = fetch();
			while (dataset.next()) {
				final IMSchema owner = getSchema(dataset.getString("OWNER"));
				final MTableIndex index = new MTableIndex(table, dataset
						.getString("INDEX_NAME"), owner);
				MTableIndex.initMember(index, dataset);
				collection.put(index);
				getConnection().asyncResolveCollections(index);
			}
		}

		/**
		 * Binds the table's schema name, the table name and "%", so all indexes of the table are
		 * returned.
		 */
		protected Object[] getParameters() {
			return new Object[] {table.getSchema().getName(), table.getName(),
					"%"};
		}

		@Override
		protected SqlCommand getCommand(Object... parameters) {
			return new SqlCommand(ALL_INDEXES, getParameters());
		}

	}
}
