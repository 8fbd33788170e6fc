/*
 * Loads Oracle table metadata for one schema into MOraTable models, and re-reads a single table on
 * demand. getListSql picks one of four list queries from three facts: whether the schema is the
 * session's default schema, whether the session holds SELECT ANY DICTIONARY, and the server
 * version. getParameters builds the matching bind values. Table comments come from a second query,
 * are gathered into a map keyed by table name, and are joined to each table by name. initModel
 * copies each result row onto a model and may run one extra XML query for that table.
 */
package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.Privilege;
import com.raldaro.toadext.oracle.models.MOraTable;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

import java.util.HashMap;
import java.util.Map;

public class TablesResolver implements IModelResolver<IMTable> {
	/**
	 * Used below version 9.0 when the session lacks the dictionary privilege. External-directory
	 * columns are constant nulls and NESTED is always 'NO', so such tables never show as external
	 * or nested. The snapshot outer join with S.NAME IS NULL drops tables that back a snapshot.
	 */
	private static final String TABLE_LIST_V8 =
		"SELECT T.TABLE_NAME,T.TABLESPACE_NAME,T.CLUSTER_NAME,T.PCT_FREE,T.PCT_USED,T.INI_TRANS,\n" +
		"       T.MAX_TRANS,T.INITIAL_EXTENT,T.NEXT_EXTENT,T.MIN_EXTENTS,T.MAX_EXTENTS,T.PCT_INCREASE,\n" +
		"       T.TABLE_TYPE,T.TABLE_TYPE_OWNER,T.CACHE,T.BUFFER_POOL,\n" +
		"       T.FREELISTS,T.FREELIST_GROUPS,T.LOGGING,O.CREATED,O.LAST_DDL_TIME,TO_CHAR(NULL) AS DEFAULT_DIRECTORY_OWNER,TO_CHAR(NULL) AS DEFAULT_DIRECTORY_NAME,\n" +
		"       DECODE(DURATION,NULL,0,'SYS$SESSION',1,2) TEMPORARY,DECODE(T.IOT_TYPE,NULL,'N','Y') IOT,'NO' NESTED\n" +
		"  FROM SYS.ALL_ALL_TABLES T,SYS.ALL_OBJECTS O,SYS.ALL_SNAPSHOTS S\n" +
		" WHERE T.OWNER=? AND T.TABLE_NAME LIKE ?\n" +
		"   AND O.OWNER=T.OWNER AND O.OBJECT_NAME=T.TABLE_NAME AND O.OBJECT_TYPE='TABLE'\n" +
		"   AND O.OWNER=S.OWNER(+) AND O.OBJECT_NAME=S.TABLE_NAME(+) AND S.NAME IS NULL";

	/**
	 * UNION matches columns by position, so the TO_CHAR(NULL) pair in the second branch fills
	 * TABLE_TYPE and TABLE_TYPE_OWNER. Owner and name are filtered outside the union. DURATION
	 * maps to TEMPORARY as null→0, 'SYS$SESSION'→1, anything else→2.
	 */
	private static final String TABLE_LIST_V9 =
		"SELECT TBL.*,O.CREATED,O.LAST_DDL_TIME FROM (\n" +
		"SELECT T.OWNER,T.TABLE_NAME,T.TABLESPACE_NAME,T.CLUSTER_NAME,T.PCT_FREE,T.PCT_USED,T.INI_TRANS,\n" +
		"       T.MAX_TRANS,T.INITIAL_EXTENT,T.NEXT_EXTENT,T.MIN_EXTENTS,T.MAX_EXTENTS,T.PCT_INCREASE,\n" +
		"       T.TABLE_TYPE,T.TABLE_TYPE_OWNER,T.CACHE,T.BUFFER_POOL,T.FREELISTS,T.FREELIST_GROUPS,T.LOGGING,\n" +
		"       TO_CHAR(NULL) AS DEFAULT_DIRECTORY_OWNER,TO_CHAR(NULL) AS DEFAULT_DIRECTORY_NAME,\n" +
		"       DECODE(DURATION,NULL,0,'SYS$SESSION',1,2) TEMPORARY,DECODE(T.IOT_TYPE,NULL,'N','Y') IOT,T.NESTED \n" +
		"  FROM SYS.ALL_OBJECT_TABLES T \n" +
		"UNION\n" +
		"SELECT T.OWNER,T.TABLE_NAME,T.TABLESPACE_NAME,T.CLUSTER_NAME,T.PCT_FREE,T.PCT_USED,T.INI_TRANS,\n" +
		"       T.MAX_TRANS,T.INITIAL_EXTENT,T.NEXT_EXTENT,T.MIN_EXTENTS,T.MAX_EXTENTS,T.PCT_INCREASE,\n" +
		"       TO_CHAR(NULL),TO_CHAR(NULL),T.CACHE,T.BUFFER_POOL,T.FREELISTS,T.FREELIST_GROUPS,T.LOGGING,\n" +
		"       EX.DEFAULT_DIRECTORY_OWNER,EX.DEFAULT_DIRECTORY_NAME,\n" +
		"       DECODE(DURATION,NULL,0,'SYS$SESSION',1,2) TEMPORARY,DECODE(T.IOT_TYPE,NULL,'N','Y') IOT,T.NESTED \n" +
		"  FROM SYS.ALL_TABLES T,SYS.ALL_SNAPSHOTS S,SYS.ALL_EXTERNAL_TABLES EX \n" +
		" WHERE T.OWNER=EX.OWNER(+) AND T.TABLE_NAME=EX.TABLE_NAME(+)\n" +
		"   AND T.OWNER=S.OWNER(+) AND T.TABLE_NAME=S.TABLE_NAME(+) AND S.NAME IS NULL\n" +
		") TBL,SYS.ALL_OBJECTS O\n" +
		" WHERE TBL.OWNER=? AND TBL.TABLE_NAME LIKE ?\n" +
		"   AND O.OWNER=TBL.OWNER AND O.OBJECT_NAME=TBL.TABLE_NAME AND O.OBJECT_TYPE='TABLE'";

