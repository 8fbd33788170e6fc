/*
 * Mirrors the saved connections of one chosen installation into the connection service, tagged
 * with a dedicated origin. Each sync reuses any connection that matches an entry, creates the
 * rest, then logs off and removes imported connections that are no longer listed. Alias entries
 * are resolved through the tnsnames data of the Oracle home they name; other entries connect by
 * host, port and SID.
 */
package com.raldaro.toadext.integration.toad;

import com.raldaro.toadext.ToadExtOracleWin32Plugin;
import com.raldaro.toadext.integration.ApplicationRegistry;
import com.raldaro.toadext.integration.IApplication;
import com.raldaro.toadext.integration.IConnectionParams;
import com.raldaro.toadext.integration.IConnectionParamsProvider;
import com.raldaro.toadext.integration.prefs.ToadextIntegrationPreferences.IConstants;
import com.raldaro.toadext.models.CollectionPreloader;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.oracle.detectors.OracleInstallationRegistry;
import com.raldaro.toadext.oracle.sql.OracleConnectionProperties;
import com.raldaro.toadext.oracle.tns.INetService;
import com.raldaro.toadext.oracle.tns.IOracleHome;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.IConnectionStore;
import com.raldaro.toadext.sql.adapter.DatabaseAdapterRegistry;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.SafeRunnable;

public class ToadConnectionLoader implements IConnectionStore {

	private final IPreferenceStore preferenceStore;
	private final IDatabaseAdapter adapter;

	/**
	 * Written as a side effect of getConnectionString and read by createConnection right after
	 * resolving the same entry.
	 */
	private String tnsPath;

	public ToadConnectionLoader() {
		preferenceStore = ToadExtOracleWin32Plugin.getDefault()
				.getPreferenceStore();
		// synchronize calls getDriver on this adapter without a null check, so the "oracle"
		// adapter must be registered when this store is built.
		adapter = DatabaseAdapterRegistry.getAdapterById("oracle");
	}

	public void store(IConnectionService connectionService) throws IOException {
		// Stub. Just read from TOAD data.
	}

	public void restore(IConnectionService connectionService)
			throws IOException {
		synchronize(connectionService);
	}

	public void synchronize(IConnectionService connectionService) {
		// Nothing changes unless integration is enabled and a driver exists; the chosen
		// installation is identified by its application path string.
		if (preferenceStore.getBoolean(IConstants.PREFERENCE_TOAD_INTEGRATE)
				&& adapter.getDriver() != null) {
			synchronizeConnections(connectionService,
					preferenceStore.getString(IConstants.PREFERENCE_SELECTED_TOAD));
		}
	}

	private void synchronizeConnections(
			IConnectionService connectionService, String selectedToad) {
		List<IMConnection> connections = connectionService
				.getConnections(Origin.TOAD);
		List<IConnectionParams> list = getToadParams(selectedToad);
		for (IConnectionParams connParams : list) {
			// Alias entries (method 0) whose alias resolves to no address are dropped; entries
			// using other methods pass even with an empty string.
			if (getConnectionString(connParams).length() == 0
					&& connParams.getConnectionMethod() == 0) {
                continue;
        }
			// The search spans every connection in the service, so removing a match that was not
			// imported has no effect on the list.
			IMConnection existingConnection = getExistingConnection(connectionService, connParams);
			if (existingConnection != null) {
				// Still present in TOAD, so keep it
				connections.remove(existingConnection);
                continue;
        }
			connectionService.addConnection(createConnection(adapter,
					connParams));
		}
		// Whatever is left no longer exists in TOAD
		for (IMConnection connection : connections) {
			if (connection.isLoggedOn()) {
                connection.logoff();
        }
			connectionService.removeConnection(connection);
		}
	}

