package com.raldaro.toadext.oracle.models;

import com.raldaro.toadext.models.IMSchema;
import com.raldaro.toadext.models.IMSnapshot;
import com.raldaro.toadext.models.ModelType;

public class MOraSnapshot extends MOraView implements IMSnapshot {

	private static final String SOURCE = "SELECT QUERY FROM SYS.ALL_MVIEWS WHERE OWNER=? AND MVIEW_NAME=?";

	public MOraSnapshot(IMSchema schema, String name) {
		super(schema, name, ModelType.MATERIALIZED_VIEW);
	}

	@Override
	public String loadSource(boolean force) {
		return loadSource(SOURCE);
	}
}
