package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;

public interface IMCluster extends IStoredDBO {
	IModelCollection<MClusterColumn> getColumns();

	MClusterIndex getIndex();
}
