/*
 * Loads every tablespace listed in USER_TABLESPACES. The constructor registers each new object in
 * the connection's tablespace collection, which is why load can discard the object it creates.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

public class MTablespace extends NamedModel {

	static void load(IMConnection connection) {
		final IDataset dataset = SqlRunnable.fetch(connection
				.getSqlExecutor(), new SqlCommand(TABLESPACES));
		while (dataset.next()) {
			new MTablespace(connection, dataset.getString("TABLESPACE_NAME"));
		}
	}

	MTablespace(IMConnection connection, String name) {
		super(connection, name);
		connection.getTablespaces().put(this);
	}

	private static final String TABLESPACES = "SELECT * FROM USER_TABLESPACES";

}
