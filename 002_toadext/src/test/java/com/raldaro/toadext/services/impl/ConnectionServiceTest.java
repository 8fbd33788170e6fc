package com.raldaro.toadext.services.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.models.IMConnection;
import com.raldaro.toadext.models.MConnection;
import com.raldaro.toadext.models.Origin;
import com.raldaro.toadext.services.IConnectionService;
import com.raldaro.toadext.services.IConnectionStore;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;
import com.raldaro.toadext.sql.adapter.IExceptionHandler;
import com.raldaro.toadext.sql.adapter.ISqlValueComparator;
import com.raldaro.toadext.sql.adapter.ISqlValueParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionServiceTest {

	@TempDir
	Path dir;

	private static final IDatabaseAdapter ADAPTER = new IDatabaseAdapter() {
		public String getId() {
			return "oracle";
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

		public Driver getDriver() {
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
	};

	private ConnectionFileStore store() {
		return new ConnectionFileStore(dir.resolve("connections.xml").toFile()) {
			@Override
			protected IDatabaseAdapter getAdapter(String id) {
				return ADAPTER.getId().equals(id) ? ADAPTER : null;
			}
		};
	}

	private static MConnection connection(String name, String password, boolean savePassword, Origin origin) {
		MConnection cn = new MConnection(ADAPTER, null, null, origin);
		cn.setDisplayName(name);
		cn.setUserName("scott");
		cn.setPassword(password);
		cn.setSavePassword(savePassword);
		return cn;
	}

	private ConnectionService restarted() {
		ConnectionService service = new ConnectionService(Collections.singletonList(store()));
		service.start();
		return service;
	}

	@Test
	void userConnectionsSurviveRestart() {
		ConnectionService service = new ConnectionService(Collections.singletonList(store()));
		service.start();
		MConnection cn = connection("dev", "tiger", true, Origin.DEFAULT);
		cn.setAutoLogon(true);
		cn.getProperties().setProperty("host", "localhost");
		cn.setVisibleSchemaNames("SYS", "HR");
		service.addConnection(cn);
		service.addConnection(connection("toad", "x", true, Origin.TOAD));
		service.stop();

		ConnectionService next = restarted();
		assertEquals(1, next.getConnections().size());
		MConnection restored = (MConnection) next.getConnection(cn.getUUID());
		assertEquals("dev", restored.getDisplayName());
		assertEquals("scott", restored.getUserName());
		assertEquals("tiger", restored.getPassword());
		assertTrue(restored.isSavePassword());
		assertTrue(restored.isAutoLogon());
		assertEquals(Origin.DEFAULT, restored.getOrigin());
		assertEquals("localhost", restored.getProperties().getProperty("host"));
		List<String> schemas = new ArrayList<String>(Arrays.asList(restored.getVisibleSchemaNames()));
		Collections.sort(schemas);
		assertEquals(Arrays.asList("HR", "SYS"), schemas);
	}

	@Test
	void passwordIsKeptOnlyWhenSaved() throws Exception {
		ConnectionService service = new ConnectionService(Collections.singletonList(store()));
		service.start();
		MConnection cn = connection("dev", "secret-pw", false, Origin.DEFAULT);
		service.addConnection(cn);

		File file = dir.resolve("connections.xml").toFile();
		assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("secret-pw"));
		IMConnection restored = restarted().getConnection(cn.getUUID());
		assertEquals("", ((MConnection) restored).getPassword());
	}

	@Test
	void removedConnectionIsNotRestored() {
		ConnectionService service = new ConnectionService(Collections.singletonList(store()));
		service.start();
		MConnection kept = connection("kept", "", false, Origin.DEFAULT);
		MConnection removed = connection("removed", "", false, Origin.DEFAULT);
		service.addConnection(kept);
		service.addConnection(removed);
		service.removeConnection(removed);

		IConnectionService next = restarted();
		assertEquals(1, next.getConnections().size());
		assertEquals(kept.getUUID(), next.getConnections().get(0).getUUID());
	}

	@Test
	void connectionOfUnknownAdapterIsSkipped() throws Exception {
		ConnectionService service = new ConnectionService(Collections.singletonList(store()));
		service.start();
		service.addConnection(connection("dev", "", false, Origin.DEFAULT));
		File file = dir.resolve("connections.xml").toFile();
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace(">oracle<", ">other<");
		Files.write(file.toPath(), xml.getBytes("UTF-8"));

		assertEquals(0, restarted().getConnections().size());
	}

	@Test
	void storesAreRestoredByPriority() {
		final List<Integer> order = new ArrayList<Integer>();
		List<IConnectionStore> stores = new ArrayList<IConnectionStore>();
		for (final int priority : new int[] {0, 100, 50}) {
			stores.add(new IConnectionStore() {
				public void store(IConnectionService connectionService) {
				}

				public void restore(IConnectionService connectionService) {
					order.add(priority);
				}

				public int getPriority() {
					return priority;
				}
			});
		}
		new ConnectionService(stores).start();

		assertEquals(Arrays.asList(100, 50, 0), order);
	}
}
