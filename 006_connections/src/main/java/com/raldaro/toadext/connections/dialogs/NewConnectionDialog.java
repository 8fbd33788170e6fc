/*
 * Inherited connection-properties form for a connection, titled "New Connection", with nothing
 * else changed.
 */
package com.raldaro.toadext.connections.dialogs;

import com.raldaro.toadext.models.IMConnection;

import org.eclipse.swt.widgets.Shell;

public class NewConnectionDialog extends ConnectionPropertiesDialog
{
	/**
	 * @param parentShell
	 * @param cn
	 */
	public NewConnectionDialog(Shell parentShell, IMConnection cn)
	{
		super(parentShell, cn, "New Connection");
	}
}
