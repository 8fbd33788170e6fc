/*
 * Fetches the ALL_CLUSTERS row of a cluster, matched by owner and cluster name, through the
 * cluster's own connection, for the statistics view built by AbstractStatsViewer.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMCluster;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;

import org.eclipse.swt.widgets.Composite;

public class ClusterStatsViewer extends AbstractStatsViewer<IMCluster> {
	private static final String STATS = "SELECT * FROM ALL_CLUSTERS WHERE OWNER=? AND CLUSTER_NAME=?";
	
	public ClusterStatsViewer(Composite parent) {
		super(parent);
	}

	@Override
	protected IDataset createDataset(IMCluster cluster) {
		// Values follow the placeholder order: schema name, then cluster name.
		Object[] params = {cluster.getSchema().getName(), cluster.getName()};
		return SqlRunnable.fetch(cluster.getConnection().getSqlExecutor(), new SqlCommand(STATS, params));
	}
}
