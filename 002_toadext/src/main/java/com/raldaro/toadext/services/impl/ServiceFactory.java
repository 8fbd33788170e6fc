package com.raldaro.toadext.services.impl;

import com.raldaro.toadext.ToadextPlugin;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.IConnectionStore;
import com.raldaro.toadext.services.ILicenseService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Creates the workbench services of the core bundle, one instance each.
 */
public class ServiceFactory extends AbstractServiceFactory {

	private static final Logger logger = Logger.getLogger(ServiceFactory.class);

	static final String CONNECTION_STORES_ID = ToadextPlugin.ID + ".connectionStores";
	static final String CONNECTIONS_FILE = "connections.xml";
	static final String TOKEN_FILE = "toadext.token";

	private static IConnectionService connectionService;
	private static ILicenseService licenseService;

	@Override
	public Object create(@SuppressWarnings("rawtypes") Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
		if (serviceInterface == IConnectionService.class) {
			return getConnectionService();
		}
		if (serviceInterface == ILicenseService.class) {
			return getLicenseService();
		}
		return null;
	}

	/**
	 * @return the connection service, also before the workbench runs
	 */
	public static synchronized IConnectionService getConnectionService() {
		if (connectionService == null) {
			List<IConnectionStore> stores = new ArrayList<IConnectionStore>();
			stores.add(new ConnectionFileStore(new File(ToadextPlugin.getDefault().getStateLocation().toFile(), CONNECTIONS_FILE)));
			for (IConfigurationElement cfg : Platform.getExtensionRegistry().getConfigurationElementsFor(CONNECTION_STORES_ID)) {
				try {
					stores.add((IConnectionStore) cfg.createExecutableExtension("class"));
				} catch (CoreException e) {
					logger.error("Can't create connection store '" + cfg.getAttribute("class") + "'", e);
				}
			}
			connectionService = new ConnectionService(stores);
		}
		return connectionService;
	}

	private static synchronized ILicenseService getLicenseService() {
		if (licenseService == null) {
			licenseService = new LicenseService(ToadextPlugin.getDefault().getBundle().getEntry(TOKEN_FILE));
		}
		return licenseService;
	}
}
