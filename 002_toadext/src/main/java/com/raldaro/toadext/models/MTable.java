/*
 * Models one database table in a schema. It holds table attributes set by setters, and it owns the
 * column, index, constraint and trigger collections. It also builds SQL scripts that comment on,
 * truncate, rename, or drop or rename columns of a table. The static builders only return a
 * SqlScript. The instance methods modifyComment and renameColumn run that script through runScript
 * and update the in-memory model only when it succeeds. Clustered columns and index-organized
 * overflow storage are read from the data dictionary on first request and cached in fields, so
 * later calls reuse them.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.CommaSeparatedList;
import com.raldaro.toadext.util.OraUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class MTable extends AbstractGrantableDBO implements IMTable, IRenameable {

	/**
	 * Privileges reported by getUsedPrivilegeTypes; the same array instance is returned on every
	 * call, so a caller that changes it changes it for every table.
	 */
	static final GrantType[] GRANT_TYPES = new GrantType[] {
			GrantType.SELECT, GrantType.INSERT, GrantType.UPDATE,
			GrantType.DELETE};
	/**
	 * Values meant for getTemporary/setTemporary; setTemporary stores any int without checking it
	 * against these.
	 */
	public static final int TEMPORARY_NONE = 0;
	public static final int TEMPORARY_SESSION = 1;
	public static final int TEMPORARY_TRANSACTION = 2;

	private int temporary;
	private boolean indexOrganizedTable;
	private boolean cache;
	private boolean external;
	/**
	 * Boxed, so null is a third state besides true and false, and getLogging hands it back
	 * unchanged.
	 */
	private Boolean logging;
	private String tableType;
	private IMUser tableTypeOwner;
	/**
	 * Starts empty, and setComment maps null to "", so getComment never returns null.
	 */
	private String comment = "";
	private String xmlSchema;
	private String xmlElement;
	/**
	 * Stays null until getClusteredColumns first runs, then holds the cached result for the rest
	 * of this object's life.
	 */
	private List<MColumn> clusteredColumns;
	/**
	 * Columns get a null resolver, while indexes and constraints below get resolvers bound to this
	 * table.
	 */
	private final IModelCollection<MColumn> columns = new ModelCollection<MColumn>(
			null, MColumn.class);
	private final IModelCollection<MTableIndex> indexes = new ModelCollection<MTableIndex>(
			new MTableIndex.Resolver(this), MTableIndex.class);
	private final IModelCollection<MConstraint> constraints = new ModelCollection<MConstraint>(
			new MConstraint.Resolver(this), MConstraint.class);
	/**
	 * Assigned in the constructor because it needs getSchema(), which only works after the
	 * superclass has stored the parent.
	 */
	private final IModelCollection<IMTrigger> triggers;
	private String clusterName;
	private final MStorageAttributes storageAttributes = new MStorageAttributes();
	/**
	 * Null until getOverflowStorageAttributes finds an overflow row; only
	 * initOverflowStorageAttributes assigns it.
	 */
	private MStorageAttributes overflowStorageAttributes;
	/**
	 * Finds the overflow segment table of an index-organized table; parameters are the owner name,
	 * then the index-organized table's name.
	 */
	private static final String OVERFLOW =
		"SELECT T.TABLESPACE_NAME,T.PCT_FREE,T.PCT_USED,T.INI_TRANS,T.MAX_TRANS,T.INITIAL_EXTENT,\n"
			+ "       T.NEXT_EXTENT,T.MIN_EXTENTS,T.MAX_EXTENTS,T.PCT_INCREASE,T.BUFFER_POOL,\n"
			+ "       T.FREELISTS,T.FREELIST_GROUPS,T.LOGGING\n"
			+ "  FROM SYS.ALL_ALL_TABLES T\n"
			+ " WHERE T.TABLE_NAME LIKE 'SYS_IOT_OVER%' AND T.OWNER=? AND T.IOT_NAME=?";

	/**
	 * MessageFormat patterns where {0} is the owner-qualified table display name; the arguments
	 * are substituted as they are and are not parsed as patterns.
	 */
	private static final String CMD_TRUNCATE = "TRUNCATE TABLE {0}";
	private static final String CMD_DROP_COLUMN = "ALTER TABLE {0} DROP ({1})";
	private static final String CMD_RENAME_COLUMN = "ALTER TABLE {0} RENAME COLUMN {1} TO {2}";

	private boolean nested;

	public void setNested(boolean nested) {
		this.nested = nested;
	}

	public boolean isNested() {
		return nested;
	}
	
	public void setExternal(boolean external) {
		this.external = external;
	}

	public boolean isExternal() {
		return external;
	}
	
	/**
	 * Binds schema name and table name to OVERFLOW and uses only the first row. With no row the
	 * field stays null, so the next getOverflowStorageAttributes call queries again.
	 */
	private static void initOverflowStorageAttributes(MTable table) {
		final IMSchema schema = table.getSchema();
		final Object[] params = {schema.getName(), table.getName()};
		final IDataset dataset = SqlRunnable.fetch(schema.getConnection()
				.getSqlExecutor(), new SqlCommand(OVERFLOW, params));
		if (dataset.next()) {
			table.overflowStorageAttributes = new MStorageAttributes();
			table.overflowStorageAttributes.initMembers(dataset);
		}
	}

	/**
	 * Doubles single quotes so the text stays one SQL literal, e.g. it's becomes 'it''s'. A null
	 * comment yields IS '', which clears the comment.
	 */
	public static SqlScript modifyComment(IQueryable table, String newComment) {
		final SqlScript script = new SqlScript();
		final String comment = newComment == null ? "" : newComment.replace(
				"'", "''");
		script.append("COMMENT ON TABLE "
				+ table.getDisplayName(true) + " IS '" + comment + "'");
		return script;
	}

	public static SqlScript truncate(IMTable table) {
		final SqlScript script = new SqlScript();
		script.append(MessageFormat.format(CMD_TRUNCATE,
				table.getDisplayName(true)));
		return script;
	}

	/**
	 * Joins the display names of all given columns into one DROP list, so every column is dropped
	 * by a single ALTER TABLE statement.
	 */
	public static SqlScript dropColumns(IMTable table,
			List<MColumn> columnList) {
		final SqlScript script = new SqlScript();
		final CommaSeparatedList names = new CommaSeparatedList(false);
		for (MColumn column : columnList) {
			names.append(column.getDisplayName());
		}
		script.append(MessageFormat.format(CMD_DROP_COLUMN, table
				.getDisplayName(true), names.toString()));
		return script;
	}

	/**
	 * The old name uses the column's current display name, and the new name is formatted by
	 * OraUtil.makeDisplayName before being placed in the statement.
	 */
	public static SqlScript renameColumn(IMTable table, MColumn column,
			String newName) {
		final SqlScript script = new SqlScript();
		script.append(MessageFormat.format(CMD_RENAME_COLUMN, table
				.getDisplayName(true), column.getDisplayName(), OraUtil
				.makeDisplayName(newName)));
		return script;
	}

	public MTable(IMSchema parent, String name) {
		super(parent, name, ModelType.TABLE);
		// The trigger collection is built on top of the schema-wide trigger collection.
		this.triggers = new TriggerCollection(getSchema().getTriggers(), this);
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	/**
	 * True for any non-null cluster name, including an empty string.
	 */
	public boolean isClustered() {
		if (this.clusterName != null) {
			return true;
		}
		return false;
	}

	public int getTemporary() {
		return temporary;
	}

	public void setTemporary(int temporary) {
		this.temporary = temporary;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment == null ? "" : comment;
	}

	public void setTableType(String tableType) {
		this.tableType = tableType;
	}

	public String getTableType() {
		return tableType;
	}

	public IMUser getTableTypeOwner() {
		return tableTypeOwner;
	}

	public void setTableTypeOwner(IMUser tableTypeOwner) {
		this.tableTypeOwner = tableTypeOwner;
	}

	public boolean isIndexOrganized() {
		return this.indexOrganizedTable;
	}

	public void setIndexOrganized(boolean v) {
		this.indexOrganizedTable = v;
	}

	@Override
	public GrantType[] getUsedPrivilegeTypes() {
		return GRANT_TYPES;
	}

	public IModelCollection<IMTrigger> getTriggers() {
		return triggers;
	}

	public IModelCollection<MColumn> getColumns() {
		return columns;
	}

	/**
	 * A null name is rejected here before the collection lookup is reached.
	 */
	public MColumn getColumn(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name must be not null");
		}
		return getColumns().get(name);
	}

	public MColumn getColumn(int index) {
		return getColumns().get(index);
	}

	public IModelCollection<MTableIndex> getIndexes() {
		return indexes;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	/**
	 * Looked up again in the schema on every call; no cluster object is cached.
	 */
	public IMCluster getCluster() {
		return getSchema().getCluster(clusterName);
	}

	/**
	 * Builds the list once and caches it. The empty list is stored before querying, so a table
	 * with no cluster, or a foreign schema without SELECT_ANY_DICTIONARY, caches an empty list and
	 * is never queried again. The default schema uses the USER_ views and binds only the table
	 * name. Other schemas use the DBA views and bind owner and table name.
	 */
	public List<MColumn> getClusteredColumns() {
		if (this.clusteredColumns == null) {
			this.clusteredColumns = new ArrayList<MColumn>();
			final boolean own = getSchema().isDefaultSchema();
			// getCluster() is checked first, so tables with no cluster issue no dictionary query.
			if (getCluster() != null && (own || getConnection().hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY))) {
				final Object[] params = own ? new Object[] {getName()} : new Object[] {getSchema().getName(), getName()};
				final IDataset dataset = SqlRunnable.fetch(getConnection()
						.getSqlExecutor(), new SqlCommand(own ? CLUSTERED_COLUMNS : OTHER_SCHEMA_CLUSTERED_COLUMNS,
						params));
				while (dataset.next()) {
					// Each cluster key row is mapped back to this table's column by name, in the
					// cluster's column order.
					this.clusteredColumns.add(getColumn(dataset
							.getString("TAB_COLUMN_NAME")));
				}
			}
		}
		return this.clusteredColumns;
	}
	/**
	 * Pairs each cluster key column with the matching table column and orders the rows by the
	 * cluster's column position.
	 */
	private static final String CLUSTERED_COLUMNS=
		"SELECT CC.TAB_COLUMN_NAME\n"
		+"  FROM USER_TAB_COLUMNS TC, USER_CLU_COLUMNS CC\n"
		+" WHERE TC.TABLE_NAME=CC.CLUSTER_NAME AND TC.COLUMN_NAME=CC.CLU_COLUMN_NAME AND CC.TABLE_NAME=?\n"
		+" ORDER BY TC.COLUMN_ID";
	private static final String OTHER_SCHEMA_CLUSTERED_COLUMNS=
		"SELECT CC.TAB_COLUMN_NAME\n"
		+"  FROM SYS.DBA_TAB_COLUMNS TC, SYS.DBA_CLU_COLUMNS CC\n"
		+" WHERE TC.OWNER=CC.OWNER AND TC.TABLE_NAME=CC.CLUSTER_NAME AND TC.COLUMN_NAME=CC.CLU_COLUMN_NAME AND CC.OWNER=? AND CC.TABLE_NAME=?\n"
		+" ORDER BY TC.COLUMN_ID";

	public IModelCollection<MConstraint> getConstraints() {
		return this.constraints;
	}

	/**
	 * Returns the first constraint that is an MPrimaryKey, or null when the table has none.
	 */
	public MPrimaryKey getPrimaryKey() {
		for (MConstraint constraint : getConstraints()) {
			if (constraint instanceof MPrimaryKey) {
				return (MPrimaryKey) constraint;
			}
		}
		return null;
	}

	public MStorageAttributes getStorageAttributes() {
		return storageAttributes;
	}

	/**
	 * Only index-organized tables trigger the load. For any other table the field is never
	 * assigned, so this returns null.
	 */
	public MStorageAttributes getOverflowStorageAttributes() {
		if (isIndexOrganized() && overflowStorageAttributes == null) {
			initOverflowStorageAttributes(this);
		}
		return overflowStorageAttributes;
	}

	public Boolean getLogging() {
		return logging;
	}

	public void setLogging(Boolean logging) {
		this.logging = logging;
	}

	public String getXmlElement() {
		return xmlElement;
	}

	public String getXmlSchema() {
		return xmlSchema;
	}

	/**
	 * Case-sensitive: true only when the type name is exactly XMLTYPE and its owner is exactly
	 * SYS.
	 */
	public boolean isXmlTable() {
		if (tableTypeOwner != null && "XMLTYPE".equals(tableType)
				&& "SYS".equals(tableTypeOwner.getName())) {
			return true;
		}
		return false;
	}

	/**
	 * The stored comment is updated only when the script succeeds, and it is stored unescaped,
	 * with null becoming "".
	 */
	public boolean modifyComment(String newValue) {
		boolean ok = runScript(null, modifyComment(this, newValue));
		if (ok) {
			setComment(newValue);
		}
		return ok;
	}

	/**
	 * Only builds the statement; neither the database nor this object's name is changed here.
	 */
	public SqlScript getRenameScript(String newName) {
		final SqlScript script = new SqlScript();
		script.append("ALTER TABLE " + getDisplayName(true) + " RENAME TO " + OraUtil.makeDisplayName(newName));
		return script;
	}

	/**
	 * The model column is renamed only after the database statement succeeds, so a failed run
	 * leaves the old name in place.
	 */
	public boolean renameColumn(MColumn column, String newName) {
		boolean ok = runScript(null, renameColumn(this, column, newName));
		if (ok) {
			column.setName(newName);
		}
		return ok;
	}

	/**
	 * The database removes a table's triggers together with the table, so triggers already loaded
	 * are reloaded after a successful drop. An empty collection is left alone.
	 */
	@Override
	public boolean drop() {
		final boolean dropped = super.drop();
		if (dropped && getTriggers().size() > 0) {
			getTriggers().reload(false);
		}
		return dropped;
	}

	public void setXmlSchema(String xmlSchema) {
		this.xmlSchema = xmlSchema;
	}

	public void setXmlElement(String xmlElement) {
		this.xmlElement = xmlElement;
	}
}
