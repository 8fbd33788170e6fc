package com.raldaro.toadext.connections;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the plug-in with the workbench and performs the auto-logon in the UI thread.
 */
public class ToadextConnectionsStartup implements IStartup
{
	public void earlyStartup()
	{
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				ToadextConnectionsPlugin.getDefault().performAutoLogon();
			}
		});
	}
}
