/*
 * Loads Oracle trigger metadata from the data dictionary into MOraTrigger models for one schema
 * and refreshes a single trigger later. resolve runs one list query and, row by row, uses
 * BASE_OBJECT_TYPE to choose the object the trigger hangs on (table, snapshot, view or schema)
 * before initModel copies the status, event and date columns onto the model. refreshModel runs a
 * reload query for one trigger and reuses initModel on the same instance. Both paths pick
 * DBA_TRIGGERS or ALL_TRIGGERS by whether the session holds SELECT ANY DICTIONARY.
 */
package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMSnapshot;
import com.raldaro.toadext.models.IMTable;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.IMView;
import com.raldaro.toadext.models.Privilege;
import com.raldaro.toadext.oracle.models.MOraTrigger;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.Str;

public class TriggersResolver implements IModelResolver<IMTrigger> {
    /**
     * The first bind value matches either the table owner or the trigger owner, so the list holds
     * triggers created in the schema as well as triggers other schemas placed on its objects. The
     * second is a LIKE pattern. The outer joins keep a trigger even when no matching TRIGGER
     * object row exists; NVL then yields STATUS 'VALID' and DEBUGINFO 'F'.
     */
    private final static String OTHER_SCHEMA_SQL =
            "SELECT /*+ FIRST_ROWS */ T.TABLE_OWNER,T.TABLE_NAME,T.TRIGGER_NAME,T.OWNER,T.TRIGGER_TYPE,NVL(O.STATUS,'VALID') STATUS,T.STATUS ENABLED,NVL(O.DEBUGINFO,'F') DEBUGINFO,\n" +
                    "       RTRIM(REPLACE(T.TRIGGERING_EVENT,' OR ',' or ')) EVENTS,T.WHEN_CLAUSE,BASE_OBJECT_TYPE,O.CREATED,O.LAST_DDL_TIME\n" +
                    "  FROM SYS.ALL_TRIGGERS T, SYS.ALL_PROBE_OBJECTS O\n" +
                    " WHERE ? IN (T.TABLE_OWNER,T.OWNER) AND T.TRIGGER_NAME LIKE ? AND T.OWNER=O.OWNER(+)\n" +
                    "   AND T.TRIGGER_NAME=O.OBJECT_NAME(+) AND O.OBJECT_TYPE(+)='TRIGGER'";

    /**
     * Same columns and filters as OTHER_SCHEMA_SQL, but read from DBA_TRIGGERS, so it needs the
     * dictionary privilege that getListSql checks.
     */
    private final static String PRIVILEGED_SQL =
            "SELECT /*+ FIRST_ROWS */ T.TABLE_OWNER,T.TABLE_NAME,T.TRIGGER_NAME,T.OWNER,T.TRIGGER_TYPE,NVL(O.STATUS,'VALID') STATUS,T.STATUS ENABLED,NVL(O.DEBUGINFO,'F') DEBUGINFO,\n" +
                    "       RTRIM(REPLACE(T.TRIGGERING_EVENT,' OR ',' or ')) EVENTS,T.WHEN_CLAUSE,BASE_OBJECT_TYPE,O.CREATED,O.LAST_DDL_TIME\n" +
                    "  FROM SYS.DBA_TRIGGERS T, SYS.ALL_PROBE_OBJECTS O\n" +
                    " WHERE ? IN (T.TABLE_OWNER,T.OWNER) AND T.TRIGGER_NAME LIKE ? AND T.OWNER=O.OWNER(+)\n" +
                    "   AND T.TRIGGER_NAME=O.OBJECT_NAME(+) AND O.OBJECT_TYPE(+)='TRIGGER'";

    /**
     * Reload variant: the trigger owner and exact trigger name must both match, so triggers of
     * other owners on this schema's tables are not returned.
     */
    private final static String OTHER_SCHEMA_RELOAD_SQL =
            "SELECT T.TABLE_OWNER,T.TABLE_NAME,T.TRIGGER_NAME,T.OWNER,T.TRIGGER_TYPE,NVL(O.STATUS,'VALID') STATUS,T.STATUS ENABLED,NVL(O.DEBUGINFO,'F') DEBUGINFO,\n" +
                    "       RTRIM(REPLACE(T.TRIGGERING_EVENT,' OR ',' or ')) EVENTS,T.WHEN_CLAUSE,BASE_OBJECT_TYPE,O.CREATED,O.LAST_DDL_TIME\n" +
                    "  FROM SYS.ALL_TRIGGERS T, SYS.ALL_PROBE_OBJECTS O\n" +
                    " WHERE T.OWNER = ? AND T.TRIGGER_NAME = ? AND T.OWNER=O.OWNER(+)\n" +
                    "   AND T.TRIGGER_NAME=O.OBJECT_NAME(+) AND O.OBJECT_TYPE(+)='TRIGGER'";

