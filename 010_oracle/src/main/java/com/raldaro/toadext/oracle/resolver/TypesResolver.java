/*
 * Builds MOraType models for Oracle object types in one schema and refreshes a single type. The
 * type list query joins each type to its object row and outer-joins its body. A second query
 * collects the names of types that have compile errors, using the same owner and name bind values.
 * initMember then sets flags and dates on the type, and creates, updates or drops its MTypeBody
 * depending on whether a body row came back.
 */
package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMType;
import com.raldaro.toadext.models.MTypeBody;
import com.raldaro.toadext.oracle.models.MOraType;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

import java.util.HashSet;
import java.util.Set;

public class TypesResolver implements IModelResolver<IMType> {
    /**
     * A type needs an object row of kind TYPE (inner join). The body columns come through an outer
     * join, so they are all null when the type has no body.
     */
    private final static String TYPE_LIST =
            "SELECT O.OWNER,O.OBJECT_NAME,O.STATUS,O.DEBUGINFO,O.CREATED,O.LAST_DDL_TIME,T.TYPECODE,\n" +
                    "       B.STATUS BODY_STATUS,B.DEBUGINFO BODY_DEBUGINFO,B.CREATED BODY_CREATED,B.LAST_DDL_TIME BODY_LAST_DDL_TIME\n" +
                    "  FROM SYS.ALL_PROBE_OBJECTS O, ALL_TYPES T, SYS.ALL_PROBE_OBJECTS B\n" +
                    " WHERE T.OWNER=? AND T.TYPE_NAME LIKE ? AND O.OBJECT_TYPE='TYPE' AND O.OBJECT_NAME=T.TYPE_NAME AND O.OWNER=T.OWNER\n" +
                    "   AND B.OBJECT_TYPE(+)='TYPE BODY' AND B.OBJECT_NAME(+)=T.TYPE_NAME AND B.OWNER(+)=T.OWNER";

    /**
     * DISTINCT gives each erroneous type name once, however many error lines it has.
     */
    private final static String TYPE_ERROR_LIST =
            "SELECT DISTINCT E.NAME FROM ALL_ERRORS E WHERE E.OWNER = ? AND E.NAME LIKE ? AND E.TYPE='TYPE'";

    private final IMSchema schema;

    public TypesResolver(IMSchema schema) {
        this.schema = schema;
    }

    private IMConnection getConnection() {
        return schema.getConnection();
    }

    @Override
    public void resolve(IModelCollection<IMType> models, Object... baseObjects) {
        Object[] values = new Object[]{
                schema.getName(), "%"
        };
        ISqlExecutor executor = getConnection().getSqlExecutor();
        IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand(TYPE_LIST, values));
        // The same owner and pattern array feeds both queries, so the error set covers exactly the
        // names the list can return.
        Set<String> typesWithErrors = getTypesWithError(executor, values);
        while (dataset.next()) {
            String typeName = dataset.getString("OBJECT_NAME");
            boolean hasErrors = typesWithErrors.contains(typeName);
            MOraType type = new MOraType(schema, typeName);
            initMember(type, dataset, hasErrors);
            models.put(type);
        }
    }

    private void initMember(MOraType type, IDataset dataset, boolean hasErrors) {
        type.setCompileWithDebug(dataset.getString("DEBUGINFO").equals("T"));
        type.setCreationDate(dataset.getDate("CREATED"));
        type.setModificationDate(dataset.getDate("LAST_DDL_TIME"));
        type.setCollection(dataset.getString("TYPECODE").equals("COLLECTION"));
        type.setValid(dataset.getString("STATUS").equals("VALID"));
        // Types without errors get an empty error collection set directly. Types with errors are
        // left as they are.
        if (!hasErrors) {
            type.setBlankErrorsCollection();
        }
        // A null BODY_STATUS means the outer join found no body. An existing body object is reused
        // and updated in place, not replaced.
        if (dataset.get("BODY_STATUS") != null) {
            if (type.getBody() == null) {
                type.setBody(new MTypeBody(type));
            }
            MTypeBody body = type.getBody();
            body.setCreationDate(dataset.getDate("BODY_CREATED"));
            body.setCompileWithDebug(dataset.getString("BODY_DEBUGINFO").equals("T"));
            body.setModificationDate(dataset.getDate("BODY_LAST_DDL_TIME"));
            body.setValid(dataset.getString("BODY_STATUS").equals("VALID"));
        } else {
            type.setBody(null);
        }
    }

    public boolean refreshModel(MOraType model) {
        IMSchema schema = model.getSchema();
        IMConnection connection = schema.getConnection();
        Object[] values = new Object[]{
                schema.getName(), model.getName()
        };

        // The model name is passed as the LIKE pattern, and only the first returned row is
        // applied.
        IDataset dataset = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(TYPE_LIST, values));
        Set<String> typesWithErrors = getTypesWithError(connection.getSqlExecutor(), values);
        boolean found = dataset.next();
        if (found) {
            // The error check uses the exact model name, not the pattern.
            initMember(model, dataset, typesWithErrors.contains(model.getName()));

            // Should be reloaded grants here
            model.getGrants().reload(false);
        }
        return found;
    }

    private Set<String> getTypesWithError(ISqlExecutor executor, Object[] values) {
        Set<String> typesWithErrors = new HashSet<String>();
        IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand(TYPE_ERROR_LIST, values));
        while (dataset.next()) {
            typesWithErrors.add(dataset.getString("NAME"));
        }
        return typesWithErrors;
    }
}
