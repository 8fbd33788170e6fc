/*
 * Orders outline elements either by name or by their position in the source, switched by
 * setSortByName. In name mode, ties are broken by the viewer's label text.
 */
package com.raldaro.toadext.plsqlviewer.outline;

import com.raldaro.toadext.core.parser.INamedUnit;
import com.raldaro.toadext.core.parser.IPlSqlUnit;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class OutlineSorter extends ViewerSorter {
	private boolean sortByName;
	
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (sortByName) {
			// Elements without a name compare as the empty string, so they sort before every named
			// element.
			String n1 = e1 instanceof INamedUnit ? ((INamedUnit)e1).getName() : "";
			String n2 = e2 instanceof INamedUnit ? ((INamedUnit)e2).getName() : "";

			int rc = n1.compareTo(n2);
			// Equal names, such as overloaded procedures, are ordered by their full label text.
			// This requires the viewer to be a TreeViewer whose label provider is an
			// ILabelProvider.
			if (rc == 0) {
				ILabelProvider labelProvider = (ILabelProvider)((TreeViewer)viewer).getLabelProvider();
				n1 = labelProvider.getText(e1);
				n2 = labelProvider.getText(e2);
				rc = n1.compareTo(n2);
			}
			return rc;
		}
		
		// Source order: the unit with the smaller offset comes first, e.g. offsets 40 and 120 give
		// -80.
		return ((IPlSqlUnit)e1).getOffset() - ((IPlSqlUnit)e2).getOffset();
	}	
	
	public void setSortByName(boolean sortByName) {
		this.sortByName = sortByName;
	}
}
