/*
 * Opens the visible-schemas dialog for the selected connection. Only when the dialog closes with
 * OK is the connection's current schema reset to its default schema.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.connections.dialogs.DefineVisibleSchemasDialog;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.ui.actions.AbstractConnectionAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;

public class DefineVisibleSchemasAction extends AbstractConnectionAction {
	protected void doRun(IAction action) throws Exception {
		IMConnection connection = getConnection();
		if (new DefineVisibleSchemasDialog(getSite().getShell(), connection).open() == Dialog.OK) {
			connection.setCurrentSchema(connection.getDefaultSchema());
		}
	}
}