	/**
	 * Same shape and bind order as TABLE_LIST_V9, but reads the DBA_ views. It is chosen only when
	 * the session holds SELECT ANY DICTIONARY.
	 */
	private static final String OTHER_SCHEMA_TABLE_LIST =
		"SELECT TBL.*,O.CREATED,O.LAST_DDL_TIME FROM (\n" +
		"SELECT T.OWNER,T.TABLE_NAME,T.TABLESPACE_NAME,T.CLUSTER_NAME,T.PCT_FREE,T.PCT_USED,T.INI_TRANS,\n" +
		"       T.MAX_TRANS,T.INITIAL_EXTENT,T.NEXT_EXTENT,T.MIN_EXTENTS,T.MAX_EXTENTS,T.PCT_INCREASE,\n" +
		"       T.TABLE_TYPE,T.TABLE_TYPE_OWNER,T.CACHE,T.BUFFER_POOL,T.FREELISTS,T.FREELIST_GROUPS,T.LOGGING,\n" +
		"       TO_CHAR(NULL) AS DEFAULT_DIRECTORY_OWNER,TO_CHAR(NULL) AS DEFAULT_DIRECTORY_NAME,\n" +
		"       DECODE(DURATION,NULL,0,'SYS$SESSION',1,2) TEMPORARY,DECODE(T.IOT_TYPE,NULL,'N','Y') IOT,T.NESTED \n" +
		"  FROM SYS.DBA_OBJECT_TABLES T \n" +
		"UNION\n" +
		"SELECT T.OWNER,T.TABLE_NAME,T.TABLESPACE_NAME,T.CLUSTER_NAME,T.PCT_FREE,T.PCT_USED,T.INI_TRANS,\n" +
		"       T.MAX_TRANS,T.INITIAL_EXTENT,T.NEXT_EXTENT,T.MIN_EXTENTS,T.MAX_EXTENTS,T.PCT_INCREASE,\n" +
		"       TO_CHAR(NULL),TO_CHAR(NULL),T.CACHE,T.BUFFER_POOL,T.FREELISTS,T.FREELIST_GROUPS,T.LOGGING,\n" +
		"       EX.DEFAULT_DIRECTORY_OWNER,EX.DEFAULT_DIRECTORY_NAME,\n" +
		"       DECODE(DURATION,NULL,0,'SYS$SESSION',1,2) TEMPORARY,DECODE(T.IOT_TYPE,NULL,'N','Y') IOT,T.NESTED \n" +
		"  FROM SYS.DBA_TABLES T,SYS.DBA_SNAPSHOTS S,SYS.DBA_EXTERNAL_TABLES EX \n" +
		" WHERE T.OWNER=EX.OWNER(+) AND T.TABLE_NAME=EX.TABLE_NAME(+)\n" +
		"   AND T.OWNER=S.OWNER(+) AND T.TABLE_NAME=S.TABLE_NAME(+) AND S.NAME IS NULL\n" +
		") TBL,SYS.DBA_OBJECTS O\n" +
		" WHERE TBL.OWNER=? AND TBL.TABLE_NAME LIKE ?\n" +
		"   AND O.OWNER=TBL.OWNER AND O.OBJECT_NAME=TBL.TABLE_NAME AND O.OBJECT_TYPE='TABLE'";

