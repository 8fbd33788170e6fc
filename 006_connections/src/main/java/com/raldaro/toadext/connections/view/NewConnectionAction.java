/*
 * Creates a connection through a dialog, either blank or duplicated from the selection, and unless
 * the dialog is cancelled registers it and logs on. The database adapter always comes from the
 * registry under the id "oracle". It is used to create connections, to check for a driver and to
 * map errors to solutions.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.connections.dialogs.NewConnectionDialog;
import com.raldaro.toadext.models.CollectionPreloader;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.ILicenseService;
import com.raldaro.toadext.sql.NoDriverFoundException;
import com.raldaro.toadext.sql.adapter.DatabaseAdapterRegistry;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;
import com.raldaro.toadext.sql.adapter.ISolution;
import com.raldaro.toadext.ui.actions.ToadextActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class NewConnectionAction extends ToadextActionDelegate implements IViewActionDelegate {
	private ToadextConnectionsView view;

	public void init(IViewPart view) {
		this.view = (ToadextConnectionsView) view;
	}

	protected void doRun(IAction action) throws Exception {
		MConnection connection = (MConnection) view.getConnection();
		IDatabaseAdapter adapter = getDatabaseAdapter();
		// Checked before any dialog opens, so without a driver the user never sees the
		// new-connection form.
		if (adapter.getDriver() == null) {
			throw new NoDriverFoundException("No driver found for database: " + adapter.getId());
		}

		MConnection conn;
		// With nothing selected a fresh connection with a new preloader and Origin.DEFAULT is
		// built. Otherwise the dialog edits a duplicate rather than the selected connection.
		if (connection == null) {
			conn = new MConnection(adapter, new CollectionPreloader(), null, Origin.DEFAULT);
		} else {
			conn = connection.duplicate();
		}
		final NewConnectionDialog dialog = new NewConnectionDialog(view.getSite().getShell(), conn);
		dialog.open();
		if (dialog.getReturnCode() != Dialog.CANCEL) {
			final IConnectionService connectionService = view.getSite().getService(IConnectionService.class);
			connectionService.addConnection(conn);
			// The connection is added before logon, so it stays registered even if logon throws.
			conn.logon();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		ILicenseService service = (ILicenseService) view.getSite().getService(ILicenseService.class);
		boolean enabled = true;
		if (selection instanceof TreeSelection) {
			// Each selected connection overwrites the flag, so the last connection in the
			// selection decides whether the action is enabled. Selections that are not tree
			// selections leave it true.
			for (Object object : (TreeSelection) selection) {
				if (object instanceof MConnection) {
					enabled = ((MConnection) object).getDatabaseAdapter().getDriver() != null;
				}
			}
		}
		// Also requires a positive days-to-expire count from the license service.
		action.setEnabled(service.getDaysToExpire() > 0 && enabled);
	}

	@Override
	protected ISolution getSolution(Throwable e) {
		return getDatabaseAdapter().getExceptionHandler().getSolution(e);
	}

	private IDatabaseAdapter getDatabaseAdapter() {
		return DatabaseAdapterRegistry.getAdapterById("oracle");
	}
}
