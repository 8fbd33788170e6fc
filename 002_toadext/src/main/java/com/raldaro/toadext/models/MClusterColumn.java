package com.raldaro.toadext.models;

public class MClusterColumn extends AbstractDBO implements IColumn {

	private final DataType dataType;

	public MClusterColumn(IMCluster cluster, String name, DataType dataType) {
		super(cluster, name, ModelType.COLUMN);
		this.dataType = dataType;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public IMCluster getParent() {
		return (IMCluster) super.getParent();
	}
}
