/*
 * Inherited connection-properties form, titled for database logon, with the SID, port, host, user,
 * connect-string and connect-as fields made read-only.
 */
package com.raldaro.toadext.connections.dialogs;

import com.raldaro.toadext.models.MConnection;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class LogonDialog extends ConnectionPropertiesDialog
{

	/**
	 * @param parentShell
	 * @param cn
	 */
	public LogonDialog(Shell parentShell, MConnection cn)
	{
		super(parentShell, cn, "Database logon");
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The parent builds the fields, and they exist only after this call, so the read-only
		// marking has to follow it.
		Control retValue = super.createDialogArea(parent);
		setReadOnly(txSID);
		setReadOnly(txPort);
		setReadOnly(txHost);
		setReadOnly(txUser);
		setReadOnly(txString);
		setReadOnly(cbConnectAs);
		return retValue;
	}

}
