package com.raldaro.toadext.history;

import com.raldaro.toadext.history.services.ISqlHistoryService;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * This bundle provides history functionality to core toadext. The class for
 * a sql entry in the history {@link SqlHistoryItem} and the history service 
 * {@link ISqlHistoryService} are defined here.
 */
public class ToadextSqlHistory extends AbstractUIPlugin implements IStartup {
	
	/** This bundle's id */
	public static final String PLUGIN_ID = "com.raldaro.toadext.history";
	
	/** This bundle's instance */
	private static ToadextSqlHistory plugin;
	
	/**
	 * Creates a new bundle instance.
	 * OSGi method: the constructor is used by OSGi on start up.
	 */
	public ToadextSqlHistory() {
		// Set by the constructor and cleared in stop(), so getDefault() returns null before
		// construction and after stop.
		plugin = this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	/**
	 * Returns the current bundle instance.
	 * @return the current bundle instance 
	 */
	public static ToadextSqlHistory getDefault() {
		return plugin;
	}

	/**
	 * {@inheritDoc}
	 */
	public void earlyStartup() {
		// start the history service
		final ISqlHistoryService service = getWorkbench().getService(ISqlHistoryService.class);
		// Started at workbench startup rather than by the view, so the service runs whether or not
		// the history view is opened.
		service.start();
	}
	
}
