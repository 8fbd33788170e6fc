/*
 * Adapts ViewsResolver to Oracle materialized views (snapshots) by overriding its model factory,
 * its list query and its comment query. List queries join the materialized-view dictionary view
 * with the object row of type TABLE that has the same name, returning name, status, dates and a
 * count of MATERIALIZED VIEW errors. As with other resolvers, the default schema binds only a name
 * pattern, while other schemas bind owner then pattern. Comment queries are chosen by server
 * version, and the version 10 forms alias MVIEW_NAME as TABLE_NAME so both forms return the same
 * column names.
 */
package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.Privilege;
import com.raldaro.toadext.oracle.models.MOraSnapshot;
import com.raldaro.toadext.oracle.models.MOraView;

public class SnapshotsResolver extends ViewsResolver {
  /**
   * Each list query returns OBJECT_NAME, STATUS, CREATED, LAST_DDL_TIME and ERRORS, the number of
   * error rows recorded for that name.
   */
  private static final String   DEFAULT_SCHEMA_SQL =
  "SELECT O.OBJECT_NAME,O.STATUS,O.CREATED,O.LAST_DDL_TIME,\n"+
  "       (SELECT COUNT(*) FROM SYS.USER_ERRORS E WHERE E.NAME=O.OBJECT_NAME AND E.TYPE='MATERIALIZED VIEW') AS ERRORS\n"+
  "  FROM SYS.USER_MVIEWS V, SYS.USER_OBJECTS O\n"+
  " WHERE V.MVIEW_NAME LIKE ? AND O.OBJECT_NAME=V.MVIEW_NAME AND O.OBJECT_TYPE='TABLE'\n";

  private static final String   OTHER_SCHEMA_SQL =
  "SELECT O.OBJECT_NAME,O.STATUS,O.CREATED,O.LAST_DDL_TIME,\n"+
  "       (SELECT COUNT(*) FROM SYS.ALL_ERRORS E WHERE E.OWNER=O.OWNER AND E.NAME=O.OBJECT_NAME AND E.TYPE='MATERIALIZED VIEW') AS ERRORS\n"+
  "  FROM SYS.ALL_MVIEWS V, SYS.ALL_OBJECTS O\n"+
  " WHERE V.OWNER=? AND V.MVIEW_NAME LIKE ? AND O.OWNER=V.OWNER AND O.OBJECT_NAME=V.MVIEW_NAME AND O.OBJECT_TYPE='TABLE'\n";

  private static final String   PRIVILEGED_SQL =
  "SELECT O.OBJECT_NAME,O.STATUS,O.CREATED,O.LAST_DDL_TIME,\n"+
  "       (SELECT COUNT(*) FROM SYS.ALL_ERRORS E WHERE E.OWNER=O.OWNER AND E.NAME=O.OBJECT_NAME AND E.TYPE='MATERIALIZED VIEW') AS ERRORS\n"+
  "  FROM SYS.DBA_MVIEWS V, SYS.DBA_OBJECTS O\n"+
  " WHERE V.OWNER=? AND V.MVIEW_NAME LIKE ? AND O.OWNER=V.OWNER AND O.OBJECT_NAME=V.MVIEW_NAME AND O.OBJECT_TYPE='TABLE'\n";

  /**
   * Before version 10 comments are read from the table comments, restricted to TABLE_TYPE 'TABLE'.
   */
  private static final String   COMMENTS_V9 =
  "SELECT C.TABLE_NAME,C.COMMENTS FROM SYS.ALL_TAB_COMMENTS C\n"+
  " WHERE C.OWNER=? AND C.TABLE_NAME LIKE ? AND C.COMMENTS IS NOT NULL AND C.TABLE_TYPE='TABLE'";
  private static final String   DEFAULT_SCHEMA_COMMENTS_V9 =
  "SELECT C.TABLE_NAME,C.COMMENTS FROM SYS.USER_TAB_COMMENTS C\n"+
  " WHERE C.TABLE_NAME LIKE ? AND C.COMMENTS IS NOT NULL AND C.TABLE_TYPE='TABLE'";
  /**
   * The alias keeps the column name TABLE_NAME so the reader of the comments can treat both
   * versions alike.
   */
  private static final String   COMMENTS_V10 =
  "SELECT C.MVIEW_NAME TABLE_NAME,C.COMMENTS FROM SYS.ALL_MVIEW_COMMENTS C\n"+
  " WHERE C.OWNER=? AND C.MVIEW_NAME LIKE ? AND C.COMMENTS IS NOT NULL";
  private static final String   DEFAULT_SCHEMA_COMMENTS_V10 =
  "SELECT C.MVIEW_NAME TABLE_NAME,C.COMMENTS FROM SYS.USER_MVIEW_COMMENTS C\n"+
  " WHERE C.MVIEW_NAME LIKE ? AND C.COMMENTS IS NOT NULL";


  public SnapshotsResolver(IMSchema schema) {
    super(schema);
  }

  @Override
  MOraView createModel(IMSchema schema, String name) {
    return new MOraSnapshot(schema,name);
  }

  @Override
  String getListSql(final IMSchema schema) {
    final IMConnection connection = schema.getConnection();
    if (schema.isDefaultSchema()) {
      return DEFAULT_SCHEMA_SQL;
    }
    else if (connection.hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY)) {
      return PRIVILEGED_SQL;
    }
    else {
      return OTHER_SCHEMA_SQL;
    }
  }

  @Override
  String getCommentsSql(final IMSchema schema) {
    // A version of 9.2 picks the V9 queries, while 10.0 or 11.2 picks the V10 ones; the schema
    // then decides between the USER_ and owner-bound form.
    double dblversion = schema.getConnection().getSqlExecutor().getVersion();
    if (dblversion >= 10.0) {
      return schema.isDefaultSchema() ? DEFAULT_SCHEMA_COMMENTS_V10 : COMMENTS_V10;
    }
    else {
      return schema.isDefaultSchema() ? DEFAULT_SCHEMA_COMMENTS_V9 : COMMENTS_V9;
    }
  }

}
