/*
 * Loads view models for one schema from the Oracle data dictionary. resolve lists every view
 * matching the pattern "%", and refreshModel re-reads one view by its exact name. Both pick their
 * query through getListSql and their bind values through getParameters, so the two must agree on
 * how many placeholders there are and in what order. Comments come from a second query that reuses
 * the same bind array and are merged by view name. initModel then copies status, dates and error
 * count from the current dataset row onto the model.
 */
package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.MColumn;
import com.raldaro.toadext.models.Privilege;
import com.raldaro.toadext.oracle.models.MOraView;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves list of views in the specific schema.
 */
public class ViewsResolver implements IModelResolver<IMView> {

    /**
     * Used for the connection's default schema; USER_OBJECTS is implicitly scoped to the current
     * user, so only the name pattern is bound.
     */
    private static final String DEFAULT_SCHEMA_SQL =
            "SELECT O.OBJECT_NAME,O.STATUS,O.CREATED,O.LAST_DDL_TIME,\n" +
            "       (SELECT COUNT(*) FROM SYS.USER_ERRORS E WHERE E.NAME=O.OBJECT_NAME AND E.TYPE='VIEW') AS ERRORS\n" +
            "  FROM SYS.USER_OBJECTS O\n" +
            " WHERE O.OBJECT_TYPE='VIEW' AND O.OBJECT_NAME LIKE ?";

    /**
     * Used for other schemas when the session lacks SELECT_ANY_DICTIONARY; binds owner first, then
     * name pattern, matching the array from getParameters.
     */
    private static final String OTHER_SCHEMA_SQL =
            "SELECT O.OBJECT_NAME,O.STATUS,O.CREATED,O.LAST_DDL_TIME,\n" +
            "       (SELECT COUNT(*) FROM SYS.ALL_ERRORS E WHERE E.OWNER=O.OWNER AND E.NAME=O.OBJECT_NAME AND E.TYPE='VIEW') AS ERRORS\n" +
            "  FROM SYS.ALL_OBJECTS O\n" +
            " WHERE OBJECT_TYPE='VIEW' AND O.OWNER=? AND O.OBJECT_NAME LIKE ?";

    /**
     * Chosen instead of OTHER_SCHEMA_SQL when the session holds SELECT_ANY_DICTIONARY, reading
     * DBA_OBJECTS with the same owner-then-pattern bind order.
     */
    private static final String PRIVILEGED_SQL =
            "SELECT O.OBJECT_NAME,O.STATUS,O.CREATED,O.LAST_DDL_TIME,\n" +
            "       (SELECT COUNT(*) FROM SYS.ALL_ERRORS E WHERE E.OWNER=O.OWNER AND E.NAME=O.OBJECT_NAME AND E.TYPE='VIEW') AS ERRORS\n" +
            "  FROM SYS.DBA_OBJECTS O\n" +
            " WHERE O.OBJECT_TYPE='VIEW' AND O.OWNER=? AND O.OBJECT_NAME LIKE ?";

    /**
     * Bind order is owner then pattern, the same as the list query, so one parameter array serves
     * both.
     */
    private static final String COMMENTS =
            "SELECT C.TABLE_NAME,C.COMMENTS FROM SYS.ALL_TAB_COMMENTS C\n" +
            " WHERE C.OWNER=? AND C.TABLE_NAME LIKE ? AND C.COMMENTS IS NOT NULL AND C.TABLE_TYPE='VIEW'";

    /**
     * Pattern-only counterpart used with DEFAULT_SCHEMA_SQL.
     */
    private static final String DEFAULT_SCHEMA_COMMENTS =
            "SELECT C.TABLE_NAME,C.COMMENTS FROM SYS.USER_TAB_COMMENTS C\n" +
            " WHERE C.TABLE_NAME LIKE ? AND C.COMMENTS IS NOT NULL AND C.TABLE_TYPE='VIEW'";

    private final IMSchema schema;

    /**
     * Creates new instance for the specific schema.
     *
     * @param schema
     *            schema
     */
    public ViewsResolver(IMSchema schema) {
        this.schema = schema;
    }