	/**
	 * Reads the USER_ views, so it takes only the name pattern and no owner bind.
	 */
	private static final String DEFAULT_SCHEMA_TABLE_LIST =
		"SELECT T.TABLE_NAME,T.TABLESPACE_NAME,T.CLUSTER_NAME,T.PCT_FREE,T.PCT_USED,T.INI_TRANS,\n" +
		"       T.MAX_TRANS,T.INITIAL_EXTENT,T.NEXT_EXTENT,T.MIN_EXTENTS,T.MAX_EXTENTS,T.PCT_INCREASE,\n" +
		"       T.TABLE_TYPE,T.TABLE_TYPE_OWNER,T.CACHE,T.BUFFER_POOL,\n" +
		"       T.FREELISTS,T.FREELIST_GROUPS,T.LOGGING,O.CREATED,O.LAST_DDL_TIME,EX.DEFAULT_DIRECTORY_OWNER,EX.DEFAULT_DIRECTORY_NAME,\n" +
		"       DECODE(DURATION,NULL,0,'SYS$SESSION',1,2) TEMPORARY,DECODE(T.IOT_TYPE,NULL,'N','Y') IOT,T.NESTED\n" +
		"  FROM SYS.USER_ALL_TABLES T,SYS.USER_OBJECTS O,SYS.USER_SNAPSHOTS S,SYS.USER_EXTERNAL_TABLES EX\n" +
		" WHERE T.TABLE_NAME LIKE ? AND O.OBJECT_NAME=T.TABLE_NAME AND O.OBJECT_TYPE='TABLE' AND T.TABLE_NAME=EX.TABLE_NAME(+)\n" +
		"   AND T.TABLE_NAME=S.TABLE_NAME(+) AND S.NAME IS NULL";

	/**
	 * Matches the table name exactly, not with LIKE, and is run only for tables that report
	 * themselves as XML tables.
	 */
	private static final String XMLTYPE =
		"SELECT *\n" +
		"  FROM SYS.ALL_XML_TABLES\n" +
		" WHERE OWNER=? AND TABLE_NAME=?";

	/**
	 * Rows with a null comment are excluded, so such tables are absent from the comment map and
	 * get a null comment.
	 */
	private static final String COMMENTS =
		"SELECT C.TABLE_NAME,C.COMMENTS FROM SYS.ALL_TAB_COMMENTS C\n" +
		" WHERE C.OWNER=? AND C.TABLE_NAME LIKE ? AND C.COMMENTS IS NOT NULL AND C.TABLE_TYPE='TABLE'";

	private static final String DEFAULT_SCHEMA_COMMENTS =
		"SELECT C.TABLE_NAME,C.COMMENTS FROM SYS.USER_TAB_COMMENTS C\n" +
		" WHERE C.TABLE_NAME LIKE ? AND C.COMMENTS IS NOT NULL AND C.TABLE_TYPE='TABLE'"
	;

	/**
	 * The schema whose tables resolve() loads; refreshModel uses the table's own schema instead.
	 */
	private final IMSchema schema;

	public TablesResolver(IMSchema schema) {
		this.schema = schema;
	}

	/**
	 * The args are not read. Every table of the schema is listed with the pattern "%". Each new
	 * table gets a column resolver before being stored, so its columns can be loaded later.
	 */
	public void resolve(IModelCollection<IMTable> collection, Object... args) {
		ISqlExecutor sqlExecutor = schema.getConnection().getSqlExecutor();

		Object[] parameters = getParameters(schema, "%");
		IDataset dataset = SqlRunnable.fetch(sqlExecutor, new SqlCommand(getListSql(schema), parameters));

		// Fetched once before the loop so that one query serves every row.
		Map<String,String> comments = getComments(schema, sqlExecutor);
		while (dataset.next()) {
			MOraTable table = new MOraTable(schema, dataset.getString("TABLE_NAME"));
			table.getColumns().setResolver(new MColumn.Resolver(table));
			initModel(table, dataset);
			table.setComment(comments.get(table.getName()));
			collection.put(table);
		}
	}

	/**
	 * Re-runs the list query with the table's own name as the LIKE pattern and uses only the first
	 * row. It returns false, leaving the model untouched, when no row comes back.
	 */
	public boolean refreshModel(MOraTable table) {
		IMSchema schema = table.getSchema();
		ISqlExecutor sqlExecutor = schema.getConnection().getSqlExecutor();

		Object[] parameters = getParameters(schema, table.getName());
		IDataset dataset = SqlRunnable.fetch(sqlExecutor, new SqlCommand(getListSql(schema), parameters));

		if (dataset.next()) {
			initModel(table, dataset);
			// Fetches all comments of the schema and keeps only this table's entry.
			table.setComment(getComments(schema, sqlExecutor).get(table.getName()));
			// Child collections are reloaded only after the table's own attributes are set.
			table.getColumns().reload(false);
			table.getIndexes().reload(false);
			table.getConstraints().reload(false);
			table.getTriggers().reload(false);
			table.getSynonyms().reload(false);
			table.getGrants().reload(false);
			return true;
		}

		return false;
	}

