/*
 * Removes the selected connection through the connection service from the action's site.
 * isLoginRequired is overridden to return false, as in the connect action.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.ui.actions.AbstractConnectionAction;

import org.eclipse.jface.action.IAction;

public class RemoveConnectionAction extends AbstractConnectionAction {
	protected void doRun(IAction action) throws Exception {
		IMConnection connection = getConnection();
		IConnectionService service = getSite().getService(IConnectionService.class);
		service.removeConnection(connection);
	}

	@Override
	protected boolean isLoginRequired() {
	    return false;
	}
}