    /** {@inheritDoc} */
    @Override
    public void resolve(IModelCollection<IMView> collection, Object... parameters) {
        ISqlExecutor executor = schema.getConnection().getSqlExecutor();
        Object[] params = getParameters(schema, "%"); //$NON-NLS-1$
        IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand(getListSql(schema), params));
        // Reuses params from the list query; getCommentsSql picks the same default or non-default
        // layout, so the bind count matches.
        Map<String, String> comments = getComments(schema, executor, params);
        while (dataset.next()) {
            MOraView view = createModel(schema, dataset.getString("OBJECT_NAME"));
            // Each new view gets a column resolver bound to itself, so its columns can be loaded
            // from the view later.
            view.getColumns().setResolver(new MColumn.Resolver(view));
            initModel(view, dataset);
            // Views with a null comment are filtered out by the comments query, so get returns
            // null and setComment receives null.
            view.setComment(comments.get(view.getName()));
            collection.put(view);
        }
    }

    /**
     * Creates new model instance.
     *
     * @param schema
     * @param name
     * @return
     *         model
     */
    MOraView createModel(IMSchema schema, String name) {
        return new MOraView(schema, name);
    }

    /**
     * Re-reads a single view by passing its name as the LIKE pattern. Returns false, with the
     * model unchanged, when no row comes back. On success it refreshes state and comment and
     * reloads columns, triggers, synonyms and grants.
     */
    public boolean refreshModel(MOraView view) {
        IMSchema schema = view.getSchema();
        ISqlExecutor executor = schema.getConnection().getSqlExecutor();
        Object[] params = getParameters(schema, view.getName());
        IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand(getListSql(schema), params));
        if (dataset.next()) {
            initModel(view, dataset);
            // Comments are only fetched once the view is known to exist.
            Map<String, String> comments = getComments(schema, executor, params);
            view.setComment(comments.get(view.getName()));
            view.getColumns().reload(false);
            view.getTriggers().reload(false);
            view.getSynonyms().reload(false);
            view.getGrants().reload(false);
            return true;
        }
        return false;
    }

    private Map<String, String> getComments(IMSchema schema, ISqlExecutor executor, Object... params) {
        Map<String, String> comments = new HashMap<String, String>();
        IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand(getCommentsSql(schema), params));
        while (dataset.next()) {
            comments.put(dataset.getString("TABLE_NAME"), dataset.getString("COMMENTS"));
        }
        return comments;
    }

    /**
     * Example: for the default schema and pattern "%" this gives {"%"}; for schema HR it gives
     * {"HR", "%"}, matching owner-then-pattern placeholders.
     */
    private static Object[] getParameters(IMSchema schema, String namePattern) {
        if (schema.isDefaultSchema()) {
            return new Object[] { namePattern };
        }
        return new Object[] { schema.getName(), namePattern };
    }

    String getListSql(IMSchema schema) {
        IMConnection connection = schema.getConnection();
        // The default-schema check comes first, so the privilege is only consulted for other
        // schemas.
        if (schema.isDefaultSchema()) {
            return DEFAULT_SCHEMA_SQL;
        }
        if (connection.hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY)) {
            return PRIVILEGED_SQL;
        }
        return OTHER_SCHEMA_SQL;
    }

    String getCommentsSql(IMSchema schema) {
        return schema.isDefaultSchema() ? DEFAULT_SCHEMA_COMMENTS : COMMENTS;
    }

    /**
     * Initialize view model from the data set.
     *
     * @param view
     *            view
     * @param dataset
     *            data set
     */
    private void initModel(MOraView view, IDataset dataset) {
        // Any status other than exactly VALID, including null, marks the view invalid.
        view.setValid("VALID".equals(dataset.getString("STATUS")));
        view.setCreationDate(dataset.getDate("CREATED"));
        view.setModificationDate(dataset.getDate("LAST_DDL_TIME"));
        // No errors stores an empty list so nothing needs fetching; a nonzero count stores null
        // instead.
        if (dataset.getInt("ERRORS") == 0) {
            view.setCompileErrors(Collections.emptyList());
        } else {
            view.setCompileErrors(null); // load on demand
        }
    }

}
