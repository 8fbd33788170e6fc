package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMPackage;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.MPackageBody;
import com.raldaro.toadext.oracle.models.MOraPackage;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

public class PackagesResolver implements IModelResolver<IMPackage> {
    private final static String PACKAGE_LIST =
            "SELECT O.OBJECT_NAME,O.OBJECT_ID,O.STATUS,O.DEBUGINFO,O.CREATED,O.LAST_DDL_TIME,\n" +
                    "       (SELECT COUNT(*) FROM SYS.ALL_ERRORS E WHERE E.OWNER=O.OWNER AND E.NAME=O.OBJECT_NAME AND E.TYPE=O.OBJECT_TYPE) AS ERRORS,\n" +
                    "       B.STATUS BODY_STATUS,B.DEBUGINFO BODY_DEBUGINFO,B.CREATED BODY_CREATED,B.LAST_DDL_TIME BODY_LAST_DDL_TIME\n" +
                    "  FROM SYS.ALL_PROBE_OBJECTS O, SYS.ALL_PROBE_OBJECTS B\n" +
                    " WHERE O.OWNER=? AND O.OBJECT_NAME LIKE ? AND O.OBJECT_TYPE='PACKAGE'\n" +
                    "   AND B.OBJECT_TYPE(+)='PACKAGE BODY' AND B.OBJECT_NAME(+)=O.OBJECT_NAME AND B.OWNER(+)=O.OWNER";

    private final IMSchema schema;

    public PackagesResolver(IMSchema schema) {
        this.schema = schema;
    }

    @Override
    public void resolve(IModelCollection<IMPackage> models, Object... params) {
        IDataset dataset = fetch("%");
        while (dataset.next()) {
            MOraPackage pkg = new MOraPackage(schema, dataset.getString("OBJECT_NAME"));
            initModel(pkg, dataset);
            models.put(pkg);
        }
    }

    public boolean refreshModel(MOraPackage model) {
        IDataset dataset = fetch(model.getName());
        boolean found = dataset.next();
        if (found) {
            initModel(model, dataset);
            model.getGrants().reload(false);
        }
        return found;
    }

    private IDataset fetch(String mask) {
        Object[] values = new Object[]{schema.getName(), mask};
        return SqlRunnable.fetch(schema.getConnection().getSqlExecutor(), new SqlCommand(PACKAGE_LIST, values));
    }

    private void initModel(MOraPackage pkg, IDataset dataset) {
        pkg.setObjectID(dataset.getInt("OBJECT_ID"));
        pkg.setCompileWithDebug("T".equals(dataset.getString("DEBUGINFO")));
        pkg.setCreationDate(dataset.getDate("CREATED"));
        pkg.setModificationDate(dataset.getDate("LAST_DDL_TIME"));
        pkg.setValid("VALID".equals(dataset.getString("STATUS")));
        if (dataset.getInt("ERRORS") == 0) {
            pkg.setBlankErrorsCollection();
        }
        if (dataset.get("BODY_STATUS") != null) {
            if (pkg.getBody() == null) {
                pkg.setBody(new MPackageBody(pkg));
            }
            MPackageBody body = pkg.getBody();
            body.setCreationDate(dataset.getDate("BODY_CREATED"));
            body.setCompileWithDebug("T".equals(dataset.getString("BODY_DEBUGINFO")));
            body.setModificationDate(dataset.getDate("BODY_LAST_DDL_TIME"));
            body.setValid("VALID".equals(dataset.getString("BODY_STATUS")));
        } else {
            pkg.setBody(null);
        }
    }
}
