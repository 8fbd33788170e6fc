/*
 * Eclipse UI plug-in activator for connections. On start it installs the default SQL runner and
 * registers the logon listener on the workbench connection service, so a connection that reaches
 * the logged-on state opens the configured views. On stop it stops the active-connection service
 * and unregisters that listener. It also performs auto-logon: when a workbench window exists and
 * the license has days left, it logs on each connection marked for auto-logon that is not already
 * logged on. If no page is open yet, it first waits for a page to activate.
 */
package com.raldaro.toadext.connections;

import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.ILicenseService;
import com.raldaro.toadext.sql.SqlExecutor;
import com.raldaro.toadext.ui.SqlRunner;
import com.raldaro.toadext.ui.services.ActiveConnectionService;

import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ToadextConnectionsPlugin extends AbstractUIPlugin
{

	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "com.raldaro.toadext.connections";

	// The shared instance
	private static ToadextConnectionsPlugin plugin;

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static ToadextConnectionsPlugin getDefault()
	{
		return plugin;
	}

	private final AfterConnectionLogonStrategy afterLogonStrategy = new AfterConnectionLogonStrategy();

	private IConnectionService connectionService;

	/**
	 * The constructor
	 */
	public ToadextConnectionsPlugin()
	{
		plugin = this;
	}

	/*
	 * (non-Javadoc) @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		SqlExecutor.setDefaultRunner(new SqlRunner());
		// The workbench must be running here because the service is fetched from it; stop later
		// uses this field to unregister the same listener.
		connectionService = getWorkbench().getService(IConnectionService.class);
		connectionService.addCollectionListener(afterLogonStrategy);
	}

	/*
	 * (non-Javadoc) @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception
	{
		plugin = null;
		super.stop(context);
		ActiveConnectionService.stop();
		connectionService.removeCollectionListener(afterLogonStrategy);
	}

	void performAutoLogon()
	{
		final IWorkbenchWindow window = getWorkbench().getActiveWorkbenchWindow();
		final ILicenseService service = (ILicenseService) getWorkbench().getService(ILicenseService.class);
		// if window is not available do not perform any auto-logon (execute in workbench UI thread)
		if (window != null && service.getDaysToExpire() > 0)
		{
			// With no active page yet, logon is deferred to the first page activation, and the
			// listener removes itself so the logon runs only once.
			if (window.getActivePage() == null)
			{
				window.addPageListener(new IPageListener()
				{
					public void pageOpened(IWorkbenchPage page)
					{
					}

					public void pageClosed(IWorkbenchPage page)
					{
					}

					public void pageActivated(IWorkbenchPage page)
					{
						doPerformAutoLogon();
						window.removePageListener(this);
					}
				});
			}
			else
			{
				doPerformAutoLogon();
			}
		}
	}

	private void doPerformAutoLogon()
	{
		// Display.getCurrent() is non-null only on the UI thread, so this must be called there.
		// asyncExec runs the loop later, from the event queue.
		Display.getCurrent().asyncExec(new Runnable()
		{
			public void run()
			{
				for (final IMConnection cn : connectionService.getConnections())
				{
					if (cn.isAutoLogon() && !cn.isLoggedOn())
					{
						// Each logon runs in its own SafeRunnable, so a connection whose logon
						// throws does not stop the loop over the remaining ones.
						SafeRunnable.run(new SafeRunnable()
						{
							@Override
							public void run() throws Exception
							{
								cn.logon();
							}
						});
					}
				}
			}
		});
	}
}
