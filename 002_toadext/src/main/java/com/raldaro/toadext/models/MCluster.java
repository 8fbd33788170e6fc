package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.dataset.IDataset;

public abstract class MCluster extends AbstractStoredDBO implements IMCluster {

	private final IModelCollection<MClusterColumn> columns;
	private final MStorageAttributes storageAttributes = new MStorageAttributes();
	private MClusterIndex index;
	private String tablespace;
	private boolean cache;
	private boolean rowDependencies;

	protected MCluster(IMSchema schema, String name) {
		super(schema, name, ModelType.CLUSTER);
		this.columns = new ModelCollection<MClusterColumn>(new ColumnResolver(this), MClusterColumn.class);
	}

	public IModelCollection<MClusterColumn> getColumns() {
		return columns;
	}

	public MClusterIndex getIndex() {
		return index;
	}

	public void setIndex(MClusterIndex index) {
		this.index = index;
	}

	public String getTablespace() {
		return tablespace;
	}

	public void setTablespace(String tablespace) {
		this.tablespace = tablespace;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public boolean isRowDependencies() {
		return rowDependencies;
	}

	public void setRowDependencies(boolean rowDependencies) {
		this.rowDependencies = rowDependencies;
	}

	public MStorageAttributes getStorageAttributes() {
		return storageAttributes;
	}

	@Override
	public boolean refresh() {
		if (super.refresh()) {
			columns.reload(false);
			return true;
		}
		return false;
	}

	private static final String COLUMNS = "SELECT COLUMN_NAME,DATA_TYPE_OWNER,DATA_TYPE,DATA_LENGTH,CHAR_USED,DATA_PRECISION,DATA_SCALE,\n"
			+ "       NULL AS SCOPE_TABLE_OWNER,NULL AS SCOPE_TABLE_NAME\n"
			+ "  FROM ALL_TAB_COLUMNS\n"
			+ " WHERE OWNER=? AND TABLE_NAME=?\n"
			+ " ORDER BY COLUMN_ID";

	static class ColumnResolver extends AbstractResolver<MClusterColumn> {

		private final MCluster cluster;

		ColumnResolver(MCluster cluster) {
			super(cluster.getSchema());
			this.cluster = cluster;
		}

		public void resolve(IModelCollection<MClusterColumn> collection, Object... args) {
			final IDataset dataset = fetch();
			while (dataset.next()) {
				final DataType type = MColumn.getColumnDataType(getConnection(), dataset);
				collection.put(new MClusterColumn(cluster, dataset.getString("COLUMN_NAME"), type));
			}
		}

		@Override
		protected SqlCommand getCommand(Object... args) {
			return new SqlCommand(COLUMNS, new Object[] {cluster.getSchema().getName(), cluster.getName()});
		}
	}
}
