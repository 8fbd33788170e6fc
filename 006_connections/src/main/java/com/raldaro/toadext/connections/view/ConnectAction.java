/*
 * Logs the selected connection on, first with its stored password and, if that leaves it logged
 * off, through a logon dialog. A connection whose status is NO_DRIVER makes doRun throw before any
 * logon is tried. The action is enabled only while the license has a positive days-to-expire count
 * and the connection status is READY. It overrides isLoginRequired to return false.
 */
package com.raldaro.toadext.connections.view;

import com.raldaro.toadext.connections.dialogs.LogonDialog;
import com.raldaro.toadext.models.ConnectionStatus;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.services.ILicenseService;
import com.raldaro.toadext.sql.NoDriverFoundException;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.adapter.ISolution;
import com.raldaro.toadext.ui.actions.AbstractConnectionAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;

public class ConnectAction extends AbstractConnectionAction {
	public void doRun(IAction action) throws Exception {
		MConnection connection = (MConnection) getConnection();
		if (connection.getStatus() == ConnectionStatus.NO_DRIVER) {
			throw new NoDriverFoundException("No driver found for database: " + connection.getDatabaseAdapter().getId());
		}

		// The silent attempt runs only for a non-null, non-empty stored password; otherwise
		// control goes straight to the dialog check below.
		if (connection.getPassword() != null && connection.getPassword().length() > 0) {
			try {
				connection.logon();		
			} catch (SqlExecutionException e) {
				// a failed logon with the stored password falls back to the logon dialog
			}
		}
					
		if (!connection.isLoggedOn()) {
			int code = new LogonDialog(getSite().getShell(), connection).open();
			// Any return code other than CANCEL logs on again, and unlike the first attempt an
			// SqlExecutionException here is not caught, so it leaves doRun.
			if (code != Dialog.CANCEL) {
				connection.logon();
			}
		}
	}

	@Override
	protected boolean isLoginRequired() {
	    return false;
	}

	@Override
	protected ISolution getSolution(Throwable e) {
		return getConnection().getDatabaseAdapter().getExceptionHandler().getSolution(e);
	}

	@Override
	protected boolean isEnabled() {
		ILicenseService service = (ILicenseService) getSite().getService(ILicenseService.class);
		if (service.getDaysToExpire() > 0 && getConnection().getStatus() == ConnectionStatus.READY) {
			return true;
		}
		return false;
	}
}