	private IMConnection createConnection(IDatabaseAdapter adapter,
			IConnectionParams p) {
		MConnection connection = new MConnection(adapter, new CollectionPreloader(), null, Origin.TOAD);
		OracleConnectionProperties properties = new OracleConnectionProperties(connection.getProperties());
		String name;
		if (p.getConnectionMethod() == 0) {
			// Resolving the alias here sets tnsPath before the next lines read it; the skip in
			// synchronizeConnections means alias entries reaching this point did resolve.
			properties.setCustomJdbcConnectString(getConnectionString(p));
			properties.setPort(1521);
			properties.setTnsPath(tnsPath);
			name = "".equals(p.getDisplayName()) ? p.getUserName().concat("@")
					.concat(p.getAlias()) : p.getDisplayName();
		} else {
			// The SID is preferred, and the service name is used when the SID is empty; for user
			// hr, host db1, an empty SID and service orcl, the default name is hr@db1/orcl.
			String sid = "".equals(p.getSID()) ? p.getServiceName() : p
					.getSID();
			properties.setSID(sid);
			properties.setHost(p.getHost());
			properties.setPort(p.getPort());
			name = "".equals(p.getDisplayName()) ? new StringBuilder()
					.append(p.getUserName()).append("@").append(p.getHost())
					.append("/").append(sid).toString() : p.getDisplayName();

		}
		// An empty or "normal" role keeps the bare user name; any other role gives, for example,
		// "hr as SYSDBA".
		connection.setUserName("".equals(p.getConnectAs()) || p.getConnectAs().equalsIgnoreCase("normal") ? p
				.getUserName()
				: new StringBuilder().append(p.getUserName()).append(" as ")
						.append(p.getConnectAs()).toString());
		connection.setPassword(p.getPassword());
		connection.setSavePassword(p.isSavePassword());
		connection.setDisplayName(name);
		return connection;

	}

	private IMConnection getExistingConnection(
			IConnectionService connectionService, IConnectionParams p) {
		for (IMConnection connection : connectionService.getConnections()) {
			if (equalsByParams((MConnection) connection, p)) {
                return connection;
        }
		}
		return null;
	}

	private boolean equalsByParams(MConnection c, IConnectionParams p) {
		return p.hasSameParams(c, getConnectionString(p).toLowerCase());
	}

	private List<IConnectionParams> getToadParams(String selectedToad) {

		ApplicationRegistry appRegistry = ApplicationRegistry.getDefault();
		// The first provider whose application path equals the preference value wins; with no
		// match, an immutable empty list is returned.
		for (IApplication application : appRegistry.getApplications()) {
			if (application instanceof IConnectionParamsProvider) {
				if (selectedToad.equals(application.getApplicationPath())) {
					IConnectionParamsProvider paramsProvider = (IConnectionParamsProvider) application;
					return paramsProvider.getConnectionParams();
				}
			}
		}
		return Collections.emptyList();
	}

	private String getConnectionString(IConnectionParams p) {
		List<IOracleHome> homes = (List<IOracleHome>) (List) new OracleInstallationRegistry()
				.getAllOracleHomes();
		for (IOracleHome oracleHome : homes) {
			// Home paths and aliases are compared case-insensitively; the first alias match in the
			// first matching home wins, and "" means no match.
			if (!oracleHome.getHomePath().equalsIgnoreCase(
					p.getOracleHomePath())) {
                continue;
        }
			for (INetService service : getNetServices(oracleHome)) {
				if (service.getAlias().equalsIgnoreCase(p.getAlias())) {
					tnsPath = oracleHome.getTnsNamesPath();
					return service.getAddressName();
				}
			}
		}
		return "";
	}

	private List<INetService> getNetServices(final IOracleHome home) {
		final List<INetService> netServices = new ArrayList<INetService>();
		SafeRunnable.run(new SafeRunnable() {
			public void run() throws Exception {
				// If reading a home's services throws, SafeRunnable handles it and the list stays
				// empty, so that home matches no alias.
				netServices.addAll(home.getNetServices());
			}
		});
		return netServices;
	}

	public int getPriority() {
		return 0;
	}
}
