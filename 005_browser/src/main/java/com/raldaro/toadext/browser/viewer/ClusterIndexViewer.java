/*
 * Shows a cluster's single index in the index list inherited from IndexesViewer, together with its
 * statistics from ALL_INDEXES and toolbar actions to drop or analyze it. setInput wraps the index
 * in a one-entry collection, selects the first row and takes the MIndex from that row's
 * MIndexColumn parent before asking the base class to show the stats. getIndexStats queries by the
 * cluster's schema and name rather than by the index. The two actions are static, so all instances
 * share them, and updateToolBar on any instance changes their enabled state for all.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.browser.actions.AnalyzeIndexAction;
import com.raldaro.toadext.browser.actions.DropIndexAction;
import com.raldaro.toadext.models.IMCluster;
import com.raldaro.toadext.models.MIndex;
import com.raldaro.toadext.models.MIndexColumn;
import com.raldaro.toadext.models.ModelCollection;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.ui.actions.ToadextAction;
import com.raldaro.toadext.ui.viewer.ViewerUtil;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;

public class ClusterIndexViewer extends IndexesViewer {
	private static final ToadextAction actionDrop = new DropIndexAction();
	private static final ToadextAction actionAnalyze = new AnalyzeIndexAction();
	/**
	 * getIndexStats binds the two placeholders in order: schema name, then cluster name.
	 */
	private static final String INDEX_STATS =
			"SELECT * FROM ALL_INDEXES WHERE TABLE_OWNER=? AND TABLE_NAME=? AND INDEX_TYPE='CLUSTER'";

	private IMCluster cluster;

	public ClusterIndexViewer(Composite parent) {
		super(parent);
	}

	public String getTitle() {
		return "Index";
	}

	@Override
	protected int getIndexViewerHeight() {
		return 30;
	}

	public void setInput(Object dbo) {
		TableViewer viewer = getViewer();
		cluster = (IMCluster)dbo;
		// The table is cleared first, so a null input leaves it empty.
		viewer.setInput(null);
		viewer.getTable().clearAll();

		if (cluster != null) {
			// The collection holds zero or one index; the rows shown are its columns, which is why
			// the first selected element is cast to MIndexColumn below.
			ModelCollection indexes = new ModelCollection();
			if (cluster.getIndex() != null)
				indexes.put(cluster.getIndex());
			viewer.setInput(indexes);
			ViewerUtil.packAllColumns(viewer.getTable(), -1);
			
			MIndex index = null;
			if (viewer.getTable().getItemCount() > 0)
			{
				viewer.getTable().setSelection(0);
				Object col = ((IStructuredSelection)viewer.getSelection()).getFirstElement();
				index = ((MIndexColumn)col).getParent();
			}
			// With no rows, the index stays null when it is passed on.
			showIndexStats(index, false);
		}

		updateToolBar();
		fireSelectionChanged(new SelectionChangedEvent(this, viewer.getSelection()));
	}
	
	@Override
	protected IDataset getIndexStats(MIndex index) {
		// The index argument is ignored; the query depends only on the cluster, which must be
		// non-null here.
		Object[] params = {cluster.getSchema().getName(), cluster.getName()};
		return SqlRunnable.fetch(cluster.getConnection().getSqlExecutor(), new SqlCommand(INDEX_STATS, params));
	}

	public Object getInput() {
		return cluster;
	}

	@Override
	protected void createActions() {
		addAction(actionDrop);
		addSeparator();
		addAction(actionAnalyze);
	}

	@Override
	protected void updateToolBar() {
		// The actions are enabled only when a cluster is set and at least one index row is shown.
		boolean enable = (cluster != null) && (getViewer().getTable().getItemCount() > 0);
		actionDrop.setEnabled(enable);
		actionAnalyze.setEnabled(enable);
	}
}
