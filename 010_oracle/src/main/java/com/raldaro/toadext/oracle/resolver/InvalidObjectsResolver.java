package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.ICompilableDBO;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.INamedModel;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

/**
 * Resolves the invalid objects of a schema among the schema's own models.
 */
public class InvalidObjectsResolver implements IModelResolver<ICompilableDBO> {

    private static final String INVALID_OBJECTS =
            "SELECT O.OBJECT_NAME,O.OBJECT_TYPE FROM SYS.ALL_OBJECTS O WHERE O.OWNER=? AND O.STATUS='INVALID'";

    private final IMSchema schema;

    public InvalidObjectsResolver(IMSchema schema) {
        this.schema = schema;
    }

    public void resolve(IModelCollection<ICompilableDBO> collection, Object... params) {
        IDataset rows = SqlRunnable.fetch(schema.getConnection().getSqlExecutor(),
                new SqlCommand(INVALID_OBJECTS, new Object[]{schema.getName()}));
        while (rows.next()) {
            INamedModel model = schema.getObjectMap().get(rows.getString("OBJECT_NAME"), rows.getString("OBJECT_TYPE"));
            if (model instanceof ICompilableDBO) {
                collection.put((ICompilableDBO) model);
            }
        }
    }
}
