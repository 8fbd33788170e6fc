package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.oracle.models.MOraDatabaseLink;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

public class DatabaseLinksResolver implements IModelResolver<IMDatabaseLink> {
    private static final String DBLINK_LIST_ADMIN = "SELECT U.NAME OWNER,L.NAME DB_LINK,L.USERID USERNAME,L.HOST,L.CTIME " +
            "CREATED,L.PASSWORD FROM SYS.LINK$ L,SYS.USER$ U WHERE L.OWNER#=U.USER# AND U.NAME=? AND L.NAME LIKE ?";
    private static final String DBLINK_LIST_ALL = "SELECT OWNER,DB_LINK,USERNAME,HOST,CREATED,TO_CHAR(NULL) PASSWORD " +
            "FROM SYS.ALL_DB_LINKS WHERE OWNER=? AND DB_LINK LIKE ?";
    private static final String DBLINK_LIST_USER = "SELECT USER OWNER,DB_LINK,USERNAME,PASSWORD,HOST,CREATED " +
            "FROM SYS.USER_DB_LINKS WHERE USER=? AND DB_LINK LIKE ?";

    private final IMSchema schema;

    public DatabaseLinksResolver(IMSchema schema) {
        this.schema = schema;
    }

    public void resolve(IModelCollection<IMDatabaseLink> collection, Object... params) {
        IMConnection connection = schema.getConnection();
        String globalName = OracleGlobalName.get(connection.getSqlExecutor());
        Object[] sqlParams = {schema.getName(), "%"};
        IDataset rows = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(getListSql(connection), sqlParams));
        while (rows.next()) {
            String linkName = rows.getString("DB_LINK").replace(globalName, "");
            MOraDatabaseLink link = new MOraDatabaseLink(schema, linkName);
            initModel(link, rows);
            collection.put(link);
        }
    }

    public boolean refreshModel(MOraDatabaseLink link) {
        IMSchema schema = link.getSchema();
        IMConnection connection = schema.getConnection();
        String globalName = OracleGlobalName.get(connection.getSqlExecutor());
        Object[] params = {schema.getName(), link.getName() + "%"};
        IDataset rows = SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(getListSql(connection), params));
        while (rows.next()) {
            if (rows.getString("DB_LINK").replace(globalName, "").equals(link.getName())) {
                initModel(link, rows);
                return true;
            }
        }
        return false;
    }

    private void initModel(MOraDatabaseLink link, IDataset rows) {
        link.setOwnerName(rows.getString("OWNER"));
        link.setUserName(rows.getString("USERNAME"));
        link.setPassword(rows.getString("PASSWORD"));
        link.setHost(rows.getString("HOST"));
        link.setCreationDate(rows.getDate("CREATED"));
    }

    private boolean canUseSystemTables(IMConnection connection) {
        ISqlExecutor executor = connection.getSqlExecutor();
        SqlCommand command = new SqlCommand("SELECT COUNT(*) FROM SYS.LINK$ UNION SELECT COUNT(*) FROM SYS.USER$");
        try {
            executor.fetch(command);
        } catch (SqlExecutionException ignore) {
            return false;
        } finally {
            command.close();
        }
        return true;
    }

    private String getListSql(IMConnection connection) {
        if (canUseSystemTables(connection))
            return DBLINK_LIST_ADMIN;
        else if (schema.equals(connection.getDefaultSchema()))
            return DBLINK_LIST_USER;
        else
            return DBLINK_LIST_ALL;
    }
}
