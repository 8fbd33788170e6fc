/*
 * Opens an SQL editor on the selected connection, using a PL/SQL editor input built with an empty
 * string as its second argument.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.editors.ToadextEditorsPlugin;
import com.raldaro.toadext.editors.inputs.PlSqlEditorInput;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.ui.actions.AbstractConnectionAction;

import org.eclipse.jface.action.IAction;

public class OpenSqlWorksheetAction extends AbstractConnectionAction {
	protected void doRun(IAction action) throws Exception {
		IMConnection connection = getConnection();
		ToadextEditorsPlugin.openSqlEditor(new PlSqlEditorInput(connection, ""));
	}
}
