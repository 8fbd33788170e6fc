package com.raldaro.toadext.sessions;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts the sessions by one column; choosing the same column again reverses the order.
 */
public class SessionsViewerViewerSorter extends ViewerSorter {
	private int column = 1;
	private boolean descending;

	public void setSortColumn(int column) {
		if (this.column == column) {
			descending = !descending;
		} else {
			this.column = column;
			descending = false;
		}
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public int compare(Viewer viewer, Object e1, Object e2) {
		Object v1 = ((MSession) e1).getValue(column);
		Object v2 = ((MSession) e2).getValue(column);
		int result;
		if (v1 == null || v2 == null) {
			result = v1 == null ? (v2 == null ? 0 : -1) : 1;
		} else if (v1 instanceof String) {
			result = ((String) v1).compareToIgnoreCase((String) v2);
		} else {
			result = ((Comparable) v1).compareTo(v2);
		}
		return descending ? -result : result;
	}
}
