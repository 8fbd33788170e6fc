/*
 * Edits the connection selected in the connections view through a properties dialog, then
 * refreshes the view whatever the dialog returned. init casts the view to ToadextConnectionsView
 * and must run before doRun, which reads the connection from that view.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.connections.dialogs.ConnectionPropertiesDialog;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class EditConnectionPropertiesAction extends ToadextActionDelegate implements IViewActionDelegate {
	private ToadextConnectionsView view;

	public void init(IViewPart view) {
		this.view = (ToadextConnectionsView) view;
	}

	protected void doRun(IAction action) throws Exception {
		IMConnection connection = view.getConnection();

		new ConnectionPropertiesDialog(getShell(), connection, "Connection Properties").open();
		view.refresh();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Enabled only when the first selected element is a connection; the cast assumes the
		// selection is always structured.
		action.setEnabled(((IStructuredSelection) selection).getFirstElement() instanceof IMConnection);
	}
}
