package com.raldaro.toadext.sessions;

import com.raldaro.toadext.ui.IconFactory;
import com.raldaro.toadext.ui.viewer.SimpleTableLabelProvider;

import org.eclipse.swt.graphics.Image;

/**
 * Labels of the sessions table: an icon in column 0, the session's values in columns 1 to 15.
 */
public class SessionsViewerLabelProvider extends SimpleTableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int i) {
		if (i != 0) {
			return null;
		}
		return IconFactory.getImage("ACTIVE".equals(((MSession) element).getStatus()) ? "executing" : "user");
	}

	@Override
	public String getColumnText(Object element, int i) {
		Object value = ((MSession) element).getValue(i);
		return value == null ? "" : value.toString();
	}
}
