package com.raldaro.toadext.sessions;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Keeps only the active sessions.
 */
public class InactiveSessionsFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return "ACTIVE".equals(((MSession) element).getStatus());
	}
}
