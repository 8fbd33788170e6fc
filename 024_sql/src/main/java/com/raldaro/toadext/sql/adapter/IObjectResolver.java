/*
 * Reads one column value from a result set, given its column index and SQL type.
 */
package com.raldaro.toadext.sql.adapter;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface IObjectResolver {

    Object getObject(ResultSet rs, int columnIndex, int dataType) throws SQLException, IOException;
}
