package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMCluster;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.MClusterIndex;
import com.raldaro.toadext.models.Privilege;
import com.raldaro.toadext.oracle.models.MOraCluster;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

public class ClustersResolver implements IModelResolver<IMCluster> {

    private static final String DEFAULT_SCHEMA_SQL = "SELECT /*+ ALL_ROWS */ C.*,O.CREATED,O.LAST_DDL_TIME,E.HASH_EXPRESSION\n" +
            "  FROM SYS.USER_CLUSTERS C,SYS.USER_OBJECTS O,SYS.USER_CLUSTER_HASH_EXPRESSIONS E\n" +
            " WHERE C.CLUSTER_NAME LIKE ? AND O.OBJECT_TYPE='CLUSTER'\n" +
            "   AND O.OBJECT_NAME=C.CLUSTER_NAME AND E.CLUSTER_NAME(+)=C.CLUSTER_NAME";
    private static final String OTHER_SCHEMA_SQL = "SELECT /*+ ALL_ROWS */ C.*,O.CREATED,O.LAST_DDL_TIME,E.HASH_EXPRESSION\n" +
            "  FROM SYS.ALL_CLUSTERS C,SYS.ALL_OBJECTS O,SYS.ALL_CLUSTER_HASH_EXPRESSIONS E\n" +
            " WHERE C.OWNER=? AND C.CLUSTER_NAME LIKE ? AND C.OWNER=O.OWNER AND O.OBJECT_TYPE='CLUSTER' AND O.OBJECT_NAME=C.CLUSTER_NAME\n" +
            "   AND E.OWNER(+)=C.OWNER AND E.CLUSTER_NAME(+)=C.CLUSTER_NAME";
    private static final String PRIVILEGED_SQL = "SELECT /*+ ALL_ROWS */ C.*,O.CREATED,O.LAST_DDL_TIME,E.HASH_EXPRESSION\n" +
            "  FROM SYS.DBA_CLUSTERS C,SYS.DBA_OBJECTS O,SYS.DBA_CLUSTER_HASH_EXPRESSIONS E\n" +
            " WHERE C.OWNER=? AND C.CLUSTER_NAME LIKE ? AND C.OWNER=O.OWNER AND O.OBJECT_TYPE='CLUSTER' AND O.OBJECT_NAME=C.CLUSTER_NAME\n" +
            "   AND E.OWNER(+)=C.OWNER AND E.CLUSTER_NAME(+)=C.CLUSTER_NAME";

    private final IMSchema schema;

    public ClustersResolver(IMSchema schema) {
        this.schema = schema;
    }

    public void resolve(IModelCollection<IMCluster> collection, Object... params) {
        IMConnection connection = schema.getConnection();
        Object[] sqlParams = getParameters(schema, "%");
        IDataset rows = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(getListSql(schema), sqlParams));
        while (rows.next()) {
            MOraCluster cluster = new MOraCluster(schema, rows.getString("CLUSTER_NAME"));
            cluster.setIndex(MClusterIndex.create(cluster, connection.getSqlExecutor()));
            initModel(cluster, rows);
            collection.put(cluster);
        }
    }

    public boolean refreshModel(MOraCluster cluster) {
        IMSchema schema = cluster.getSchema();
        IMConnection connection = schema.getConnection();
        Object[] sqlParams = getParameters(schema, cluster.getName());
        IDataset rows = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(getListSql(schema), sqlParams));
        if (rows.next()) {
            initModel(cluster, rows);
            return true;
        }
        return false;
    }

    private void initModel(MOraCluster cluster, IDataset rows) {
        cluster.setTablespace(rows.getString("TABLESPACE_NAME"));
        cluster.setCache("Y".equals(rows.getString("CACHE").trim()));
        cluster.setCreationDate(rows.getDate("CREATED"));
        cluster.setModificationDate(rows.getDate("LAST_DDL_TIME"));
        if (rows.exists("DEPENDENCIES"))
            cluster.setRowDependencies("ENABLED".equals(rows.getString("DEPENDENCIES").trim()));
        cluster.getStorageAttributes().initMembers(rows);

        if (cluster.getIndex() != null)
            cluster.getIndex().refresh();
    }

    private static Object[] getParameters(IMSchema schema, String objName) {
        if (schema.isDefaultSchema())
            return new Object[]{objName};
        else
            return new Object[]{schema.getName(), objName};
    }

    private String getListSql(IMSchema schema) {
        IMConnection connection = schema.getConnection();
        if (schema.isDefaultSchema())
            return DEFAULT_SCHEMA_SQL;
        else if (connection.hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY))
            return PRIVILEGED_SQL;
        else
            return OTHER_SCHEMA_SQL;
    }
}
