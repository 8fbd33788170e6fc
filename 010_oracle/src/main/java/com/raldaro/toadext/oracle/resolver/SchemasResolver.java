package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.MSchema;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

/**
 * Resolves the schemas (users) of the database.
 */
public class SchemasResolver implements IModelResolver<IMSchema> {

    private static final String SCHEMA_LIST = "SELECT USERNAME FROM SYS.ALL_USERS ORDER BY USERNAME";

    private final IMConnection connection;

    public SchemasResolver(IMConnection connection) {
        this.connection = connection;
    }

    public void resolve(IModelCollection<IMSchema> collection, Object... params) {
        IDataset rows = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(SCHEMA_LIST));
        while (rows.next()) {
            collection.put(new MSchema(connection, rows.getString("USERNAME")));
        }
    }
}
