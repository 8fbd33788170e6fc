/*
 * Builds the object view for a cluster from four detail tabs (columns, index, statistics and DDL
 * script) and an outline tree. All script options start unselected. setInput makes the
 * DBMS_METADATA option available only when the database version is 9.0 or later. initOptionSet
 * makes the owner, storage and tablespace options unavailable while the metadata option is
 * selected, and it runs again each time the script viewer reports an option change.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMCluster;
import com.raldaro.toadext.sql.SqlScriptOption;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.widgets.Composite;

public class ClusterViewer extends AbstractObjectViewer {
	private IMCluster cluster;
	private final ScriptViewer.OptionSet optionSet;

	public ClusterViewer(Composite parent) {
		super(parent);

		SqlScriptOption[] options = {
				new SqlScriptOption("metadata", "Use DBMS_METADATA.GET_DDL", false),
				new SqlScriptOption("owner", "Show owner", false),
				new SqlScriptOption("storage", "Storage clauses", false),
				new SqlScriptOption("tablespace", "Tablespace", false),
				new SqlScriptOption("index", "Create index", false),
		};
		optionSet = new ScriptViewer.OptionSet(this, options);

		StackTabFolder folder = getTabFolder();
		addDetailView(new ClusterColumnsViewer(folder));
		addDetailView(new ClusterIndexViewer(folder));
		addDetailView(new ClusterStatsViewer(folder));
		addDetailView(new ScriptViewer(folder, optionSet) {
			@Override
			protected void onOptionChanched(String key) {
				initOptionSet();
			}
		});
	}
	
	/**
	 * Only availability changes here: selecting the metadata option hides three options, and
	 * clearing it makes them available again; the metadata option itself is left as it is.
	 */
	private void initOptionSet() {
		boolean dbms_metadata = optionSet.getOption("metadata").isSelected();
		optionSet.getOption("tablespace").setAvailable(!dbms_metadata);
		optionSet.getOption("storage").setAvailable(!dbms_metadata);
		optionSet.getOption("owner").setAvailable(!dbms_metadata);
	}
	
	public void setInput(Object dbo) {
		// Any other argument, null included, throws before any state changes.
		if (dbo instanceof IMCluster)
			cluster = (IMCluster)dbo;
		else
			throw new IllegalArgumentException("dbo must be instance of MCluster");
		
		// The version comes from the connection's executor; e.g. 8.1 makes the metadata option
		// unavailable, while 9.0 or higher makes it available.
		double version = cluster.getConnection().getSqlExecutor().getVersion();
		optionSet.getOption("metadata").setAvailable(version >= 9.0);
		initOptionSet();
		
		super.setInput(cluster);
	}

	/**
	 * The outline has a single cluster root with two children: a columns node holding one node per
	 * column, and an index node holding the cluster's index or nothing.
	 */
	public TreeNode[] getOutlineNodes() {
		if (cluster == null)
			return new TreeNode[0];
		
		TreeNode root_node = new TreeNode(cluster);

		TreeNode columnsNode = new TreeNode(findTabItem(ClusterColumnsViewer.class));
		TreeNode indexesNode = new TreeNode(findTabItem(ClusterIndexViewer.class));

		columnsNode.setParent(root_node);
		columnsNode.setChildren(convertCollectionToNodes(columnsNode, cluster.getColumns()));
		
		indexesNode.setParent(root_node);
		if (cluster.getIndex() != null) {
			TreeNode child = new TreeNode(cluster.getIndex());
			child.setParent(indexesNode);
			indexesNode.setChildren(new TreeNode[] { child });
		}

		root_node.setChildren(new TreeNode[] { columnsNode, indexesNode });
		return new TreeNode[] { root_node };
	}
}
