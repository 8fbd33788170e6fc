package com.raldaro.toadext.integration.toad;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.oracle.ToadextOraclePlugin;
import com.raldaro.toadext.services.impl.ConnectionService;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;
import com.raldaro.toadext.sql.adapter.IExceptionHandler;
import com.raldaro.toadext.sql.adapter.ISqlValueComparator;
import com.raldaro.toadext.sql.adapter.ISqlValueParser;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.List;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToadConnectionLoaderTest {

	public static class Adapter implements IDatabaseAdapter {
		public String getId() {
			return "oracle";
		}

		public Driver getDriver() {
			return (Driver) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] { Driver.class }, (p, m, a) -> null);
		}

		public ISqlExecutor createSqlExecutor() {
			return null;
		}

		public ISqlValueComparator getSqlValueComparator() {
			return null;
		}

		public ISqlValueParser getSqlValueParser() {
			return null;
		}

		public IExceptionHandler getExceptionHandler() {
			return null;
		}

		public <T extends IModel> IModelCollection<T> createModelCollection(Class<T> modelClass, IModel parent) {
			return null;
		}

		public boolean refreshModel(IModel model) {
			return false;
		}
	}

	@Test
	void toadConnectionsAreLoadedWithoutPasswords(@TempDir Path dir) throws Exception {
		Path toad = Files.createDirectories(dir.resolve("toad"));
		Files.writeString(toad.resolve("TOAD.exe"), "");
		Files.writeString(toad.resolve("SettingsLocations.ini"), "[Settings]\nLanguage=English\n");
		Files.writeString(toad.resolve("User Files\\Connections.ini"), "[LOGIN1]\nUser=SYS\nHost=localhost\nSID=ORCL\nPort=1521\n"
				+ "Method=1\nConnectAs=SYSDBA\nAlias=sys on orcl\n\n[LOGIN2]\nUser=SCOTT\nHost=localhost\nSID=ORCL\nPort=1521\n"
				+ "Method=1\nProtocolName TCP\n");
		Path registry = Path.of(System.getenv("TOADEXT_WINREG"));
		Files.createDirectories(registry.getParent());
		Files.writeString(registry, "[HKEY_CURRENT_USER\\Software\\Quest Software\\Toad for Oracle\\Installations]\n"
				+ "Path0=REG_SZ " + toad + "/\nAppData0=REG_SZ " + toad + "/\nVersion0=REG_SZ 9.7.2.5\n");

		Object token = new Object();
		IExtensionRegistry extensions = RegistryFactory.createRegistry(null, token, null);
		String adapters = "<plugin><extension-point id=\"dbAdapters\" name=\"adapters\"/><extension point=\"com.raldaro.toadext.sql.dbAdapters\">"
				+ "<adapter class=\"" + Adapter.class.getName() + "\"/></extension></plugin>";
		extensions.addContribution(new ByteArrayInputStream(adapters.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("com.raldaro.toadext.sql"), false, null, null, token);
		RegistryFactory.setDefaultRegistryProvider(() -> extensions);
		PreferenceStore preferences = new PreferenceStore();
		preferences.setValue("toadIntegrate", true);
		preferences.setValue("selectedToad", toad + "/");
		new ToadextOraclePlugin() {
			@Override
			public IPreferenceStore getPreferenceStore() {
				return preferences;
			}
		};

		ConnectionService service = new ConnectionService(List.of(new ToadConnectionLoader()));
		service.start();

		List<IMConnection> connections = service.getConnections(Origin.TOAD);
		assertEquals(2, connections.size());
		MConnection sys = (MConnection) connections.get(0);
		MConnection scott = (MConnection) connections.get(1);
		if (scott.getUserName().startsWith("SYS")) {
			sys = scott;
			scott = (MConnection) connections.get(0);
		}
		assertEquals("SYS as SYSDBA", sys.getUserName());
		assertEquals("sys on orcl", sys.getDisplayName());
		assertEquals("SCOTT", scott.getUserName());
		assertEquals("SCOTT@localhost/ORCL", scott.getDisplayName());
		assertEquals("", scott.getPassword());
	}
}
