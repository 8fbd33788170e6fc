package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.AbstractStoredProcedure;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.Privilege;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

/**
 * Resolver for stored procedure models
 *
 * @param <M> Type of stored procedure model
 */
abstract class AbstractStoredProcedureResolver<M extends AbstractStoredProcedure>
        implements IModelResolver<M> {

    private static final String SQL_PRIV = "SELECT O.NAME OBJECT_NAME,DECODE(O.STATUS, 1, 'VALID', 'INVALID') STATUS,\n" +
            "       NVL(I.DEBUGINFO, 'F') DEBUGINFO,O.CTIME CREATED,O.MTIME LAST_DDL_TIME, \n" +
            "       (SELECT COUNT(*) FROM SYS.ALL_ERRORS E WHERE E.OWNER=U.NAME AND E.NAME=O.NAME AND E.TYPE=?) AS ERRORS \n" +
            "  FROM SYS.OBJ$ O, SYS.USER$ U,\n" +
            "       (SELECT DISTINCT OBJ#,'T' DEBUGINFO FROM SYS.IDL_CHAR$ WHERE PART=1) I,\n" +
            "       (SELECT OBJ#, DECODE(BITAND(PROPERTIES,1024),1024,'CURRENT_USER','DEFINER') AUTHID \n" +
            "       \t FROM SYS.PROCEDUREINFO$ WHERE PROCEDURE#=1 AND OVERLOAD#=0) PI \n" +
            "         WHERE O.TYPE#=? AND O.OWNER#=U.USER# AND O.LINKNAME IS NULL \n" +
            "           AND O.OBJ#=PI.OBJ#(+) AND O.OBJ#=I.OBJ#(+) AND U.NAME=? AND O.NAME LIKE ?\n";
    private static final String SQL_NOPRIV = "SELECT O.OBJECT_NAME,O.STATUS,O.DEBUGINFO,O.CREATED,O.LAST_DDL_TIME,\n" +
            "       (SELECT COUNT(*) FROM SYS.ALL_ERRORS E WHERE E.OWNER=O.OWNER AND E.NAME=O.OBJECT_NAME AND E.TYPE=O.OBJECT_TYPE) AS ERRORS \n" +
            "  FROM SYS.ALL_PROBE_OBJECTS O\n" +
            " WHERE O.OBJECT_TYPE=? AND O.OWNER=? AND O.OBJECT_NAME LIKE ?";

    private final IMSchema schema;
    private final String typeName;
    private final int type;

    protected AbstractStoredProcedureResolver(IMSchema schema, String typeName, int type) {
        this.schema = schema;
        this.typeName = typeName;
        this.type = type;
    }

    protected abstract M createModel(IMSchema schema, String name);

    public void resolve(IModelCollection<M> collection, Object... params) {
        IDataset rows = createDataset(schema.getConnection(), "%");
        while (rows.next()) {
            M procedure = createModel(schema, rows.getString("OBJECT_NAME"));
            initModel(procedure, rows);
            collection.put(procedure);
        }
    }

    public boolean refreshModel(M procedure) {
        IDataset rows = createDataset(procedure.getSchema().getConnection(), procedure.getName());
        if (rows.next()) {
            initModel(procedure, rows);
            procedure.getGrants().reload(false);
            return true;
        }
        return false;
    }

    private IDataset createDataset(IMConnection connection, String mask) {
        String sql;
        Object[] params;
        if (connection.hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY)) {
            params = new Object[]{typeName, type, schema.getName(), mask};
            sql = SQL_PRIV;
        } else {
            params = new Object[]{typeName, schema.getName(), mask};
            sql = SQL_NOPRIV;
        }
        SqlCommand command = new SqlCommand(sql, params);
        return SqlRunnable.fetch(connection.getSqlExecutor(), command);
    }

    private void initModel(AbstractStoredProcedure procedure, IDataset rows) {
        procedure.setCompileWithDebug(rows.getString("DEBUGINFO").equals("T"));
        procedure.setValid(rows.getString("STATUS").equals("VALID"));
        procedure.setCreationDate(rows.getDate("CREATED"));
        procedure.setModificationDate(rows.getDate("LAST_DDL_TIME"));

        if (rows.getInt("ERRORS") == 0)
            procedure.setBlankErrorsCollection();
    }
}
