package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMTrigger;
import com.raldaro.toadext.models.IReloadable;
import com.raldaro.toadext.models.MTrigger;
import com.raldaro.toadext.models.Privilege;
import com.raldaro.toadext.models.Query;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

public class MOraTrigger extends MTrigger implements IReloadable {

	public MOraTrigger(IMSchema schema, IModel base, String name, IMTrigger.BaseObjectTypes baseObjectType) {
		super(schema, base, name, baseObjectType);
	}

	public String loadSource(boolean force) {
		IMConnection cn = getConnection();
		String type = getType().getName();
		SqlCommand command;
		if (getSchema().isDefaultSchema()) {
			command = new SqlCommand(Query.USER_SQL_SOURCE.getSql(), new Object[] { getName(), type });
		} else if (cn.hasSessionPriv(Privilege.SELECT_ANY_DICTIONARY)) {
			command = new SqlCommand(Query.DBA_SQL_SOURCE.getSql(), new Object[] { getSchema().getName(), getName(), type });
		} else {
			command = new SqlCommand(Query.ALL_SQL_SOURCE.getSql(), new Object[] { getSchema().getName(), getName(), type });
		}
		StringBuilder source = new StringBuilder();
		IDataset dataset = SqlRunnable.fetch(cn.getSqlExecutor(), command);
		while (dataset.next()) {
			source.append(dataset.getString("TEXT"));
		}
		return source.length() == 0 ? null : "create or replace " + source;
	}
}
