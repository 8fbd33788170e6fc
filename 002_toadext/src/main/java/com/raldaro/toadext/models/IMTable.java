package com.raldaro.toadext.models;

import java.util.List;

import com.raldaro.toadext.model.IModelCollection;

public interface IMTable extends IQueryable, IGrantable {
	IModelCollection<MConstraint> getConstraints();

	IModelCollection<MTableIndex> getIndexes();

	MColumn getColumn(int index);

	MPrimaryKey getPrimaryKey();

	boolean isIndexOrganized();

	String getTableType();

	boolean isXmlTable();

	IMCluster getCluster();

	boolean isClustered();

	List<MColumn> getClusteredColumns();

	int getTemporary();

	boolean isNested();

	boolean isExternal();
}
