/*
 * Object viewer for a snapshot, with tabs for columns, query results, grants, synonyms, uses,
 * used-by and triggers. setInput accepts a snapshot or a synonym pointing to one, and keeps it so
 * getOutlineNodes can build an outline tree. The tree has one root for the snapshot, with a
 * columns node and a triggers node whose children come from the snapshot's collections.
 */
package com.raldaro.toadext.browser.viewer;

import com.raldaro.toadext.models.IMSnapshot;
import com.raldaro.toadext.models.MSynonym;
import com.raldaro.toadext.ui.controls.StackTabFolder;

import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.widgets.Composite;

/**
 * Viewer to display details of snapshot.
 */
public class SnapshotViewer extends AbstractObjectViewer
{
	private IMSnapshot snaphot;
	
	public SnapshotViewer(Composite parent)
	{
		super(parent);
		
		StackTabFolder folder = getTabFolder();
		addDetailView(new ViewColumnsViewer(folder));
		addDetailView(new QueryResultViewer(folder, true));
		addDetailView(new GrantsViewer(folder));
		addDetailView(new SynonymsViewer(folder));
		addDetailView(new UsesViewer(folder));
		addDetailView(new UsedByViewer(folder));
		addDetailView(new TriggersViewer(folder));
	}

	@Override
	public void setInput(Object input)
	{
		if(input instanceof MSynonym)
		{
			// A synonym is swapped for its target before the type check.
			input = ((MSynonym)input).getDBO();
		}
		if(!(input instanceof IMSnapshot))
		{
			throw new IllegalArgumentException("dbo must be instance of IMSnapshot");
		}
		// Kept for getOutlineNodes, which returns an empty array until an input has been set.
		this.snaphot = ((IMSnapshot)input); 
		super.setInput(snaphot);
	}
	@Override
	public TreeNode[] getOutlineNodes()
	{
		if(snaphot == null) return new TreeNode[0];

		TreeNode root = new TreeNode(snaphot);

		// Each group node wraps the tab item of the matching detail view, found by viewer class.
		TreeNode columns = new TreeNode(findTabItem(ViewColumnsViewer.class));
		TreeNode triggers = new TreeNode(findTabItem(TriggersViewer.class));

		// Parents are set by hand because TreeNode.setChildren does not link children back to
		// their parent.
		columns.setParent(root);
		columns.setChildren(convertCollectionToNodes(columns, snaphot.getColumns()));

		triggers.setParent(root);
		triggers.setChildren(convertCollectionToNodes(triggers, snaphot.getTriggers()));
		
		root.setChildren(new TreeNode[]{columns, triggers});
		
		return new TreeNode[]{root};
	}
}
