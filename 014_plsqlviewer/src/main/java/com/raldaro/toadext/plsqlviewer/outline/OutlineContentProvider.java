/*
 * Feeds a JFace tree from a PL/SQL parser set as the viewer input. Top-level items are the
 * parser's statements. Children are the block and named sub-units of a unit, found through a
 * stored procedure's body or directly on a parent unit. Children are computed afresh on every
 * call, and no parent links are given.
 */
package com.raldaro.toadext.plsqlviewer.outline;

import com.raldaro.toadext.core.parser.CreateAnonymousBlock;
import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IParentUnit;
import com.raldaro.toadext.core.parser.IPlSqlBlock;
import com.raldaro.toadext.core.parser.IPlSqlParser;
import com.raldaro.toadext.core.parser.IPlSqlUnit;
import com.raldaro.toadext.core.parser.IStoredProcedure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class OutlineContentProvider implements ITreeContentProvider {
	private IPlSqlParser parser;
	
	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Any input other than a parser clears the field, so getElements relies on a parser having
		// been set as the input first.
		this.parser = newInput instanceof IPlSqlParser ? (IPlSqlParser)newInput : null;
	}

	public Object[] getElements(Object inputElement) {
		return parser.getStatements().toArray();
	}

	public boolean hasChildren(Object element) {
		// Builds the full child list just to test emptiness, so this costs as much as getChildren.
		return getChildren(element).length > 0;
	}

	public Object getParent(Object element) {
		return null;
	}

	public Object[] getChildren(Object element) {
		IParentUnit unit = null;
		List<IPlSqlUnit> list = new ArrayList<IPlSqlUnit>();
		
		// An anonymous block is used as its own parent unit. A stored procedure goes through its
		// body; if the body is null, unit stays null and no children are returned. Elements of any
		// other type also return an empty array.
		if (element instanceof CreateAnonymousBlock)
			unit = (IParentUnit)element;
		else if (element instanceof IStoredProcedure)
			unit = ((IStoredProcedure)element).getBody();
		else if (element instanceof IParentUnit)
			unit = (IParentUnit)element;
		
		if (unit != null) {
			// Only blocks and named units are kept; other child units are not shown in the
			// outline.
			for (IPlSqlUnit child : unit.getChildUnits())
				if (child instanceof IPlSqlBlock || child instanceof INamedUnit)
					list.add(child);
		}
			
		return list.toArray();
	}	
}