    private final static String PRIVILEGED_RELOAD_SQL =
            "SELECT T.TABLE_OWNER,T.TABLE_NAME,T.TRIGGER_NAME,T.OWNER,T.TRIGGER_TYPE,NVL(O.STATUS,'VALID') STATUS,T.STATUS ENABLED,NVL(O.DEBUGINFO,'F') DEBUGINFO,\n" +
                    "       RTRIM(REPLACE(T.TRIGGERING_EVENT,' OR ',' or ')) EVENTS,T.WHEN_CLAUSE,BASE_OBJECT_TYPE,O.CREATED,O.LAST_DDL_TIME\n" +
                    "  FROM SYS.DBA_TRIGGERS T, SYS.ALL_PROBE_OBJECTS O\n" +
                    " WHERE T.OWNER = ? AND T.TRIGGER_NAME = ? AND T.OWNER=O.OWNER(+)\n" +
                    "   AND T.TRIGGER_NAME=O.OBJECT_NAME(+) AND O.OBJECT_TYPE(+)='TRIGGER'";

    /**
     * Schema whose triggers resolve lists; it also supplies the connection and the first bind
     * value.
     */
    private final IMSchema schema;

    public TriggersResolver(IMSchema schema) {
        this.schema = schema;
    }

    @Override
    public void resolve(IModelCollection<IMTrigger> triggers, Object... baseObjects) {
        IMConnection connection = schema.getConnection();
        ISqlExecutor executor = connection.getSqlExecutor();
        // With the "%" pattern, every trigger name matches.
        Object[] values = getParameters(schema, "%");
        IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand(getListSql(schema), values));
        while (dataset.next()) {
            MOraTrigger trigger;
            // Trailing spaces are trimmed so the exact equals checks below still match, for
            // example "TABLE  " becomes "TABLE".
            String baseObjectType = Str.rtrim(dataset.getString("BASE_OBJECT_TYPE"), ' ');
            String triggerName = dataset.getString("TRIGGER_NAME");
            // The base schema owns the object the trigger is defined on, and the create schema
            // owns the trigger itself; both are looked up by name on the connection.
            IMSchema baseSchema = connection.getSchema(dataset.getString("TABLE_OWNER"));
            IMSchema createSchema = connection.getSchema(dataset.getString("OWNER"));
            if ("TABLE".equals(baseObjectType)) {
                IMTable table = baseSchema.getTable(dataset.getString("TABLE_NAME"));
                // When TABLE_NAME is not a table of the base schema, it is looked up as a
                // snapshot, and the trigger is recorded with base type VIEW.
                if (table == null) {
                    IMSnapshot baseSnapshot = baseSchema.getSnapshot(dataset.getString("TABLE_NAME"));
                    trigger = new MOraTrigger(createSchema, baseSnapshot, triggerName, IMTrigger.BaseObjectTypes.VIEW);
                } else {
                    trigger = new MOraTrigger(createSchema, table, triggerName, IMTrigger.BaseObjectTypes.TABLE);
                }
            } else if ("VIEW".equals(baseObjectType)) {
                IMView baseView = baseSchema.getView(dataset.getString("TABLE_NAME"));
                trigger = new MOraTrigger(createSchema, baseView, triggerName, IMTrigger.BaseObjectTypes.VIEW);
            } else if ("DATABASE".equals(baseObjectType)) {
                trigger = new MOraTrigger(createSchema, baseSchema, triggerName, IMTrigger.BaseObjectTypes.DATABASE);
            } else if ("SCHEMA".equals(baseObjectType)) {
                trigger = new MOraTrigger(createSchema, baseSchema, triggerName, IMTrigger.BaseObjectTypes.SCHEMA);
            } else {
                // Rows with any other base object type are skipped and never reach the collection.
                continue;
            }
            initModel(trigger, dataset);
            triggers.put(trigger);
        }
    }

    public boolean refreshModel(MOraTrigger trigger) {
        IMSchema schema = trigger.getSchema();
        IMConnection connection = schema.getConnection();
        ISqlExecutor executor = connection.getSqlExecutor();
        Object[] values = getParameters(schema, trigger.getName());
        IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand(getReloadSql(schema), values));
        // Only the first row is used; false means the trigger no longer exists under that owner
        // and name, and the model keeps its old values.
        boolean found = dataset.next();
        if (found) {
            initModel(trigger, dataset);
        }
        return found;
    }

    private static Object[] getParameters(IMSchema schema, String name) {
        return new Object[]{schema.getName(), name};
    }

    /**
     * Both SQL selectors ask the same connection privilege, so the list and reload queries always
     * read the same dictionary view.
     */
    private static String getListSql(IMSchema schema) {
        return schema.getConnection().hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY)
                ? PRIVILEGED_SQL : OTHER_SCHEMA_SQL;
    }

    private static String getReloadSql(IMSchema schema) {
        return schema.getConnection().hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY)
                ? PRIVILEGED_RELOAD_SQL : OTHER_SCHEMA_RELOAD_SQL;
    }

    private void initModel(MOraTrigger model, IDataset dataset) {
        // DEBUGINFO and STATUS are never null here because the queries replace missing values with
        // NVL defaults. ENABLED holds the trigger's own STATUS column.
        model.setCompiledWithDebug(dataset.getString("DEBUGINFO").equals("T"));
        model.setEnabled(dataset.getString("ENABLED").equals("ENABLED"));
        model.setValid(dataset.getString("STATUS").equals("VALID"));
        model.setTriggerType(dataset.getString("TRIGGER_TYPE"));
        model.setEvents(dataset.getString("EVENTS"));
        model.setWhenClause(dataset.getString("WHEN_CLAUSE"));
        model.setCreationDate(dataset.getDate("CREATED"));
        model.setModificationDate(dataset.getDate("LAST_DDL_TIME"));
    }
}