	/**
	 * Maps table name to comment. If a name appears twice, the later row overwrites the earlier
	 * one.
	 */
	private static Map<String,String> getComments(IMSchema schema, ISqlExecutor executor) {
		Map<String,String> map = new HashMap<String,String>();
		IDataset dataset = SqlRunnable.fetch(executor, getCommentsCommand(schema));
		while (dataset.next()) {
			map.put(dataset.getString("TABLE_NAME"), dataset.getString("COMMENTS"));
		}

		return map;
	}

	/**
	 * The order must match the placeholders. Default-schema queries have only the name
	 * placeholder; the others take owner, then name. For example, schema HR with "%" gives {"HR",
	 * "%"}.
	 */
	private static Object[] getParameters(IMSchema schema, String name) {
		if (schema.isDefaultSchema()) return new Object[] { name };
		return new Object[] { schema.getName(), name };
	}

	/**
	 * The checks run in a fixed order. The default schema wins even when the privilege is held.
	 * The version is consulted only in the last branch, so 8.1 selects V8 and 9.0 selects V9.
	 */
	private static String getListSql(IMSchema schema) {
		IMConnection connection = schema.getConnection();
		ISqlExecutor sqlExecutor = connection.getSqlExecutor();
		if (schema.isDefaultSchema()) {
			return DEFAULT_SCHEMA_TABLE_LIST;
		}
		else if (connection.hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY)) {
			return OTHER_SCHEMA_TABLE_LIST;
		}
		else {
			return sqlExecutor.getVersion() < 9.0 ? TABLE_LIST_V8 : TABLE_LIST_V9;
		}
	}

	/**
	 * The args are not read. The pattern is always "%", so the command covers the whole schema.
	 */
	static SqlCommand getCommentsCommand(IMSchema schema, Object... args) {
		String sql = schema.isDefaultSchema() ? DEFAULT_SCHEMA_COMMENTS : COMMENTS;
		return new SqlCommand(sql, getParameters(schema, "%"));
	}

	/**
	 * Reads columns by name, so every list query must supply the same aliases.
	 */
	private void initModel(MOraTable table, IDataset dataset) {
		IMSchema schema = table.getSchema();
		table.setTemporary(dataset.getInt("TEMPORARY"));
		table.setTableType(dataset.getString("TABLE_TYPE"));
		// A non-null type owner means the table is built on a type. The owner is resolved through
		// the connection's user collection, and only then is the XML check made.
		if (dataset.get("TABLE_TYPE_OWNER") != null) {
			IMConnection connection = schema.getConnection();
			table.setTableTypeOwner(connection.getUsers().get(dataset.getString("TABLE_TYPE_OWNER")));
			if (table.isXmlTable()) {
				Object[] params = new Object[] { schema.getName(),  table.getName() };
				IDataset xmlDataset = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(XMLTYPE, params));
				// If no XML row is found, the XML schema and element stay as they were.
				if (xmlDataset.next()) {
					table.setXmlSchema(xmlDataset.getString("XMLSCHEMA"));
					table.setXmlElement(xmlDataset.getString("ELEMENT_NAME"));
				}
			}
		}
		// IOT is produced as 'Y' or 'N' by the DECODE in every list query.
		table.setIndexOrganized(dataset.getString("IOT").equals("Y"));
		// endsWith accepts a padded flag such as "    Y" as well as a bare "Y".
		table.setCache(dataset.getString("CACHE").endsWith("Y"));
		table.setClusterName(dataset.getString("CLUSTER_NAME"));
		table.setCreationDate(dataset.getDate("CREATED"));
		table.setModificationDate(dataset.getDate("LAST_DDL_TIME"));
		// Only queries that join the external-tables view can mark a table external, because the
		// V8 query and the object-table branch return null here.
		table.setExternal(dataset.getString("DEFAULT_DIRECTORY_OWNER") != null);
		table.setNested("YES".equals(dataset.getString("NESTED")));
		// Any LOGGING value other than YES or NO, including null, leaves the logging setting
		// unchanged.
		if ("YES".equals(dataset.getString("LOGGING"))) table.setLogging(Boolean.TRUE);
		else if ("NO".equals(dataset.getString("LOGGING"))) table.setLogging(Boolean.FALSE);
		// Storage attributes are read from the same row.
		table.getStorageAttributes().initMembers(dataset);
	}
}
