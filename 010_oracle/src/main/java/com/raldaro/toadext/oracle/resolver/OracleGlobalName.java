package com.raldaro.toadext.oracle.resolver;

import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

/**
 * The domain of the global database name, which Oracle appends to the names of
 * database links.
 */
final class OracleGlobalName {

    private OracleGlobalName() {
    }

    /**
     * @return the domain with its leading dot (e.g. ".EXAMPLE.COM") or an empty string.
     */
    static String get(ISqlExecutor executor) {
        IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand("SELECT GLOBAL_NAME FROM GLOBAL_NAME"));
        String name = dataset.next() ? dataset.getString("GLOBAL_NAME") : null;
        int dot = name == null ? -1 : name.indexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }
}
