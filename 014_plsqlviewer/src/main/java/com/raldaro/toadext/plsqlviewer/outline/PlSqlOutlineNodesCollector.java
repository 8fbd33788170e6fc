/*
 * Builds a TreeNode hierarchy for an outline from a parser's result. Only the first parsed
 * statement becomes a root. If that statement is a stored procedure with a body, the body's blocks
 * and named units are added recursively, each level sorted by source offset. Every child node is
 * linked to its parent node.
 */
package com.raldaro.toadext.plsqlviewer.outline;

import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IParentUnit;
import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.IStoredProcedure;
import com.raldaro.toadext.core.parser.SqlStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.TreeNode;

public class PlSqlOutlineNodesCollector {
	private final IPlSqlParser parser;

	public PlSqlOutlineNodesCollector(IPlSqlParser parser) {
		this.parser = parser;
	}

	public TreeNode[] getOutlineNodes() {
		List<SqlStatement> statements = parser.getStatements();
		if (statements.isEmpty())
			return new TreeNode[0];

		// Later statements are ignored; the result holds at most one root. An empty statement list
		// gives an empty array.
		SqlStatement statement = statements.get(0);
		TreeNode parent = new TreeNode(statement);

		// Only stored procedures get child nodes; any other first statement is returned as a leaf.
		if (statement instanceof IStoredProcedure) {
			IPlSqlBlock block = ((IStoredProcedure)statement).getBody();
			if (block != null)
				parent.setChildren(getChildren(parent, block));
		}

		return new TreeNode[] { parent };
	}

	private TreeNode[] getChildren(TreeNode parent, IParentUnit unit) {
		List<TreeNode> list = getChildNodes(parent, unit.getChildUnits());
		return list.toArray(new TreeNode[list.size()]);
	}

	private List<TreeNode> getChildNodes(TreeNode parent, IPlSqlUnit[] units) {
		List<TreeNode> list = new ArrayList<TreeNode>();
		
		for (IPlSqlUnit unit : units) {
			// Other unit kinds are skipped, and so are their sub-units, since the recursion only
			// runs for units that pass this filter.
			if (unit instanceof IPlSqlBlock || unit instanceof INamedUnit) {
				TreeNode node = new TreeNode(unit);
				node.setParent(parent);
				list.add(node);
				
				if (unit instanceof IParentUnit)
					node.setChildren(getChildren(node, (IParentUnit)unit));
			}
		}
		
		// Each level is sorted separately by offset, so siblings appear in source order whatever
		// order getChildUnits returned.
		Collections.sort(list, new Comparator<TreeNode>() {
			public int compare(TreeNode o1, TreeNode o2) {
				IPlSqlUnit unit1 = (IPlSqlUnit)o1.getValue();
				IPlSqlUnit unit2 = (IPlSqlUnit)o2.getValue();
				
				return unit1.getOffset() - unit2.getOffset();   
			}
		});
		
		return list;
	}
}
