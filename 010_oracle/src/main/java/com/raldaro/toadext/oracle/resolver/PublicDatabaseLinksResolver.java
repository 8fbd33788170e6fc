package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.IModelResolver;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMDatabaseLink;
import com.raldaro.toadext.oracle.models.MOraDatabaseLink;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

/**
 * Resolves the public database links of a connection.
 */
public class PublicDatabaseLinksResolver implements IModelResolver<IMDatabaseLink> {
    private static final String DBLINK_LIST_ADMIN = "SELECT U.NAME OWNER,L.NAME DB_LINK,L.USERID USERNAME,L.HOST,L.CTIME " +
            "CREATED,L.PASSWORD FROM SYS.LINK$ L,SYS.USER$ U WHERE L.OWNER#=U.USER# AND U.NAME='PUBLIC' AND L.NAME LIKE ?";
    private static final String DBLINK_LIST_ALL = "SELECT OWNER,DB_LINK,USERNAME,HOST,CREATED,TO_CHAR(NULL) PASSWORD " +
            "FROM SYS.ALL_DB_LINKS WHERE OWNER='PUBLIC' AND DB_LINK LIKE ?";

    private final IMConnection connection;

    public PublicDatabaseLinksResolver(IMConnection connection) {
        this.connection = connection;
    }

    public void resolve(IModelCollection<IMDatabaseLink> collection, Object... params) {
        String globalName = OracleGlobalName.get(connection.getSqlExecutor());
        IDataset rows = fetch("%");
        while (rows.next()) {
            MOraDatabaseLink link = new MOraDatabaseLink(connection, rows.getString("DB_LINK").replace(globalName, ""));
            initModel(link, rows);
            collection.put(link);
        }
    }

    public boolean refreshModel(MOraDatabaseLink link) {
        String globalName = OracleGlobalName.get(connection.getSqlExecutor());
        IDataset rows = fetch(link.getName() + "%");
        while (rows.next()) {
            if (rows.getString("DB_LINK").replace(globalName, "").equals(link.getName())) {
                initModel(link, rows);
                return true;
            }
        }
        return false;
    }

    private IDataset fetch(String mask) {
        String sql = canUseSystemTables() ? DBLINK_LIST_ADMIN : DBLINK_LIST_ALL;
        return SqlRunnable.fetch(connection.getSqlExecutor(), new SqlCommand(sql, new Object[]{mask}));
    }

    private void initModel(MOraDatabaseLink link, IDataset rows) {
        link.setOwnerName(rows.getString("OWNER"));
        link.setUserName(rows.getString("USERNAME"));
        link.setPassword(rows.getString("PASSWORD"));
        link.setHost(rows.getString("HOST"));
        link.setCreationDate(rows.getDate("CREATED"));
    }

    private boolean canUseSystemTables() {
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
}
