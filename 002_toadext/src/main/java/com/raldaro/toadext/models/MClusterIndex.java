package com.raldaro.toadext.models;

import com.raldaro.toadext.ddl.CreateClusterIndexScriptCreator;
import com.raldaro.toadext.ddl.DbmsMetadataScriptCreator;
import com.raldaro.toadext.ddl.IDdlScriptCreator;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.SqlScript;
import com.raldaro.toadext.sql.dataset.IDataset;

public class MClusterIndex extends MIndex {

	private static final String ALL_INDEXES = "SELECT * FROM ALL_INDEXES I\n"
			+ " WHERE I.TABLE_OWNER = ? AND I.TABLE_NAME = ? AND I.TABLE_TYPE = 'CLUSTER'";

	public static MClusterIndex create(IMCluster cluster, ISqlExecutor executor) {
		final Object[] params = {cluster.getSchema().getName(), cluster.getName()};
		final IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand(ALL_INDEXES, params));
		if (dataset.next()) {
			final IMSchema owner = cluster.getConnection().getSchema(dataset.getString("OWNER"));
			final MClusterIndex index = new MClusterIndex(cluster, dataset.getString("INDEX_NAME"), owner);
			initMember(index, dataset);
			return index;
		}
		return null;
	}

	public MClusterIndex(IMCluster parent, String name, IMSchema schema) {
		super(parent, name, schema);
	}

	@Override
	boolean resolve(ISqlExecutor executor) {
		final Object[] params = {getParent().getSchema().getName(), getParent().getName()};
		final IDataset dataset = SqlRunnable.fetch(executor, new SqlCommand(ALL_INDEXES, params));
		if (dataset.next()) {
			initMember(this, dataset);
			return true;
		}
		return false;
	}

	@Override
	public IMCluster getParent() {
		return (IMCluster) super.getParent();
	}

	@Override
	public SqlScript makeScript(SqlScript script) {
		IDdlScriptCreator creator;
		if (script.isOptionSelected("metadata")) {
			creator = new DbmsMetadataScriptCreator(this);
		} else {
			creator = new CreateClusterIndexScriptCreator(this);
		}
		creator.appendToScript(script);
		return script;
	}
}
