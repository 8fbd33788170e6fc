/*
 * Logs the selected connection off, but only after closing every editor whose input belongs to it.
 * If closing any of them is cancelled, the method stops and the connection stays logged on.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.editors.inputs.IConnectionEditorInput;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.ui.actions.AbstractConnectionAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class DisconnectAction extends AbstractConnectionAction {
	protected void doRun(IAction action) throws Exception {
		IMConnection connection = getConnection();
		if (closeAllEditors(connection)) {
			connection.logoff();
		}
	}

	private boolean closeAllEditors(IMConnection connection) throws PartInitException {
		IWorkbenchPage page = getSite().getPage();
		for (IEditorReference ref : page.getEditorReferences()) {
			if (ref.getEditorInput() instanceof IConnectionEditorInput) {
				IMConnection c = ((IConnectionEditorInput) ref.getEditorInput()).getConnection();
				// Compared by identity, so only editors bound to this exact connection object are
				// closed.
				if (c == connection) {
					// closeEditors with save set to true may prompt to save. A false return means
					// the close was cancelled; editors closed earlier in the loop stay closed.
					if (!page.closeEditors(new IEditorReference [] {ref}, true)) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
